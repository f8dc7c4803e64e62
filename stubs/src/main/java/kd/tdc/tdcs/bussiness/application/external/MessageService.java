// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.bussiness.application.external;

import java.util.Collections;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageService {

    /**
     * Sends a template message about one business record to one receiver, without a quick-action
     * button.
     */
    public void sendTemplateMessageNoBtn(long pkId, long receiverId, String entityNumber, String templateNumber) {
        MessageInfo info = new MessageInfo();
        info.setUserIds(Collections.singletonList(receiverId));
        info.setBizDataId(pkId);
        info.setEntityNumber(entityNumber);
        info.setTemplateNumber(templateNumber);
        info.setSenderId(RequestContext.get().getCurrUserId());
        info.setSendTime(new Date());
        MessageCenterServiceHelper.sendMessage(info);
    }
}
