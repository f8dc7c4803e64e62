/*
 * Handles entity events whose business keys are ids of hpfs_chgrecord rows. The keys are parsed to
 * longs and the matching records are loaded, keeping only effective records whose change event is
 * the one named below. The employee on each remaining record is passed to
 * PosCoordinationApplicationService.dealTransfer. Nothing is returned to the framework, so results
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
import kd.tdc.sucp.business.application.external.OrgService;
import kd.tdc.sucp.business.application.service.coordination.PosCoordinationApplicationService;

/**
 * @Description 调动处理
 */
public class TransferEventServicePlugin implements IEventServicePlugin {
    private static final Log LOG = LogFactory.getLog(TransferEventServicePlugin.class);
    private static final HRBaseServiceHelper CHG_RECORD_REPOSITORY = new HRBaseServiceHelper("hpfs_chgrecord");

    /**
     * Null or empty input gives an empty list. Blank entries are dropped and the rest are trimmed.
     * Any non-numeric entry aborts the event with KDBizException before any record is loaded.
     * Example: ["3 ", " ", "9"] gives [3, 9].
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
     * 调动（变更场景是调动）事件处理
     * EntityEvent.getBusinesskeys() 获取的是变动记录(hpfs_chgrecord)表主键
     *
     * @param event
     * @return 在现有的业务逻辑中处理结果是不返回给框架，处理结果通过日志抛出
     */
    @Override
    public Object handleEvent(KDBizEvent event) {

        // The cast assumes the framework delivers an EntityEvent to this plugin.
        EntityEvent entityEvent = (EntityEvent) event;
        LOG.info("TransferEventServicePlugin.eventId:{},eventNumber:{},source:{}",
                entityEvent.getEventId(), entityEvent.getEventNumber(), entityEvent.getSource());

        List<Long> businessKeys = strListToLongList(entityEvent.getBusinesskeys());
        LOG.info("TransferEventServicePlugin.businessKeys:{}", businessKeys);

        // 数据状态：已生效
        QFilter datastatusQFilter = new QFilter("datastatus", QCP.equals, "1");

        // 调动:1020
        QFilter chgeventFilter = new QFilter("chgcategory.chgevent", QCP.equals, OrgService.CHG_EVENT_TYPE_TRANSFER);

        // A record must match the id list, the effective status and the change event together, or
        // it is not loaded.
        DynamicObject[] chgRecords = CHG_RECORD_REPOSITORY.loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", QCP.in, businessKeys), datastatusQFilter, chgeventFilter});

        if (chgRecords.length == 0) {
            LOG.warn("chgRecords is empty");
            return null;
        }

        // Each record gets its own dealTransfer call on a new service instance. An employee on
        // several records is handled once per record.
        for (DynamicObject chgRecord : chgRecords) {
            long employeeId = chgRecord.getLong("employee.id");
            // A record with no employee reads as 0 and is skipped with a warning.
            if (employeeId == 0L) {
                LOG.warn("employeeId is 0L");
                continue;
            }

            new PosCoordinationApplicationService().dealTransfer(employeeId);
        }

        return null;
    }
}
