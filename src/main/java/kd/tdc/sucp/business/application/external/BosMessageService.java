/*
 * Builds a message-center notification from a SendMessageParam and sends it through
 * MessageCenterServiceHelper. The sender is always the current request user, the send time is now,
 * and the tag is a localized string. Any failure is logged and rethrown as a KDBizException that
 * carries only the original message text.
 */
package kd.tdc.sucp.business.application.external;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class BosMessageService {

    private static final Log logger = LogFactory.getLog(BosMessageService.class);


    /**
     * 消息来源标识
     */
    private static String getTAG() {
        // The tag is loaded through ResManager on every call, so it follows the current language
        // instead of being a fixed constant.
        return ResManager.loadKDString("继任计划", "BosMessageService_0", "tdc-sucp-business");
    }

    /**
     * 发送消息中心消息
     *
     * @return message id 发送消息返回
     */
    public static long sendTemplateMessage(SendMessageParam param) {
        long messageId = 0L;
        try {
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setUserIds(param.getUserIds());
            messageInfo.setBizDataId(param.getPkId());
            messageInfo.setEntityNumber(param.getEntityNumber());
            messageInfo.setTemplateNumber(param.getTemplateNumber());
            // The content URL is attached only when the quick-action flag is set; otherwise it
            // stays unset even if the param carries one.
            if (param.isShowFastDealBtn()) {
                messageInfo.setContentUrl(param.getContentUrl());
            }

            messageInfo.setSenderId(RequestContext.get().getCurrUserId());
            messageInfo.setSendTime(new Date());
            messageInfo.setTag(getTAG());

            messageId = MessageCenterServiceHelper.sendMessage(messageInfo);
        } catch (Exception e) {
            logger.error("send mess eror", e);
            // Because every exception is rethrown, the initial 0 is never returned on failure: the
            // caller gets either the helper's id or the exception.
            throw new KDBizException(e.getMessage());
        }

        return messageId;
    }

}
