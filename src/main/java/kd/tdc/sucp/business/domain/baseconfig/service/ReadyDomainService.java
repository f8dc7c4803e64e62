/*
 * Queries sucp_ready records; the two list methods return only enabled records whose status is C.
 */
package kd.tdc.sucp.business.domain.baseconfig.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReadyDomainService {
    private static final HRBaseServiceHelper READY_REPOSITORY = new HRBaseServiceHelper("sucp_ready");

    /**
     * Returns the matching records themselves, with only id and enable selected.
     */
    public DynamicObject[] getReadyCounts() {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        return READY_REPOSITORY.query("id,enable", new QFilter[]{enableFilter, statusFilter});
    }

    public DynamicObject[] listReady() {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        // Uses the same filters as getReadyCounts, adds index and name to the selection, and
        // orders the rows by index ascending.
        return READY_REPOSITORY.query("id,enable,index,name", new QFilter[]{enableFilter, statusFilter},"index asc");
    }

    /**
     * Passes the caller's properties and filters through unchanged, without the enable and status
     * conditions.
     */
    public DynamicObject[] qfilterQuery(String selectProperties, QFilter[] filters) {
        return READY_REPOSITORY.query(selectProperties, filters);
    }
}
