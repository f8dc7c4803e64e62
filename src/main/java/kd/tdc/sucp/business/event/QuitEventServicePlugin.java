/*
 * Handles entity events whose business keys are ids of hpfs_chgrecord rows. The keys are parsed to
 * longs and the matching records are loaded, keeping only effective records in the two change
 * events named below. The employee on each remaining record is passed to
 * PosCoordinationApplicationService.dealDepart. Nothing is returned to the framework, so outcomes
 * show only in the logs.
 */
package kd.tdc.sucp.business.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.sucp.business.application.service.coordination.PosCoordinationApplicationService;

/**
 * @Description 离职处理
 */
public class QuitEventServicePlugin implements IEventServicePlugin {
    private static final Log LOG = LogFactory.getLog(QuitEventServicePlugin.class);
    private static final HRBaseServiceHelper CHG_RECORD_REPOSITORY = new HRBaseServiceHelper("hpfs_chgrecord");

    /**
     * Null or empty input gives an empty list. Blank entries are dropped and the rest are trimmed.
     * A single non-numeric entry aborts the whole event with KDBizException, so no record is
     * processed. Example: [" 12", "", "7"] gives [12, 7].
     */
    private List<Long> strListToLongList(List<String> strList) {
        if (strList == null || strList.isEmpty()) {
            return new ArrayList<>(0);
        }

        return strList.stream()
                .filter(str -> str != null && !str.trim().isEmpty())
                .map(str -> {
                    try {
                        return Long.valueOf(str.trim());
                    } catch (NumberFormatException e) {
                        // 记录解析失败并中断处理
                        LOG.error("strListToLongList parse error", e);
                        throw new KDBizException(e.getMessage());
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 离职事件以及职务调整（变更场景是离职和解聘）事件处理 EntityEvent.getBusinesskeys() 获取的是离职单(hpfs_chgrecord)表主键
     *
     * @param event
     * @return 在现有的业务逻辑中处理结果是不返回给框架，处理结果通过日志抛出
     */
    @Override
    public Object handleEvent(KDBizEvent event) {

        // The cast assumes the framework delivers an EntityEvent to this plugin.
        EntityEvent entityEvent = (EntityEvent) event;
        LOG.info("QuitChangeEventServicePlugin.eventId:{},eventNumber:{},source:{}",
                entityEvent.getEventId(), entityEvent.getEventNumber(), entityEvent.getSource());

        List<Long> businessKeys = strListToLongList(entityEvent.getBusinesskeys());
        LOG.info("QuitChangeEventServicePlugin.businessKeys:{}", businessKeys);

        // 数据状态：已生效
        QFilter datastatusQFilter = new QFilter("datastatus", QCP.equals, "1");

        // 解聘:1070  离职:1080
        QFilter chgeventFilter = new QFilter("chgcategory.chgevent", QCP.in, new Long[]{1070L, 1080L});

        // A record must match all three filters, so a key whose record is not effective, or
        // belongs to another change event, is dropped here.
        DynamicObject[] chgRecords = CHG_RECORD_REPOSITORY.loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", QCP.in, businessKeys), datastatusQFilter, chgeventFilter});

        if (chgRecords.length == 0) {
            LOG.warn("chgRecords is empty");
            return null;
        }

        // Each record triggers one dealDepart call on a new service instance. An employee who
        // appears on several records is therefore handled once per record.
        for (DynamicObject chgRecord : chgRecords) {
            long employeeId = chgRecord.getLong("employee.id");
            // A record with no employee reads as 0 and is skipped with a warning.
            if (employeeId == 0L) {
                LOG.warn("employeeId is 0L");
                continue;
            }

            // 处理离职
            new PosCoordinationApplicationService().dealDepart(employeeId);
        }

        return null;
    }
}
