/*
 * Loads the system-preset display configuration from sucp_showconfig.
 */
package kd.tdc.sucp.business.domain.baseconfig.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ShowConfigDomainService {

    private static final HRBaseServiceHelper CONFIG_REPOSITORY = new HRBaseServiceHelper("sucp_showconfig");

    /**
     * Selects the record whose issyspreset is 1, with its header fields and every entryentity
     * column, so callers get the entry rows in the same query.
     */
    public DynamicObject selectConfig(){
        QFilter statusFilter = new QFilter("issyspreset", "=", "1");
        return CONFIG_REPOSITORY.queryOne("id,number,name,configrole,entryentity,entryentity.seq,entryentity.itemnumber,entryentity.itemname,entryentity.itemshowname,entryentity.itemchoosed,entryentity.type,entryentity.defaultchoosed,entryentity.remark",
                new QFilter[]{statusFilter});
    }
}
