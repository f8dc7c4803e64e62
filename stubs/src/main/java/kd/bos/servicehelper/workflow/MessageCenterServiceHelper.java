// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Sent messages are rows of stand-in entity "msg_message" (receiver, bizdataid, entitynumber,
 * template, sender, tag, sendtime, contenturl), one per receiver.
 */
public final class MessageCenterServiceHelper {
    private MessageCenterServiceHelper() {
    }

    public static Long sendMessage(MessageInfo info) {
        long messageId = 0L;
        for (Long receiver : info.getUserIds()) {
            DynamicObject message = BusinessDataServiceHelper.newDynamicObject("msg_message");
            message.set("receiver", receiver);
            message.set("bizdataid", info.getBizDataId());
            message.set("entitynumber", info.getEntityNumber());
            message.set("template", info.getTemplateNumber());
            message.set("sender", info.getSenderId());
            message.set("tag", info.getTag());
            message.set("sendtime", info.getSendTime());
            message.set("contenturl", info.getContentUrl());
            InMemoryStore.save("msg_message", message);
            messageId = messageId == 0L ? message.getLong("id") : messageId;
        }
        return messageId;
    }
}
