/*
 * Reads, counts and persists sucp_echelon records for a target through one shared
 * HRBaseServiceHelper. Most reads combine the same base filters (a status value, enable equal to
 * "1" and sucptarget) with conditions on isprocess, changetype and ready or toready. The count
 * methods add up several separate counts, each using different isprocess and changetype rules.
 * queryAuditedByTargetIds also relies on ReadyDomainService to limit and order results by ready.
 * The save, lookup and delete methods at the end pass straight through to the helper.
 */
package kd.tdc.sucp.business.domain.plan.service;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.sucp.business.application.service.echelon.EchelonBillApplicationService;
import kd.tdc.sucp.business.domain.baseconfig.service.ReadyDomainService;
import kd.tdc.sucp.common.enums.ChangeTypeEnum;

public class EchelonDomainService{

    private static final Log LOG = LogFactory.getLog(EchelonBillApplicationService.class);

    private static final HRBaseServiceHelper echelonServiceHelper = new HRBaseServiceHelper("sucp_echelon");
    /**
     * Shared static instance that supplies the ready records used to limit
     * queryAuditedByTargetIds.
     */
    private final static ReadyDomainService readyDomainService = new ReadyDomainService();

    public DynamicObject[] queryAuditedByTargetIds(Collection<Long> targetIds,String properties){
        QFilter statusFilter = new QFilter("status",QCP.equals,"C");
        QFilter enableFilter = new QFilter("enable",QCP.equals,"1");
        QFilter isProcessFilter = new QFilter("isprocess",QCP.equals,"0");
        QFilter targetFilter = new QFilter("sucptarget",QCP.in, targetIds);

        // The ids of every record returned by listReady are collected into a set, so only echelons
        // whose ready is one of those ids are returned.
        DynamicObject[] dynamicObjectArray = readyDomainService.listReady();
        Set<Long> readyIdList = Arrays.stream(dynamicObjectArray).map((dy) -> dy.getLong("id")).collect(Collectors.toSet());
        QFilter readyFilter = new QFilter("ready",QCP.in,readyIdList);

        // Rows are sorted by the index field of their ready record, ascending.
        return echelonServiceHelper.query(properties,
                new QFilter[]{statusFilter,enableFilter,targetFilter,readyFilter,isProcessFilter},"ready.index asc");
    }

    public DynamicObject[] getEchelonByTargetId(Long targetId,String isProcess,String status){
        QFilter statusFilter = new QFilter("status",QCP.equals,status);
        QFilter enableFilter = new QFilter("enable",QCP.equals,"1");
        QFilter targetFilter = new QFilter("sucptarget",QCP.equals,targetId);
        // Only the exact string "0" adds the isprocess filter, and that branch applies no
        // ordering. Any other value, including null, drops the filter and returns rows with both
        // isprocess values. For example, "1" returns isprocess "1" rows first, then "0" rows, each
        // group newest first.
        if("0".equals(isProcess)){
            QFilter isProcessFilter = new QFilter("isprocess",QCP.equals,isProcess);
            // Both branches select the same column list, so a change to one list must be made in
            // the other too.
            return echelonServiceHelper.query("id,employee,sucptarget,changetype,ready,recsource," +
                            "removetype,isprocess,description,createtime", new QFilter[]{statusFilter,enableFilter,targetFilter,
                            isProcessFilter});
        }else{
            return echelonServiceHelper.query("id,employee,sucptarget,changetype,ready,recsource," +
                    "removetype,isprocess,description,createtime", new QFilter[]{statusFilter,enableFilter,targetFilter},
                    "isprocess desc,createtime desc");
        }
    }

    public Integer countEchelon(Long targetId,Long readyId){
        QFilter statusFilter = new QFilter("status",QCP.equals,"C");
        QFilter enableFilter = new QFilter("enable",QCP.equals,"1");
        QFilter targetFilter = new QFilter("sucptarget",QCP.equals,targetId);
        QFilter readyFilter = new QFilter("ready",QCP.equals,readyId);

        // The first count takes additions that are not in process.
        QFilter typeFilterAdd = new QFilter("changetype",QCP.equals, ChangeTypeEnum.ADD_SUCCESSOR.getNumber());
        QFilter isProcessFilterAdd = new QFilter("isprocess",QCP.equals,"0");
        int addCount = echelonServiceHelper.count("sucp_echelon",
                new QFilter[]{statusFilter, enableFilter, targetFilter, readyFilter, isProcessFilterAdd, typeFilterAdd});

        // The second count takes edits and removals whatever their isprocess value. For example, 2
        // additions with isprocess "0", 1 addition with "1" and 3 edits give 2 + 3 = 5, because
        // the in-process addition is left out.
        QFilter typeFilter = new QFilter("changetype",QCP.in,
                Arrays.asList(ChangeTypeEnum.EDIT_READY.getNumber(), ChangeTypeEnum.REMOVE_SUCCESSOR.getNumber()));
        int count = echelonServiceHelper.count("sucp_echelon",
                new QFilter[]{statusFilter, enableFilter, targetFilter, readyFilter, typeFilter});

        return addCount + count;
    }

    public Integer countEchelonFuture(Long targetId,Long readyId){
        QFilter statusFilter = new QFilter("status",QCP.equals,"C");
        QFilter enableFilter = new QFilter("enable",QCP.equals,"1");
        QFilter targetFilter = new QFilter("sucptarget",QCP.equals,targetId);
        QFilter readyFilter = new QFilter("ready",QCP.equals,readyId);

        // Every row at this ready that is not in process counts here, whatever its changetype.
        QFilter notInProcessFilter = new QFilter("isprocess",QCP.equals,"0");
        int addCount = echelonServiceHelper.count("sucp_echelon", new QFilter[]{statusFilter, enableFilter, targetFilter, readyFilter, notInProcessFilter});

        QFilter inProcessFilter = new QFilter("isprocess",QCP.equals,"1");
        QFilter typeFilterAdd = new QFilter("changetype",QCP.equals, ChangeTypeEnum.ADD_SUCCESSOR.getNumber());
        // In-process additions at this ready are counted as well.
        int addInprocessCount = echelonServiceHelper.count("sucp_echelon", new QFilter[]{statusFilter, enableFilter, targetFilter, readyFilter, inProcessFilter, typeFilterAdd});

        QFilter typeFilter = new QFilter("changetype",QCP.in,
                Collections.singletonList(ChangeTypeEnum.EDIT_READY.getNumber()));
        // In-process edits count against their toready rather than their ready, so the result
        // reflects where those rows will end up. For example, 2 idle rows at ready R, 1 in-process
        // addition at R and 1 in-process edit moving to R give 2 + 1 + 1 = 4. An in-process edit
        // moving away from R is not counted.
        QFilter toReadyFilter = new QFilter("toready",QCP.equals,readyId);
        int count = echelonServiceHelper.count("sucp_echelon",
                new QFilter[]{statusFilter, enableFilter, targetFilter, toReadyFilter, typeFilter, inProcessFilter});

        return addCount + addInprocessCount + count;
    }

    public Integer countSuccessorByTargetId(Long targetId) {
        QFilter statusFilter = new QFilter("status",QCP.equals,"C");
        QFilter enableFilter = new QFilter("enable",QCP.equals,"1");
        QFilter targetFilter = new QFilter("sucptarget",QCP.equals,targetId);

        // Uses the same rules as countEchelon but with no ready filter, so it totals across all
        // ready values for the target.
        QFilter typeFilterAdd = new QFilter("changetype",QCP.equals, ChangeTypeEnum.ADD_SUCCESSOR.getNumber());
        QFilter isProcessFilterAdd = new QFilter("isprocess",QCP.equals,"0");
        int addCount = echelonServiceHelper.count("sucp_echelon", new QFilter[]{statusFilter, enableFilter, targetFilter, isProcessFilterAdd, typeFilterAdd});

        QFilter typeFilter = new QFilter("changetype",QCP.in,
                Arrays.asList(ChangeTypeEnum.EDIT_READY.getNumber(), ChangeTypeEnum.REMOVE_SUCCESSOR.getNumber()));
        int count = echelonServiceHelper.count("sucp_echelon", new QFilter[]{statusFilter, enableFilter, targetFilter, typeFilter});

        return addCount + count;
    }

    /**
     * 统计未提交的接班链表数量
     * @param targetId 目标岗位
     * @return 数量
     */
    public Integer countUnSubmitEchelon(Long targetId) {
        // Only rows with status A that are not in process are counted.
        QFilter statusFilter = new QFilter("status",QCP.equals,"A");
        QFilter enableFilter = new QFilter("enable",QCP.equals,"1");
        QFilter targetFilter = new QFilter("sucptarget",QCP.equals,targetId);
        QFilter isProcessFilter = new QFilter("isprocess",QCP.equals,"0");
        return echelonServiceHelper.count("sucp_echelon",
                new QFilter[]{statusFilter, enableFilter, targetFilter, isProcessFilter});
    }

    /**
     * 生成空数据
     * @return 空数据
     */
    public DynamicObject generateEmptyDynamicObject() {
        return echelonServiceHelper.generateEmptyDynamicObject();
    }

    public DynamicObject[] save(DynamicObjectCollection dynamicObjectCollection) {
        // The helper's result is cast to DynamicObject[]. The array overload below discards the
        // helper's result.
        return (DynamicObject[]) echelonServiceHelper.save(dynamicObjectCollection);
    }

    /**
     * 批量保存接班链表
     * @param echelonDys echelonDys
     */
    public void save(DynamicObject[] echelonDys) {
        echelonServiceHelper.save(echelonDys);
    }

    /**
     * 保存接班链表
     * @param echelonDy 接班单据
     */
    public void saveOne(DynamicObject echelonDy) {
        echelonServiceHelper.saveOne(echelonDy);
    }

    public void deleteEchelon(Long echelonId){
        echelonServiceHelper.deleteOne(echelonId);
    }

    public DynamicObject getEchelonById(Long echelonId){
        return echelonServiceHelper.queryOne(echelonId);
    }

    public DynamicObject[] getEchelonByIds(List<Long> echelonIds){
        // The list is turned into an Object[] of ids, and whole objects are loaded for them.
        return echelonServiceHelper.loadDynamicObjectArray(echelonIds.toArray());
    }

    public void delete(Object[] ids){
        echelonServiceHelper.delete(ids);
    }

    public DynamicObject[] qfilterQuery(String selectProperties, QFilter[] filters) {
        // No ordering is applied, and the helper's array is returned as is.
        return echelonServiceHelper.query(selectProperties,filters);
    }
}
