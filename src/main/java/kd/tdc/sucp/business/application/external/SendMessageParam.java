/*
 * Holds the values that BosMessageService copies into a message-center MessageInfo: recipients,
 * business record id, entity and template numbers, a content URL and a quick-action flag. Fields
 * are set only in the constructor and read through getters, and the userIds list is stored as the
 * reference given.
 */
package kd.tdc.sucp.business.application.external;

import java.util.List;

/**
 * @Desc 消息中心参数类
 */
public class SendMessageParam {

    /**
     * Read by BosMessageService only when showFastDealBtn is true; otherwise it is ignored.
     */
    private String contentUrl;
    private List<Long> userIds;
    private Long pkId;
    private String entityNumber;
    private String templateNumber;
    private boolean showFastDealBtn;

    public SendMessageParam(String contentUrl, List<Long> userIds, Long pkId, String entityNumber,
                            String templateNumber, boolean showFastDealBtn) {
        this.contentUrl = contentUrl;
        this.userIds = userIds;
        this.pkId = pkId;
        this.entityNumber = entityNumber;
        this.templateNumber = templateNumber;
        this.showFastDealBtn = showFastDealBtn;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public Long getPkId() {
        return pkId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public boolean isShowFastDealBtn() {
        return showFastDealBtn;
    }
}
