/*
 * Application layer over EchelonBillDomainService for echelon bills. Each method creates a new
 * domain service and delegates queries, loads, saves and bill numbering, adding the filters or
 * localized text it needs. Pending bills (status A or G) can be read per target through the
 * getUnSubmitEmployee overloads. They can also be read for many targets in one query with
 * getUnSubmitEmployeeByTargets and then filtered in memory with getUnSubmitEmployeeWithMap.
 * terminate saves a bill and then, by its type, resets candidate status and either deletes the
 * echelon or reverts the adjustment.
 */
package kd.tdc.sucp.business.application.service.echelon;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tdc.sucp.business.application.service.CandidateApplicationService;
import kd.tdc.sucp.business.domain.plan.service.EchelonBillDomainService;
import kd.tdc.sucp.common.enums.BillTypeEnum;
import kd.tdc.sucp.common.enums.NominateStatusEnum;
import kd.tdc.tdcs.bussiness.application.service.PermissionApplicationService;

public class EchelonBillApplicationService {
    private static final Log LOG = LogFactory.getLog(EchelonBillApplicationService.class);

    public DynamicObject generateEmptyDynamicObject() {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        return echelonBillDomainService.generateEmptyDynamicObject();
    }

    /**
     * Loads only the listed properties for bills of one target in status A or G. The data rule
     * returned for sucp_echelonbill under the sucp app's id narrows the result further.
     */
    public DynamicObjectCollection queryByTargetId(Long targetId) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        String selectProperties = "id,type,target,echelon,fromready,toready,employee,desc";
        QFilter billStatusFilter = new QFilter("billstatus", "in", Lists.newArrayList("A", "G"));

        QFilter targetFilter = new QFilter("target", "=", targetId);

        String appId = AppMetadataCache.getAppInfo("sucp").getId();
        QFilter treeNodeFilter = PermissionApplicationService.getDataRule(appId, "sucp_echelonbill",
            "47150e89000000ac");

        QFilter[] filters = new QFilter[]{billStatusFilter, targetFilter,treeNodeFilter};
        return echelonBillDomainService.query(selectProperties, filters);
    }

    public DynamicObject[] query(QFilter[] qFilters) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        return echelonBillDomainService.query(qFilters);
    }

    public DynamicObjectCollection query(String selectProperties, QFilter[] qFilters) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        return echelonBillDomainService.query(selectProperties, qFilters);
    }

    /**
     * 生成单据编号
     * @return
     */
    public String getBillNo() {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        return echelonBillDomainService.getBillNo();
    }

    public DynamicObjectCollection queryById(String selectProperties, Long billId) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        QFilter qFilter = new QFilter("id", "=", billId);
        QFilter[] filters = new QFilter[] {qFilter};
        return echelonBillDomainService.query(selectProperties, filters);
    }

    public DynamicObject load(Long billId) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        return echelonBillDomainService.load(billId);
    }

    /**
     * 单据名称：【名称】的【单据类型标题】
     */
    public String geneNameByType(String type, String name) {
        return ResManager.loadKDString("{0}的{1}", "EchelonBillApplicationService_0", "tdc-sucp-business",
            new Object[] {name, Objects.requireNonNull(BillTypeEnum.getEnumByNumber(type)).getTitle().getLoadKDString()});
    }

    /**
     * 单据描述：新增XXX提名 / 调整至XX / 移除提名
     */
    public String geneDescByType(String type, String fromReadyName, String toReadyName) {
        if (BillTypeEnum.NOMINATE.getNumber().equals(type)) {
            return ResManager.loadKDString("新增{0}提名", "EchelonBillApplicationService_1", "tdc-sucp-business", new Object[]{toReadyName});
        } else if (BillTypeEnum.ADJUST.getNumber().equals(type)) {
            return ResManager.loadKDString("调整至{0}", "EchelonBillApplicationService_2", "tdc-sucp-business", new Object[]{toReadyName});
        } else if (BillTypeEnum.REMOVE.getNumber().equals(type)) {
            return ResManager.loadKDString("移除提名", "EchelonBillApplicationService_3", "tdc-sucp-business", new Object[] {});
        } else {
            return "";
        }
    }

    /**
     * 检查是否存在未提交、重审的单据
     */
    public DynamicObject[] checkExistInUnSubmitList(Long echelonId) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        QFilter echelonFilter = new QFilter("echelon", "=", echelonId);
        QFilter billStatusFilter = new QFilter("billstatus", "in",
            Lists.newArrayList("A", "G", "B", "D"));
        QFilter[] qFilters = new QFilter[] {echelonFilter, billStatusFilter};
        return echelonBillDomainService.query(qFilters);
    }

    /**
     * 获取重审与未提交的接班人名单（用于判断接班人是否存在重审/未提交）
     */
    public List<Long> getUnSubmitEmployee(long targetId, long readyId) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        QFilter targetFilter = new QFilter("target", "=", targetId);
        QFilter readyFilter = new QFilter("toready", "=", readyId);
        QFilter billStatusFilter = new QFilter("billstatus", "in",
            Lists.newArrayList("A", "G"));

        QFilter[] qFilters = new QFilter[] {targetFilter, readyFilter, billStatusFilter};
        DynamicObject[] objs = echelonBillDomainService.query(qFilters);
        return Arrays.stream(objs)
            .map(o -> o.getLong("employee_id"))
            .collect(Collectors.toList());
    }

    /**
     * 获取重审与未提交的接班人名单（用于判断接班人是否存在重审/未提交）
     */
    public List<Long> getUnSubmitEmployee(long targetId) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        QFilter targetFilter = new QFilter("target", "=", targetId);
        QFilter billStatusFilter = new QFilter("billstatus", "in",
            Lists.newArrayList("A", "G"));

        QFilter[] qFilters = new QFilter[] {targetFilter, billStatusFilter};
        DynamicObject[] objs = echelonBillDomainService.query(qFilters);
        return Arrays.stream(objs)
            .map(o -> o.getLong("employee_id"))
            .collect(Collectors.toList());
    }

    /**
     * A single query covers all the given targets, and the bills are grouped by target_id. A
     * target with no pending bill gets no key at all, which getUnSubmitEmployeeWithMap treats the
     * same as an empty list.
     */
    public Map<Long, List<DynamicObject>> getUnSubmitEmployeeByTargets(Set<Long> targetIds) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        QFilter targetFilter = new QFilter("target", "in", targetIds);
        QFilter billStatusFilter = new QFilter("billstatus", "in",
            Lists.newArrayList("A", "G"));

        QFilter[] qFilters = new QFilter[] {targetFilter, billStatusFilter};
        DynamicObject[] objs = echelonBillDomainService.query(qFilters);
        return Arrays.stream(objs)
            .collect(Collectors.groupingBy(o -> o.getLong("target_id")));
    }

    public void save( DynamicObjectCollection dynamicObjectCollection) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        echelonBillDomainService.save(dynamicObjectCollection);
    }

    /**
     * In-memory counterpart of getUnSubmitEmployee(long). It returns the employee ids of the
     * target's bills from the grouped map, or an immutable empty list when the key is missing or
     * its list is empty.
     */
    public List<Long> getUnSubmitEmployeeWithMap(Map<Long, List<DynamicObject>> unSubmitEmployeeMap, long targetId) {
        List<DynamicObject> employeeByTargetList = unSubmitEmployeeMap.get(targetId);
        if(!CollectionUtils.isEmpty(employeeByTargetList)){
            return employeeByTargetList.stream()
                .map(o -> o.getLong("employee_id"))
                .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Like the overload above, but it keeps only bills whose toready_id equals readyId, which
     * mirrors getUnSubmitEmployee(long, long). Example: bills for the target with toready_id 1, 2,
     * 1 and readyId 1 yield the employees of the first and third bills.
     */
    public List<Long> getUnSubmitEmployeeWithMap(Map<Long, List<DynamicObject>> unSubmitEmployeeMap, long targetId,
        long readyId) {
        List<DynamicObject> employeeByTargetList = unSubmitEmployeeMap.get(targetId);
        if(!CollectionUtils.isEmpty(employeeByTargetList)){
            return employeeByTargetList.stream()
                .filter(obj -> obj.getLong("toready_id") == readyId)
                .map(o -> o.getLong("employee_id"))
                .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Fetches size numbers from the code rule of sucp_echelonbill in one call. A blank bill object
     * is created only to give the rule its context, and the third argument is passed as null.
     */
    public String[] getBatchNumber(int size) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("sucp_echelonbill");
        return CodeRuleServiceHelper.getBatchNumber("sucp_echelonbill", dy, null, size);
    }

    /**
     * Order matters: the bill is saved exactly as passed, with no field changed here, then the
     * candidates of this bill are set to NOMINATING, and only then is the echelon change undone.
     */
    public void terminate(DynamicObject bill) {
        CandidateApplicationService candidateApplicationService =new CandidateApplicationService();
        EchelonApplicationService echelonApplicationService = new EchelonApplicationService();

        String type = bill.getString("type");
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        dynamicObjectCollection.add(bill);
        // 终止单据
        save(dynamicObjectCollection);
        // 候选接班人为提名中
        candidateApplicationService.updateCandidateStatus(new DynamicObject[] {bill}, NominateStatusEnum.NOMINATING.getStatus());
        // 提名是应删除提名名单，终止调整、移除应将候选接班人状态恢复为提名中
        long echelonId = bill.getLong("echelon.id");
        if (BillTypeEnum.NOMINATE.getNumber().equals(type)) {
            echelonApplicationService.deleteEchelon(echelonId);
        } else if (BillTypeEnum.ADJUST.getNumber().equals(type) ||BillTypeEnum.REMOVE.getNumber().equals(type)) {
            DynamicObjectCollection dys = new DynamicObjectCollection();
            dys.add(bill);
            echelonApplicationService.terminateAdjust(dys);
        }
    }
}
