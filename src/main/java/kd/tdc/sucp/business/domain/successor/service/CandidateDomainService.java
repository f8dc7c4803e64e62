/*
 * Thin data access for the sucp_candidate entity. Every method hands its arguments straight to one
 * static HRBaseServiceHelper, so all instances share that helper and hold no state of their own.
 * Callers create empty rows, save or update arrays, and query by filters, by primary key or by an
 * id list without building the helper themselves.
 */
package kd.tdc.sucp.business.domain.successor.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Desc 候选人实体数据域服务
 */
public class CandidateDomainService {
    private static final HRBaseServiceHelper CANDIDATE_HELPER = new HRBaseServiceHelper("sucp_candidate");
    public DynamicObject generateEmptyDynamicObject() {
        return CANDIDATE_HELPER.generateEmptyDynamicObject();
    }

    public void save(DynamicObject[] candidates) {
        CANDIDATE_HELPER.save(candidates);
    }

    public void update(DynamicObject[] candidates) {
        CANDIDATE_HELPER.update(candidates);
    }

    public DynamicObject[] qfilterQuerys(String selectProperties, QFilter[] filters){
        return CANDIDATE_HELPER.query(selectProperties, filters);
    }

    /**
     * Wraps pkIds in a single id IN filter and reads through queryOriginalArray rather than query.
     * selectProperties chooses which columns come back.
     */
    public DynamicObject[] queryOriginalBeNominateByIds(String selectProperties, List<Long> pkIds){
        return CANDIDATE_HELPER.queryOriginalArray(selectProperties, new QFilter[]{new QFilter("id", QCP.in, pkIds)});
    }

    public DynamicObject queryPkId(Object primaryKeyValue) {
        return CANDIDATE_HELPER.queryOne(primaryKeyValue);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] qFilters) {
        return CANDIDATE_HELPER.loadDynamicObjectArray(qFilters);
    }

}
