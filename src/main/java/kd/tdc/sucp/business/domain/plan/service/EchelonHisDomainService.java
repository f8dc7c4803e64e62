/*
 * Reads and writes sucp_echelonhis history rows through one shared static helper. The recordtype
 * value "1" selects the history rows used by the target-based reads, and "2" selects those used by
 * the employee read. Every read selects the same column list and returns rows newest first by
 * createtime.
 */
package kd.tdc.sucp.business.domain.plan.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.sucp.business.application.external.ExternalDataService;

/**
 * @Description 接班链表历史
 */
public class EchelonHisDomainService {

    private static final HRBaseServiceHelper HIS = new HRBaseServiceHelper("sucp_echelonhis");

    public DynamicObject[] listTargetHis(Long targetId) {
        QFilter targetFilter = new QFilter("target","=", targetId);
        // Target history is limited to recordtype "1".
        QFilter recordTypeFilter = new QFilter("recordtype", QCP.equals, "1");
        return HIS.query("id,employee,target,fromready,toready,changetype,description," +
                "creator,modifier,createtime,modifytime", new QFilter[]{targetFilter, recordTypeFilter}, "createtime desc");
    }

    public DynamicObject save(DynamicObject hisDy) {
        return (DynamicObject) HIS.saveOne(hisDy);
    }

    public DynamicObject[] save(DynamicObjectCollection dynamicObjectCollection) {
        return (DynamicObject[]) HIS.save(dynamicObjectCollection);
    }

    public DynamicObject geneEmpty() {
        return HIS.generateEmptyDynamicObject();
    }

    public DynamicObject[] listEmployeeHis(Long employeeId, String appId) {
        QFilter employeeFilter = new QFilter("employee","=", employeeId);
        QFilter recordTypeFilter = new QFilter("recordtype", QCP.equals, "2");
        // Admin org ids are fetched through the permission item for sucp_sucptarget, read from its
        // adminorg field.
        Set<Long> adminOrgSet = ExternalDataService.getAdminOrgSetByPermItem(appId, "sucp_sucptarget",
                "47150e89000000ac", "adminorg");
        // When the set is null (all-org permission), no org filter is added and every recordtype "2"
        // row for the employee is returned; an empty set (no permission) returns no row.
        if(adminOrgSet != null){
            // Filters on the admin org of each row's target.
            QFilter targetFilter = new QFilter("target.adminorg", "in", adminOrgSet);
            return HIS.query("id,employee,target,fromready,toready,changetype,description," +
                    "creator,modifier,createtime,modifytime", new QFilter[]{employeeFilter, recordTypeFilter, targetFilter},
                    "createtime desc");
        }
        return HIS.query("id,employee,target,fromready,toready,changetype,description," +
                "creator,modifier,createtime,modifytime", new QFilter[]{employeeFilter, recordTypeFilter}, "createtime desc");
    }

    public DynamicObject[] listTargetHisRecords(List<Long> targetIds) {
        // Rows for all the given targets are merged into one array, ordered newest first across
        // targets rather than grouped by target.
        QFilter targetFilter = new QFilter("target","in", targetIds);
        QFilter recordTypeFilter = new QFilter("recordtype", QCP.equals, "1");
        return HIS.query("id,employee,target,fromready,toready,changetype,description," +
                "creator,modifier,createtime,modifytime", new QFilter[]{targetFilter, recordTypeFilter}, "createtime desc");
    }
}
