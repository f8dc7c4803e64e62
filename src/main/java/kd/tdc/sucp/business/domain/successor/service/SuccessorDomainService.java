/*
 * Thin data access for the sucp_successor entity. Each method delegates to one static
 * HRBaseServiceHelper shared by all instances. Callers pass their own field lists and filters,
 * except for the primary key lookup, which fixes the fields it reads.
 */
package kd.tdc.sucp.business.domain.successor.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Desc 继任信息域服务（数据访问）
 */
public class SuccessorDomainService {
    private static final HRBaseServiceHelper SUCCESSOR_HELPER = new HRBaseServiceHelper("sucp_successor");

    public DynamicObject[] qfilterQuery(String selectProperties, QFilter[] filters) {
        return SUCCESSOR_HELPER.query(selectProperties, filters);
    }

    public DynamicObject qfilterQueryOne(String selectProperties, QFilter[] filters) {
        return SUCCESSOR_HELPER.queryOne(selectProperties, filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return SUCCESSOR_HELPER.generateEmptyDynamicObject();
    }

    public void save(DynamicObject[] successorList) {
        SUCCESSOR_HELPER.save(successorList);
    }

    /**
     * Reads one successor by primary key with a fixed field list, including the entryentity rows
     * and their itemchoosed values. Fields outside this list are not requested.
     */
    public DynamicObject getSuccessorByPkId(Object pkId) {
        return SUCCESSOR_HELPER.queryOne(
                "id,employee,perserlen,successorstatus,entryentity,entryentity.itemchoosed", pkId);
    }

    /**
     * 批量更新 继任信息数据
     * @param existSuccessors
     */
    public void update(DynamicObject[] existSuccessors) {
        // Goes through updateDatas, unlike save above, which calls the helper's save.
        SUCCESSOR_HELPER.updateDatas(existSuccessors);
    }

    public DynamicObject[] qFilterLoad(QFilter[] filters) {
        return SUCCESSOR_HELPER.loadDynamicObjectArray(filters);
    }
}
