/*
 * Serves as the application layer for a succession plan's echelon pool, meaning its successor
 * records, and for the nomination, adjustment and removal bills that change that pool. Read
 * methods build QFilter sets over status, enable, target, ready, changetype and isprocess. They
 * either return raw records, employee id lists, or maps grouped by target, ready or employee.
 * Write methods save or submit bills through platform operations, and keep the pool records'
 * isprocess, changetype and description in step with the bill in flight. Departure and transfer
 * handling write history and delete pool records inside transactions, then recount successors per
 * key position. Validation methods decide whether an employee may be nominated, either with live
 * queries or with maps the caller prepared earlier. No state is held between calls: every method
 * creates the domain services it needs.
 */
package kd.tdc.sucp.business.application.service.echelon;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.application.external.OrgService;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.sucp.business.domain.plan.service.EchelonBillDomainService;
import kd.tdc.sucp.business.domain.plan.service.EchelonDomainService;
import kd.tdc.sucp.business.domain.plan.service.EchelonHisDomainService;
import kd.tdc.sucp.common.enums.AddInEchelonErrorEnum;
import kd.tdc.sucp.common.enums.BillTypeEnum;
import kd.tdc.sucp.common.enums.ChangeTypeEnum;
import kd.tdc.sucp.common.enums.PositionTypeEnum;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.EmployeeAttachRepository;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.HRPIEmployeeRepository;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.enums.common.BillStatusEnum;

public class EchelonApplicationService {
    private static final Log LOG = LogFactory.getLog(EchelonApplicationService.class);

    /**
     * Returns a new instance on every call rather than a shared one; this is harmless because the
     * class keeps no fields besides the static logger.
     */
    public static EchelonApplicationService getInstance() {
        return new EchelonApplicationService();
    }

    /**
     * Leaves all filtering to the domain service. Inside this class it is called with isprocess
     * "1" and status "C" by getEmployeeByTargetId, and with "0" and "C" by getEchelonInfoCurrent.
     */
    public DynamicObject[] getEchelonByTargetId(Long targetId, String isProcess,String status) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        return echelonDomainService.getEchelonByTargetId(targetId, isProcess,status);
    }

    public DynamicObject[] getEchelonByTypeAndIsProcess(Long targetId, String isProcess,String status,List<String> typeList) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        // All five filters are combined with AND. enable is always "1", and typeList supplies the
        // changetype values for the IN clause, so an empty list matches no changetype.
        QFilter statusFilter = new QFilter("status", "=", status);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter typeFilter = new QFilter("changetype", "in", typeList);
        QFilter targetFilter = new QFilter("sucptarget", "=", targetId);
        QFilter isProcessFilter = new QFilter("isprocess", "=", isProcess);
        // createtime is in the select list because getEchelonInfoCurrent sorts these records
        // newest first by that field.
        return echelonDomainService.qfilterQuery("id,employee,changetype,talentfile,sucptarget,ready,recsource,removetype,isprocess,description,createtime",
                new QFilter[]{statusFilter, enableFilter, targetFilter, isProcessFilter, typeFilter});
    }

    public DynamicObject getEchelonById(Long echelonId) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        return echelonDomainService.getEchelonById(echelonId);
    }


    public List<Long> getEchelonAddUnSubmit(Long targetId) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        // Collects employees from bills of this target whose billstatus is A or G.
        // getEmployeeIsInEchelon uses this list only when isCheckSave is "1".
        QFilter targetQFilter = new QFilter("target", "=", targetId);
        QFilter billStatusQFilter = new QFilter("billstatus", "in", Lists.newArrayList("A", "G"));
        QFilter[] qFilters = new QFilter[]{targetQFilter, billStatusQFilter};
        DynamicObject[] query = echelonBillDomainService.query(qFilters);
        if (query == null || query.length == 0) {
            return new ArrayList<>();
        }
        // Yields one id per bill, so an employee with two matching bills appears twice. An empty
        // result gives a new mutable list rather than null.
        return Arrays.stream(query).map(dy -> dy.getLong("employee_id")).collect(Collectors.toList());

    }

    public List<Long> getEmployeeByTargetId(Long targetId) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        List<Long> list = new ArrayList<>();
        // The flags are fixed here, so only records with isprocess "1" and status "C" count.
        // checkSuccessorStatus relies on this list for its IN_OTHER_ECHELON check.
        String isProcess = "1";
        String status = "C";
        DynamicObject[] echelonDyArr = echelonDomainService.getEchelonByTargetId(targetId, isProcess,status);
        if (echelonDyArr == null || echelonDyArr.length == 0) {
            return list;
        }
        return Arrays.stream(echelonDyArr).map(dy -> dy.getLong("employee_id")).collect(Collectors.toList());
    }

    /**
     * 根据人才计划和梯队Id查询候选人
     *
     * @param targetId 人才计划Id
     * @param readyId  梯队Id
     * @return 候选人List
     */
    public List<Long> getEmployeeByTargetIdAndReadyId(Long targetId, Long readyId) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        List<Long> list = new ArrayList<>();
        String status = "C";
        QFilter statusFilter = new QFilter("status", "=", status);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter targetFilter = new QFilter("sucptarget", "=", targetId);
        QFilter readyFilter = new QFilter("ready", "=", readyId);
        QFilter[] qFilters = new QFilter[]{statusFilter, enableFilter, targetFilter, readyFilter};
        // Selects only the employee reference; "employee_id" then reads the referenced id. Unlike
        // getEmployeeByTargetId there is no isprocess filter, so settled records and records still
        // in a flow are both returned.
        DynamicObject[] echelonDyArr = echelonDomainService.qfilterQuery("employee", qFilters);
        if (echelonDyArr == null || echelonDyArr.length == 0) {
            return list;
        }
        return Arrays.stream(echelonDyArr).map(dy -> dy.getLong("employee_id")).collect(Collectors.toList());
    }

    /**
     * 根据 人才计划列表 查询该人才计划下所有继任人
     *
     * @param targetIds 人才计划列表
     * @return 继任人Map集合 <id,list>
     */
    public Map<Long, List<DynamicObject>> getEmployeeByTargetIds(Set<Long> targetIds) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        String status = "C";
        QFilter statusFilter = new QFilter("status", "=", status);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter targetFilter = new QFilter("sucptarget", "in", targetIds);
        QFilter[] qFilters = new QFilter[]{statusFilter, enableFilter, targetFilter};
        DynamicObject[] echelonDyArr = echelonDomainService.qfilterQuery("id,sucptarget,ready,employee,isprocess,changetype", qFilters);
        // Groups by the target reference id. A target with no matching records is absent from the
        // map rather than mapped to an empty list. For example, asking for targets {1, 2} when
        // only target 1 has records gives {1: [...]}.
        return Arrays.stream(echelonDyArr).collect(Collectors.groupingBy(o -> o.getLong("sucptarget_id")));
    }

    /**
     * 根据人才计划查询该人才计划下所有继任人，按梯队分组
     *
     * @param targetId 人才计划
     * @return 继任人Map集合 <梯队id,list>
     */
    private Map<Long, List<DynamicObject>> getEchelonByTargetId(long targetId) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        String status = "C";
        QFilter statusFilter = new QFilter("status", "=", status);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter targetFilter = new QFilter("sucptarget", "=", targetId);
        QFilter[] qFilters = new QFilter[]{statusFilter, enableFilter, targetFilter};
        DynamicObject[] echelonDyArr = echelonDomainService.qfilterQuery("id,sucptarget,ready,employee", qFilters);
        // Groups the target's records by ready id, so each key is a ready and each value holds the
        // records in it. Readies with no records do not appear.
        return Arrays.stream(echelonDyArr).collect(Collectors.groupingBy(o -> o.getLong("ready_id")));
    }

    /**
     * 查询当前梯队下继任者数量
     *
     * @param targetId 人才盘点方案
     * @param readyId  梯队Id
     * @return 继任者数量
     */
    public int getEchelonLimits(long targetId, long readyId) {
        EchelonBillApplicationService echelonBillApplicationService = new EchelonBillApplicationService();
        Set<Long> existEmployees = new HashSet<>(16);
        List<Long> employeeIdList = getEmployeeByTargetIdAndReadyId(targetId, readyId);
        List<Long> unSubmitEmployee = echelonBillApplicationService.getUnSubmitEmployee(targetId, readyId);
        // The set merges pool employees with employees in unsubmitted bills for the same ready, so
        // a person in both counts once. For example, a pool of [5, 6] and unsubmitted [6, 7] give
        // 3.
        existEmployees.addAll(employeeIdList);
        existEmployees.addAll(unSubmitEmployee);
        //获取当前梯队现有继任人数量
        int echelons = 0;
        // Only guards the size call; an empty set would also give 0.
        if (!CollectionUtils.isEmpty(existEmployees)) {
            echelons = existEmployees.size();
        }
        return echelons;
    }

    /**
     * 通过人才计划Ids查询梯队池数据
     *
     * @param targetIds  人才计划Ids
     * @param properties 查询字段
     * @return 梯队池数据
     */
    public DynamicObject[] queryByTargetIds(Collection<Long> targetIds, String properties) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        // properties is passed through unchanged as the select list for the returned records.
        return echelonDomainService.queryAuditedByTargetIds(targetIds, properties);
    }

    public DynamicObject getEchelonBillById(Long echelonBillId) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        return echelonBillDomainService.getEchelonById(echelonBillId);
    }

    /**
     * 统计梯队人数，isInFuture 为 "0" 时统计当前梯队，否则统计未来梯队
     *
     * @param targetId   人才计划Id
     * @param readyId    梯队Id
     * @param isInFuture 是否统计未来梯队
     * @return 统计人数
     */
    public Integer countEchelon(Long targetId, Long readyId, String isInFuture) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        // Only the exact string "0" selects the current count. Any other value, null included,
        // falls through to the future count.
        if ("0".equals(isInFuture)) {
            return echelonDomainService.countEchelon(targetId, readyId);
        }
        return echelonDomainService.countEchelonFuture(targetId, readyId);
    }

    /**
     * 统计人才计划下的继任者人数
     *
     * @param targetId 人才计划Id
     * @return 统计人数
     */
    public Integer countSuccessorByTargetId(Long targetId) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        return echelonDomainService.countSuccessorByTargetId(targetId);
    }

    /**
     * Produces one display map per echelon record, in the same order as the input. Employee
     * details are looked up in batch first and then joined per record by employee id.
     */
    public List<Map<String, Object>> getEntryInfoList(List<DynamicObject> echelonList) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (echelonList == null || echelonList.isEmpty()) {
            return list;
        }
        // 员工id
        Set<Long> employeeIdSet = echelonList.stream().map(dynamicObject -> dynamicObject.getLong("employee.id")).collect(Collectors.toSet());

        Map<Long, DynamicObject> employeeMap = HRPIEmployeeRepository.queryEmployeesById("id,name,empnumber,headsculpture,gender.name,age", new ArrayList<>(employeeIdSet));
        Map<Long, DynamicObject> primaryEmpPosOrgRelMap = ExternalDataService.queryEmpPosPrgRelByEmpIds("employee,position,job,company,adminorg", new ArrayList<>(employeeIdSet));
        DynamicObject[] empJobRels = EmployeeAttachRepository.queryEmpJobRelsByEmpIds("id,employee,joblevel,jobgrade", new ArrayList<>(employeeIdSet));

        // When several job relations come back for one employee, the merge function keeps the
        // later one. Which relation wins therefore follows the order of the query result.
        Map<Long, DynamicObject> empJobLevelMap = Arrays.stream(empJobRels).collect(Collectors.toMap(o -> o.getLong("employee.id"), o -> o, (a, b) -> b));
        Map<Long, DynamicObject> perserlenMap = ExternalDataService.getPerserlenMap(Lists.newArrayList(employeeIdSet));

        LOG.info("empJobLevelMap:" + empJobLevelMap);
        echelonList.forEach(echelon -> {
            Long employeeId = echelon.getLong("employee.id");
            DynamicObject employee = employeeMap.get(employeeId);
            DynamicObject primaryEmpPosOrgRel = primaryEmpPosOrgRelMap.get(employeeId);
            DynamicObject perserlen = perserlenMap.get(employeeId);
            DynamicObject empJobLevel = empJobLevelMap.get(employeeId);
            Long echelonId = echelon.getLong("id");
            Map<String, Object> map = new HashMap<>(16);
            // 将员工字段值封装成一个Map<String, Object>
            map.put("isinprocess", Boolean.TRUE.equals(echelon.get("isprocess")) ? "1" : "0");
            // 进度描述
            map.put("description", echelon.getString("description"));
            map.put("employee", employeeId);
            map.put("echelontype", echelon.get("changetype"));
            map.put("echelon", echelonId);
            map.put("createtime", echelon.getDate("createtime"));
            // Keys are added only when their lookup found a row. Consumers must expect "level",
            // the employee fields, the post fields or the service-length fields to be missing for
            // some entries.
            if (empJobLevel != null) {
                map.put("level", empJobLevel.getString("joblevel.name"));
            }
            if (employee != null) {
                //姓名
                map.put("name", employee.getString("name"));
                // 个人头像
                map.put("headimg", employee.getString("headsculpture"));
                //工号
                map.put("number", employee.getString("empnumber"));
                //性别
                map.put("sex", employee.getString("gender.name"));
                //年龄
                map.put("age", employee.getString("age"));
            }
            if (primaryEmpPosOrgRel != null) {
                //任职公司
                map.put("company", primaryEmpPosOrgRel.getString("company.name"));
                //任职部门
                map.put("org", primaryEmpPosOrgRel.getString("adminorg.name"));
                //任职岗位
                map.put("pos", primaryEmpPosOrgRel.getString("position.name"));
                //任职职位
                map.put("job", primaryEmpPosOrgRel.getString("job.name"));
            }

            if (perserlen != null) {
                //工作年限
                Object serviceLen = perserlen.get("socialworkage");
                // An empty or null service length is shown as zero instead of failing the cast.
                BigDecimal socialWorkAge = HRObjectUtils.isEmpty(serviceLen) ? BigDecimal.ZERO : (BigDecimal) serviceLen;
                // Rounds up to one decimal, then drops trailing zeros. For example, 3.21 becomes
                // 3.3 and is shown as "3.3", while 2.00 becomes 2.0 and is shown as "2".
                map.put("workage", socialWorkAge.setScale(1, RoundingMode.UP).stripTrailingZeros().toString());
                //公司司龄
                Object entServiceLen = perserlen.get("comserviceyear");
                BigDecimal companyAge = HRObjectUtils.isEmpty(entServiceLen) ? BigDecimal.ZERO : (BigDecimal) entServiceLen;
                map.put("companyage", companyAge.setScale(1, RoundingMode.UP).stripTrailingZeros().toString());
            }
            list.add(map);
        });
        return list;
    }

    /**
     * 新建一个梯队的空对象
     *
     * @return DynamicObject
     */
    public DynamicObject geneEmptyDynamicObject() {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        // Returns a blank echelon record for the caller to fill; saveEchelonInProcess sets every
        // field it needs before saving.
        return echelonDomainService.generateEmptyDynamicObject();
    }

    /**
     * 提名、调整、移除单据同时提交
     *
     * @param billArr 提名、调整、移除单据集合
     * @return 操作结果
     */
    public OperationResult submitAll(DynamicObject[] billArr) {
        // Passing null makes addOperateOptionWithParam create a fresh option carrying the source
        // and permission variables.
        return invokeSubmit(billArr, null);
    }

    /**
     * 保存梯队单据
     *
     * @param dynamicObjects 梯队单据
     * @param option         自定义参数
     * @return 操作结果
     */
    public OperationResult invokeSave(DynamicObject[] dynamicObjects, OperateOption option) {
        // Empty or null input returns null rather than an OperationResult, so callers must check
        // for null before reading the result.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        option = addOperateOptionWithParam(option);
        // Runs the platform "save" operation on the sucp_echelonbill entity with the marked
        // option.
        return OperationServiceHelper.executeOperate("save", "sucp_echelonbill", dynamicObjects, option);
    }

    /**
     * 提交梯队单据
     *
     * @param dynamicObjects 梯队单据
     * @param option         自定义参数
     * @return 操作结果
     */
    public OperationResult invokeSubmit(DynamicObject[] dynamicObjects, OperateOption option) {
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        option = addOperateOptionWithParam(option);
        // Runs the platform "submit" operation on the sucp_echelonbill entity. Empty input returns
        // null here as well.
        return OperationServiceHelper.executeOperate("submit", "sucp_echelonbill", dynamicObjects, option);
    }

    /**
     * 增加自定义参数：标记来源，并跳过数据权限校验
     *
     * @param option 自定义参数
     * @return 增加参数后的操作参数
     */
    private OperateOption addOperateOptionWithParam(OperateOption option) {
        // A caller-supplied option is changed in place and returned. The caller therefore sees the
        // added variables on its own object afterwards.
        if (Objects.isNull(option)) {
            option = OperateOption.create();
        }
        // The "source" variable is what checkSuccessorStatus and checkSuccessorStatusNew inspect.
        // When an option is present but carries no source, those checks skip the duplicate
        // nomination tests.
        option.setVariableValue("source", "1");
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        return option;
    }

    /**
     * 批量终止梯队
     *
     * @param ids 要终止的梯队单据主键集合
     * @return 操作结果
     */
    public OperationResult invokeTerminalBill(Object[] ids) {
        if (ids == null || ids.length == 0) {
            return null;
        }
        // Builds its own option with the permission variables only. Unlike save and submit, no
        // "source" variable is set for terminate.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        return OperationServiceHelper.executeOperate("terminate", "sucp_echelonbill", ids, option);
    }

    /**
     * 提名单据调用提交按钮
     *
     * @param billDyc 提名单据集合
     * @return 是否提交成功
     */
    public boolean submitAddEchelon(DynamicObjectCollection billDyc) {
        // Both arrays start empty because they are assigned inside the try block but read after
        // it.
        DynamicObject[] billArr = new DynamicObject[0];
        DynamicObject[] echelonArr = new DynamicObject[0];
        // Saving the bills and creating the in-process echelon records share one transaction. A
        // failure in either step rolls both back and is rethrown as KDBizException with the
        // original message.
        TXHandle txhandle = TX.required();
        try {
            // Empty input yields an empty array here, and saveEchelonInProcess then also returns
            // an empty array.
            billArr = saveAdd(billDyc);
            //提名此时梯队待办数据为空，调整为在流程中的梯队数据
            echelonArr = saveEchelonInProcess(billArr);
        } catch (Exception exc) {
            LOG.error("submitAddEchelon exception", exc);
            txhandle.markRollback();
            throw new KDBizException(exc.getMessage());
        } finally {
            txhandle.close();
        }

        // Submission runs after the transaction has closed, so a failed submit cannot roll back
        // the saves. Instead, the bills and echelon records written above are deleted afterwards.
        // Empty input submits nothing: invokeSubmit returns null and nothing has failed.
        OperationResult operationResult = invokeSubmit(billArr, null);
        if (operationResult != null && !operationResult.isSuccess()) {
            LOG.error("submit echelon error:{}", operationResult.getAllErrorOrValidateInfo());
            if (billDyc != null && !billDyc.isEmpty()) {
                // The bill ids for the cleanup are read from the input collection billDyc, while
                // the echelon ids come from the records saved above.
                Object[] ids = billDyc.stream().map(dy -> dy.getLong("id")).toArray();
                deleteBill(ids);
            }
            if (echelonArr != null && echelonArr.length > 0) {
                Object[] ids = Arrays.stream(echelonArr).map(dy -> dy.getLong("id")).toArray();
                deleteEchelon(ids);
            }
            return false;
        }
        return true;
    }

    public boolean checkPositionException(long targetId) {
        IKeyPositionApplicationService keyPositionApplicationService = IKeyPositionApplicationService.getInstance();
        // A target that cannot be found is reported as true, the same answer as a target whose
        // isexceptional is "1".
        DynamicObject targetDy = keyPositionApplicationService.queryPkId(targetId);
        if (targetDy == null) {
            return true;
        }
        String isExceptional = targetDy.getString("isexceptional");
        return "1".equals(isExceptional);
    }

    private void deleteBill(Object[] ids) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        echelonBillDomainService.delete(ids);
    }

    public void deleteEchelon(Object[] ids) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        echelonDomainService.delete(ids);
    }

    /**
     * Creates one pool record per nomination bill, already marked as in process, so the nominee
     * shows up while the bill is in a flow. All records are saved in one batch.
     */
    public DynamicObject[] saveEchelonInProcess(DynamicObject[] billDyArr) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        if (billDyArr == null || billDyArr.length == 0) {
            return new DynamicObject[0];
        }
        // Read once before the loop so that every record in the batch gets the same creator and
        // modifier.
        final long currUserId = RequestContext.get().getCurrUserId();
        Arrays.stream(billDyArr).forEach(bill -> {
            DynamicObject echelon = geneEmptyDynamicObject();
            long echelon_id = bill.getLong("echelon_id");
            // echelon_id of 0 means the reference is empty, so the id is read from the "echelon"
            // property instead. For example, echelon_id 0 with echelon 12345 gives the record id
            // 12345, linking bill and record.
            long echelonId = echelon_id == 0 ? bill.getLong("echelon") : echelon_id;
            echelon.set("id", echelonId);
            echelon.set("sucptarget", bill.getLong("target_id"));
            echelon.set("employee", bill.getLong("employee_id"));
            echelon.set("ready", bill.getLong("toready_id"));
            echelon.set("creator", currUserId);
            echelon.set("createtime", new Date());
            echelon.set("modifier", currUserId);
            echelon.set("modifytime", new Date());
            // Fixed values for a new nomination: in process, enabled, status "C" and change type
            // ADD_SUCCESSOR. getEchelonInfoFuture and updateSuccountWithKepPos select records on
            // exactly these fields.
            echelon.set("isprocess", "1");
            echelon.set("enable", "1");
            echelon.set("status", "C");
            echelon.set("changetype", ChangeTypeEnum.ADD_SUCCESSOR.getNumber());
            String desc = ResManager.loadKDString("新增提名", "EchelonApplicationService_0", "tdc-sucp-business", new Object[0]);
            echelon.set("description", desc);
            echelon.set("talentfileorg", bill.get("talentfileorg"));
            dynamicObjectCollection.add(echelon);
        });
        return echelonDomainService.save(dynamicObjectCollection);
    }

    public void updateEchelonInProcessRemove(DynamicObject billDy) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        // Reads only echelon_id, with no fallback to "echelon" as in the adjust path. The ready is
        // left as it is; only the process flag, change type and description change.
        long echelonId = billDy.getLong("echelon_id");
        DynamicObject echelon = echelonDomainService.getEchelonById(echelonId);
        echelon.set("isprocess", "1");
        echelon.set("changetype", ChangeTypeEnum.REMOVE_SUCCESSOR.getNumber());
        String desc = ResManager.loadKDString("移除提名", "EchelonApplicationService_1", "tdc-sucp-business", new Object[0]);
        echelon.set("description", desc);
        echelonDomainService.saveOne(echelon);
    }

    public void updateEchelonInProcessAdjust(DynamicObject billDy) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        long echelon_id = billDy.getLong("echelon_id");
        // Uses the same fallback as saveEchelonInProcess: a zero echelon_id means the id is read
        // from the "echelon" property.
        long echelonId = echelon_id == 0 ? billDy.getLong("echelon") : echelon_id;
        DynamicObject echelon = echelonDomainService.getEchelonById(echelonId);
        echelon.set("isprocess", "1");
        String readyName = billDy.getString("toready.name");
        echelon.set("changetype", ChangeTypeEnum.EDIT_READY.getNumber());
        // The target ready is stored in toready while ready keeps the current one. This is how
        // getEchelonInfoFuture can list the record under toready and getEchelonInfoCurrent under
        // ready.
        echelon.set("toready", billDy.get("toready"));
        // The localized pattern receives the target ready's name in place of {0}.
        String desc = MessageFormat.format(ResManager.loadKDString("调整梯队至{0}", "EchelonApplicationService_2", "tdc-sucp-business", new Object[0]), readyName);
        echelon.set("description", desc);
        echelonDomainService.saveOne(echelon);
    }

    public void updateEchelon(DynamicObject echelonDy) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        echelonDomainService.saveOne(echelonDy);
    }

    /**
     * 保存提名单
     *
     * @param billDys 提名单据集合
     * @return 保存后的单据数据
     */
    public DynamicObject[] saveAdd(DynamicObjectCollection billDys) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        if (billDys == null || billDys.isEmpty()) {
            return new DynamicObject[0];
        }
        // An empty or null collection returns an empty array without calling the domain service.
        return echelonBillDomainService.batchSaveNominateBill(billDys);
    }


    /**
     * 保存移除单
     *
     * @param billDyCollection 移除单据集合
     * @return 保存后的单据数据
     */
    public DynamicObject[] saveRemove(DynamicObjectCollection billDyCollection) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        // Removal bills are saved through the same generic save call that saveAdjust uses.
        return echelonBillDomainService.save(billDyCollection);
    }


    /**
     * 保存调整单
     *
     * @param dynamicObjectCollection 要保存的调整单集合
     * @return 保存后的调整单集合
     */
    public DynamicObject[] saveAdjust(DynamicObjectCollection dynamicObjectCollection) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        return echelonBillDomainService.save(dynamicObjectCollection);
    }


    /**
     * 保存单据
     *
     * @param billDy 要保存的单据
     * @return 单据本身
     */

    public DynamicObject save(DynamicObject billDy) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        return echelonBillDomainService.saveOne(billDy);
    }

    /**
     * 查询当前目标下的未提交的梯队单据数量
     *
     * @param targetId 目标id
     * @return 未提交的梯队单据数量
     */
    public int countUnSubmitEchelon(Long targetId) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        return echelonBillDomainService.countUnSubmitEchelon(targetId);
    }

    public void deleteEchelon(Long echelonId) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        echelonDomainService.deleteEchelon(echelonId);
    }

    public void deleteUnSubmitEchelonBill(Long billId) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        echelonBillDomainService.delete(billId);
    }

    /**
     * 保存编辑的未提交单据
     *
     * @param bill 要保存的单据
     * @return 保存后的单据
     */
    public DynamicObject saveEditUnSubmit(DynamicObject bill) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        return echelonBillDomainService.saveOne(bill);
    }


    private void updateEditEchelonInProcess(DynamicObject billDy) {
        String type = billDy.getString("type");
        // Each bill type is compared on its own. A type that matches none of the three leaves the
        // echelon data untouched.
        if (BillTypeEnum.NOMINATE.getNumber().equals(type)) {
            saveEchelonInProcess(new DynamicObject[]{billDy});
        }
        if (BillTypeEnum.ADJUST.getNumber().equals(type)) {
            updateEchelonInProcessAdjust(billDy);
        }
        if (BillTypeEnum.REMOVE.getNumber().equals(type)) {
            updateEchelonInProcessRemove(billDy);
        }
    }

    public DynamicObject[] qfilterQuery(String selectProperties, QFilter[] filters) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        // Public pass-through used inside the class by the departure, recount and future-view
        // queries.
        return echelonDomainService.qfilterQuery(selectProperties, filters);
    }


    /**
     * Gathers the current holders of the target's posts. For each entry in the target's typemul it
     * looks up employees either by position or by job within an admin org, then joins the results.
     */
    public List<Long> getIncumbentList(Long targetId) {
        IKeyPositionApplicationService keyPositionApplicationService = IKeyPositionApplicationService.getInstance();
        List<Long> employeeList = new ArrayList<>();
        DynamicObject target = keyPositionApplicationService.queryPkId(targetId);
        // Returns an empty list when the target has no types. The final list may repeat an
        // employee who matches several positions or jobs.
        MulBasedataDynamicObjectCollection typeMul = (MulBasedataDynamicObjectCollection) target.get("typemul");
        if (typeMul == null || typeMul.isEmpty()) {
            return employeeList;
        }
        typeMul.forEach(dynamicObject -> {
            // Each multi-select entry keeps the referenced base data under "fbasedataid"; its id
            // is compared with the position and job type ids.
            long typeId = ((DynamicObject) dynamicObject.get("fbasedataid")).getLong("id");
            if (PositionTypeEnum.POSITION.getId() == typeId) {
                String sign = "position";
                MulBasedataDynamicObjectCollection posMul = (MulBasedataDynamicObjectCollection) target.get("mulpos");
                // Entries whose referenced position is null are dropped before the ids are
                // collected.
                List<Long> posIdList = posMul.stream().map(posDy -> (DynamicObject) posDy.get("fbasedataid")).filter(Objects::nonNull).map(dy -> dy.getLong("id")).collect(Collectors.toList());
                List<Long> list = new OrgService().queryEmpOrgRelByPosList(sign, posIdList);
                employeeList.addAll(list);
            }
            if (PositionTypeEnum.JOB.getId() == typeId) {
                String sign = "job";
                DynamicObjectCollection jobEntry = target.getDynamicObjectCollection("jobentryentity");
                if (jobEntry == null || jobEntry.isEmpty()) {
                    // This return exits only the lambda for the current type entry, so the
                    // remaining type entries are still processed.
                    return;
                }
                // Only job entries with jobstatus "1" are used.
                jobEntry.stream().filter(entry -> "1".equals(entry.getString("jobstatus"))).forEach(entry -> {
                    long jobId = entry.getLong("job.id");
                    // A zero job id means an empty job reference; that entry is skipped.
                    if (jobId == 0) {
                        return;
                    }
                    long adminOrgId = entry.getLong("adminorgjob.id");
                    // Each job is looked up together with its own admin org from the same entry.
                    List<Long> list = new OrgService().queryEmpOrgRelByPosList(sign, Collections.singletonList(jobId), adminOrgId);
                    employeeList.addAll(list);
                });
            }
        });
        return employeeList;
    }


    /**
     * 离职流程员工评审、发布之前数据处理
     *
     * @param employeeId 员工ID
     */
    public void dealEmpDepart(long employeeId) {
        // 获取员工继任梯队对应的关键岗位，梯队池（梯队池包含继任和编辑继任的数据）
        Set<Long> dealPosIds = getPosEchKeyPos(employeeId);
        // getPosEchKeyPos must run before the deletions below, because it finds the affected
        // targets from the records those steps remove. The order is: settled records with history,
        // then in-process records, then bills, then the recount. Each step opens its own required
        // transaction, so unless the caller already holds one, a later failure leaves the earlier
        // steps committed.
        LOG.info("dealEmpDepart->dealPosIds:{}", dealPosIds.toString());
        // 梯队池中删除员工
        dealEmpDepartInEchelon(employeeId);
        //处理进行的流程 isprocess=1
        dealEmpDepartInProcess(employeeId);
        // 废弃该员工的继任申请单
        handleEchelonBill(employeeId);
        // 刷新员工对应关键岗位的继任数量累计
        updateSuccountWithKepPos(dealPosIds);
    }

    /**
     * 获取员工继任梯队的关键岗位
     *
     * @param employeeId 员工ID
     * @return 关键岗位ID
     */
    public Set<Long> getPosEchKeyPos(long employeeId) {
        // Finds the targets in which the employee still holds a place. The first query takes
        // records not in process with any change type. The second takes EDIT_READY or
        // REMOVE_SUCCESSOR records whatever their isprocess value.
        LOG.info("getPosEchKeyPos->emp:{}", employeeId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter empFilter = new QFilter("employee", "=", employeeId);
        QFilter isProcessFilterAdd = new QFilter("isprocess", "=", "0");
        DynamicObject[] addTargets = qfilterQuery("id,sucptarget,employee", new QFilter[]{statusFilter, enableFilter, empFilter, isProcessFilterAdd});
        QFilter typeFilter = new QFilter("changetype", "in", Arrays.asList(ChangeTypeEnum.EDIT_READY.getNumber(), ChangeTypeEnum.REMOVE_SUCCESSOR.getNumber()));
        DynamicObject[] editTargets = qfilterQuery("id,sucptarget,employee", new QFilter[]{statusFilter, enableFilter, empFilter, typeFilter});
        // The two arrays may overlap, for example a settled record whose type is EDIT_READY. The
        // set built below removes such duplicates.
        addTargets = (DynamicObject[]) ArrayUtils.addAll(addTargets, editTargets);
        return Arrays.stream(addTargets).map(o -> o.getLong("sucptarget_id")).collect(Collectors.toSet());
    }

    /**
     * 重新设置关键岗位继任数量累计
     *
     * @param posIds 关键岗位ID
     */
    public void updateSuccountWithKepPos(final Set<Long> posIds) {
        // Recomputes succount for each given target from the pool. It counts ADD_SUCCESSOR records
        // not in process, plus EDIT_READY or REMOVE_SUCCESSOR records in any process state. For
        // example, a target with 2 settled nominations and 1 pending adjustment gets 3.
        IKeyPositionApplicationService keyPositionApplicationService = IKeyPositionApplicationService.getInstance();
        if (CollectionUtils.isEmpty(posIds)) {
            return;
        }
        LOG.info("dealPosEchNums->posIds:{}", posIds.toString());
        DynamicObject[] posDys = keyPositionApplicationService.qfilterKeyPosQuery("id,succount", new QFilter[]{new QFilter("id", "in", posIds)});
        // Stops when no key position records are found for the given ids.
        if (!HRArrayUtils.isNotEmpty(posDys)) {
            return;
        }
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter targetFilter = new QFilter("sucptarget", "in", posIds);
        QFilter typeFilterAdd = new QFilter("changetype", "=", ChangeTypeEnum.ADD_SUCCESSOR.getNumber());
        QFilter isProcessFilterAdd = new QFilter("isprocess", "=", "0");
        DynamicObject[] addTargets = qfilterQuery("id,sucptarget,employee", new QFilter[]{statusFilter, enableFilter, targetFilter, isProcessFilterAdd, typeFilterAdd});
        QFilter typeFilter = new QFilter("changetype", "in", Arrays.asList(ChangeTypeEnum.EDIT_READY.getNumber(), ChangeTypeEnum.REMOVE_SUCCESSOR.getNumber()));
        DynamicObject[] editTargets = qfilterQuery("id,sucptarget,employee", new QFilter[]{statusFilter, enableFilter, targetFilter, typeFilter});
        addTargets = (DynamicObject[]) ArrayUtils.addAll(addTargets, editTargets);
        Map<Long, List<DynamicObject>> targetMap = Arrays.stream(addTargets).collect(Collectors.groupingBy(o -> o.getLong("sucptarget_id")));
        Arrays.stream(posDys).forEach(dynamicObject -> {
            long id = dynamicObject.getLong("id");
            List<DynamicObject> list = targetMap.get(id);
            // A target with no counted records is set to 0 rather than keeping its old value.
            dynamicObject.set("succount", CollectionUtils.isEmpty(list) ? 0 : list.size());
        });
        // All recounted rows are written back in one call.
        keyPositionApplicationService.updateData(posDys);
    }

    private void dealEmpDepartInProcess(long employeeId) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        LOG.info("dealEmpDepartInProcess->emp:{}", employeeId);
        TXHandle txhandle = TX.required();
        // The return inside the try still reaches the finally block, so the transaction is always
        // closed.
        try {
            QFilter employeeQFilter = new QFilter("employee", "=", employeeId);
            QFilter isProcessQFilter = new QFilter("isprocess", "=", "1");
            // Matches on employee and isprocess only, across all targets, statuses and enable
            // values. No history is written here. By this point dealEmpDepartInEchelon has already
            // removed the in-process adjust and remove records, so what remains are mainly
            // in-process nominations.
            DynamicObject[] echelonArr = echelonDomainService.qfilterQuery("sucptarget,ready,employee", new QFilter[]{employeeQFilter, isProcessQFilter});
            if (echelonArr == null || echelonArr.length == 0) {
                LOG.info("dealEmpDepartInProcess->echelonArr is empty");
                return;
            }
            List<Long> echelonIdList = Arrays.stream(echelonArr).map(dy -> dy.getLong("id")).collect(Collectors.toList());
            LOG.info("dealEmpDepartInProcess->echelonIdList:{}", echelonIdList);
            echelonDomainService.delete(echelonIdList.toArray());
        } catch (Exception exc) {
            LOG.error("dealEmpDepartInProcess exception", exc);
            txhandle.markRollback();
            throw new KDBizException(exc.getMessage());
        } finally {
            txhandle.close();
        }
    }

    /**
     * 将该员工的继任申请单废弃（变更状态为废弃，并废弃流程）
     *
     * @param employeeId 员工ID
     */
    public void handleEchelonBill(long employeeId) {
        EchelonBillDomainService echelonBillDomainService = new EchelonBillDomainService();
        // 获取需要废弃的继任申请单
        QFilter qFilter = new QFilter("employee", "=", employeeId);
        // Bills in status B, G or D are set to F and saved before any workflow is touched. If
        // abandoning a workflow then fails, the status change is already saved unless an outer
        // transaction rolls it back.
        QFilter billStatusFilter = new QFilter("billstatus", "in", Lists.newArrayList("B", "G", "D"));
        DynamicObject[] billArr = echelonBillDomainService.query(new QFilter[]{qFilter, billStatusFilter});
        if (billArr == null || billArr.length == 0) {
            LOG.info("handleEchelonBill->billArr is empty");
            return;
        }
        List<String> billIds = Arrays.stream(billArr).map(dyn -> dyn.getString("id")).collect(Collectors.toList());
        LOG.info("handleEchelonBill->billIds:{}", billIds);
        Arrays.stream(billArr).forEach(dy -> {
            // 单据状态变更为废弃
            dy.set("billstatus", "F");
            String desc = ResManager.loadKDString("申请单已废弃", "EchelonApplicationService_4", "tdc-sucp-business", new Object[0]);
            dy.set("desc", desc);
        });
        // 保存申请单据
        echelonBillDomainService.update(billArr);
        try {
            // 废弃流程单据
            Arrays.stream(billArr).map(dyn -> dyn.getString("id")).filter(WorkflowServiceHelper::inProcess).forEach(WorkflowServiceHelper::abandonByBusienssKey);
        } catch (Exception e) {
            LOG.error("Workflow abandon error, billIds : {}", billIds, e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 从梯队选拔池中去除离职员工
     *
     * @param employeeId 当前离职的员工ID
     */
    public void dealEmpDepartInEchelon(long employeeId) {
        EchelonHisDomainService echelonHisDomainService = new EchelonHisDomainService();
        EchelonDomainService echelonDomainService = new EchelonDomainService();

        // History is written and the pool records are deleted in one transaction, so history rows
        // never exist without the matching deletion.
        TXHandle txhandle = TX.required();
        try {
            // 查询员工未在流程中的梯队数据，以及调整、移除中的梯队数据
            QFilter employeeQFilter = new QFilter("employee", "=", employeeId);
            QFilter statusQFilter = new QFilter("status", "=", "C");
            QFilter isProcessQFilter = new QFilter("isprocess", "=", "0");
            // The first query takes status "C" records not in process. The second adds status "C"
            // records being adjusted or removed, in any process state. Neither query filters on
            // enable. A settled record whose type is still EDIT_READY or REMOVE_SUCCESSOR is
            // returned by both, so the merge keeps each record once, by id.
            DynamicObject[] echelonArr = echelonDomainService.qfilterQuery("id,sucptarget,ready,employee", new QFilter[]{employeeQFilter, statusQFilter, isProcessQFilter});
            QFilter typeFilter = new QFilter("changetype", "in", Arrays.asList(ChangeTypeEnum.EDIT_READY.getNumber(), ChangeTypeEnum.REMOVE_SUCCESSOR.getNumber()));
            DynamicObject[] editTargets = qfilterQuery("id,sucptarget,ready,employee", new QFilter[]{employeeQFilter, statusQFilter, typeFilter});
            Set<Long> mergedIds = new HashSet<>();
            echelonArr = Arrays.stream((DynamicObject[]) ArrayUtils.addAll(echelonArr, editTargets)).filter(dy -> mergedIds.add(dy.getLong("id"))).toArray(DynamicObject[]::new);
            // The check runs on the merged array, so it stops only when both queries returned
            // nothing.
            if (echelonArr == null || echelonArr.length == 0) {
                LOG.info("dealEmpDepartInEchelon->echelonArr is empty");
                return;
            }
            List<Long> echelonIdList = Arrays.stream(echelonArr).map(dy -> dy.getLong("id")).collect(Collectors.toList());
            LOG.info("dealEmpDepartInEchelon->echelonIdList:{}", echelonIdList);
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            Set<Long> existSet = new HashSet<>();
            Arrays.stream(echelonArr).forEach(echelon -> {
                DynamicObject hisDy = echelonHisDomainService.geneEmpty();
                // The user id is read for each record, so every history row carries the current
                // user as creator and modifier.
                long currUserId = RequestContext.get().getCurrUserId();
                hisDy.set("target", echelon.get("sucptarget"));
                hisDy.set("fromready", echelon.get("ready"));
                hisDy.set("employee", echelon.get("employee"));
                hisDy.set("changetype", ChangeTypeEnum.EMP_QUIT.getNumber());
                String name = echelon.getString("employee.name");
                String description = MessageFormat.format(ResManager.loadKDString("“{0}”已离职", "EchelonApplicationService_3", "tdc-sucp-business", new Object[0]), name);
                hisDy.set("description", description);
                hisDy.set("creator", currUserId);
                hisDy.set("createtime", new Date());
                hisDy.set("modifier", currUserId);
                hisDy.set("modifytime", new Date());
                hisDy.set("recordtype", "1");
                dynamicObjectCollection.add(hisDy);
                // Set.add is true only the first time an employee is seen. Since the employee is
                // fixed, exactly one extra row with recordtype "2" is written. For example, 3
                // records produce 4 history rows.
                if (existSet.add(echelon.getLong("employee.id"))) {
                    // The clone has its recordtype changed so that the row already added keeps
                    // "1".
                    DynamicObject cloneHisDy = (DynamicObject) HRObjectUtils.clone(hisDy);
                    cloneHisDy.set("recordtype", "2");
                    dynamicObjectCollection.add(cloneHisDy);
                }
            });
            echelonHisDomainService.save(dynamicObjectCollection);
            echelonDomainService.delete(Arrays.stream(echelonArr).map(dy -> dy.getLong("id")).toArray());
        } catch (Exception exc) {
            LOG.error("dealEmpDepartInEchelon exception", exc);
            txhandle.markRollback();
            throw new KDBizException(exc.getMessage());
        } finally {
            txhandle.close();
        }
    }

    public void dealTransfer4Echelon(long employeeId, List<Long> targetIdList) {
        EchelonHisApplicationService echelonHisApplicationService = new EchelonHisApplicationService();
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        QFilter empQFilter = new QFilter("employee", "=", employeeId);
        QFilter targetQFilter = new QFilter("sucptarget", "in", targetIdList);
        // Selects every record of the employee in the given targets, with no status, enable or
        // isprocess filter. The query runs before the transaction opens.
        DynamicObject[] echelonArr = echelonDomainService.qfilterQuery("id", new QFilter[]{empQFilter, targetQFilter});
        if (echelonArr == null || echelonArr.length == 0) {
            return;
        }
        List<Long> echelonIdList = Arrays.stream(echelonArr).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        TXHandle txhandle = TX.required();
        try {
            // 保存继任历史后删除梯队数据
            echelonHisApplicationService.saveSuccessorHis(echelonIdList);
            echelonDomainService.delete(echelonIdList.toArray());
        } catch (Exception exc) {
            LOG.error("dealTransfer4Echelon exception", exc);
            txhandle.markRollback();
            throw new KDBizException(exc.getMessage());
        } finally {
            txhandle.close();
        }
    }

    public Map<Long, List<DynamicObject>> existEchelonSuc(Set<Long> employeeIds) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        QFilter idFilter = new QFilter("employee", "in", employeeIds);
        // Only enabled records not in process are grouped. Status is not filtered. Employees
        // without such records are absent from the map.
        QFilter isProcessFilter = new QFilter("isprocess", "=", "0");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter[] filters = new QFilter[]{idFilter, enableFilter, isProcessFilter};
        DynamicObject[] echelonArr = echelonDomainService.qfilterQuery("id,employee,sucptarget,ready", filters);
        return Arrays.stream(echelonArr).collect(Collectors.groupingBy(item -> item.getLong("employee.id")));
    }

    public DynamicObject[] getEchelonByTargets(List<Long> targetIds, final String isProcess) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        QFilter targetFilter = new QFilter("sucptarget", "in", targetIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter isProcessFilter = new QFilter("isprocess", "=", isProcess);
        QFilter[] filters = new QFilter[]{targetFilter, enableFilter, isProcessFilter};
        // Returns only id, target and ready; status is not filtered, so records of every status
        // with the given isprocess match.
        return echelonDomainService.qfilterQuery("id,sucptarget,ready", filters);
    }

    public DynamicObject[] getEchelonByToReady(long targetId) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        String status = "C";
        QFilter statusFilter = new QFilter("status", "=", status);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // An IN clause with a single change type, which matches only EDIT_READY.
        QFilter typeFilter = new QFilter("changetype", "in", ChangeTypeEnum.EDIT_READY.getNumber());
        QFilter targetFilter = new QFilter("sucptarget", "=", targetId);
        QFilter isProcessFilter = new QFilter("isprocess", "=", "1");
        QFilter[] qFilters = new QFilter[]{statusFilter, enableFilter, typeFilter, targetFilter, isProcessFilter};
        // toready is selected because getEchelonInfoFuture groups these records by it.
        return echelonDomainService.qfilterQuery("id,employee,sucptarget,changetype,ready,toready,recsource,removetype,isprocess,description,createtime", qFilters);
    }

    public Map<Long, List<DynamicObject>> getEchelonInfoCurrent(long targetId) {
        // The current view is built from settled records plus in-process adjust and remove
        // records, which stay in their present ready until approval. In-process nominations are
        // left out.
        DynamicObject[] echelonDyArr = getEchelonByTargetId(targetId, "0", "C");
        List<String> changeTypeEnums = Arrays.asList(ChangeTypeEnum.EDIT_READY.getNumber(), ChangeTypeEnum.REMOVE_SUCCESSOR.getNumber());
        DynamicObject[] echelonTypeDyArr = getEchelonByTypeAndIsProcess(targetId, "1", "C", changeTypeEnums);
        DynamicObject[] allEchelonDyArr = (DynamicObject[]) ArrayUtils.addAll(echelonDyArr, echelonTypeDyArr);
        // Records are sorted newest first before grouping by ready. groupingBy keeps that order
        // inside each list, so every ready's list runs from newest to oldest.
        return Arrays.stream(allEchelonDyArr)
                .sorted(Comparator.comparing(dy -> (Date) dy.get("createtime"), Comparator.reverseOrder()))
                .collect(Collectors.groupingBy(dy -> dy.getLong("ready.id")));
    }

    /**
     * The future view shows the pool as it would look once pending bills complete. Settled records
     * stay under their ready, pending nominations appear under their ready, and pending
     * adjustments move to toready. Pending removals are not included.
     */
    public Map<Long, List<DynamicObject>> getEchelonInfoFuture(long targetId) {
        Map<Long, List<DynamicObject>> echelonMap = new HashMap<>(16);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter targetFilter = new QFilter("sucptarget", "=", targetId);
        QFilter notInProcessFilter = new QFilter("isprocess", "=", "0");
        // Settled records of every change type are included, so a record whose adjustment ended is
        // still shown under its ready.
        DynamicObject[] echelonDyArr = qfilterQuery("id,employee,sucptarget,changetype,ready,recsource,removetype,isprocess,description,createtime", new QFilter[]{statusFilter, enableFilter, targetFilter, notInProcessFilter});
        if (echelonDyArr != null && echelonDyArr.length != 0) {
            Map<Long, List<DynamicObject>> map = Arrays.stream(echelonDyArr)
                    .sorted(Comparator.comparing(dy -> (Date) dy.get("createtime"), Comparator.reverseOrder()))
                    .collect(Collectors.groupingBy(dy -> dy.getLong("ready.id")));
            echelonMap.putAll(map);
        }
        //处理进行中的流程 isprocess = 1
        QFilter inProcessFilter = new QFilter("isprocess", "=", "1");
        QFilter typeFilterAdd = new QFilter("changetype", "=", ChangeTypeEnum.ADD_SUCCESSOR.getNumber());
        DynamicObject[] echelonDyArrAdd = qfilterQuery("id,employee,sucptarget,changetype,ready,recsource,removetype,isprocess,description,createtime", new QFilter[]{statusFilter, enableFilter, targetFilter, typeFilterAdd, inProcessFilter});
        if (echelonDyArrAdd != null && echelonDyArrAdd.length > 0) {
            Map<Long, List<DynamicObject>> map = Arrays.stream(echelonDyArrAdd)
                    .sorted(Comparator.comparing(dy -> (Date) dy.get("createtime"), Comparator.reverseOrder()))
                    .collect(Collectors.groupingBy(dy -> dy.getLong("ready.id")));
            if (map != null) {
                // New lists are appended to any list already held for the ready. The order is
                // therefore newest first within each source batch, not across the whole ready:
                // settled records, then nominations, then adjustments.
                map.forEach((key, value) -> {
                    if (echelonMap.get(key) == null) {
                        echelonMap.put(key, value);
                    } else {
                        echelonMap.get(key).addAll(map.get(key));
                    }
                });
            }
        }
        DynamicObject[] echelonDyArrToReady = getEchelonByToReady(targetId);
        if (echelonDyArrToReady != null && echelonDyArrToReady.length > 0) {
            Map<Long, List<DynamicObject>> map = Arrays.stream(echelonDyArrToReady)
                    .sorted(Comparator.comparing(dy -> (Date) dy.get("createtime"), Comparator.reverseOrder()))
                    .collect(Collectors.groupingBy(dy -> dy.getLong("toready.id")));
            if (map != null) {
                map.forEach((key, value) -> {
                    if (echelonMap.get(key) == null) {
                        echelonMap.put(key, value);
                    } else {
                        echelonMap.get(key).addAll(map.get(key));
                    }
                });
            }
        }
        return echelonMap;
    }

    /**
     * 集合处理已添加和正在提名中的继任人
     *
     * @param targetId    人才计划Id
     * @param isCheckSave 为 "1" 时包含待提交单据中的员工
     * @return 员工ID集合
     */
    public List<Long> getEmployeeIsInEchelon(final long targetId, final String isCheckSave) {
        List<Long> employeeIdInEchelonList = new ArrayList<>();
        //该人才计划下流程中的梯队员工
        List<Long> echelonSuc = getEmployeeByTargetId(targetId);
        // Holds only records with isprocess "1", as returned by getEmployeeByTargetId.
        employeeIdInEchelonList.addAll(echelonSuc);

        if ("1".equals(isCheckSave)) {
            //该人才计划下所有的梯队池待提交单据
            List<Long> echelonAddUnSubmit = getEchelonAddUnSubmit(targetId);
            employeeIdInEchelonList.addAll(echelonAddUnSubmit);
        }
        //在岗人员
        List<Long> incumbentInfoList = getIncumbentList(targetId);
        if (incumbentInfoList != null && !incumbentInfoList.isEmpty()) {
            // The lists are concatenated without removing duplicates, so callers should test
            // membership rather than count entries.
            employeeIdInEchelonList.addAll(incumbentInfoList);
        }
        return employeeIdInEchelonList;
    }

    /**
     * 员工是否在在岗人员内
     *
     * @param targetId   人才计划Id
     * @param employeeId 员工ID
     * @return 是否在岗
     */
    public boolean checkIsIncumbent(final long targetId, final long employeeId) {
        // Rebuilds the full list of post holders, with its external queries, on every call.
        List<Long> incumbentInfoList = getIncumbentList(targetId);
        if (incumbentInfoList != null && !incumbentInfoList.isEmpty()) {
            return incumbentInfoList.contains(employeeId);
        }
        return false;
    }

    /**
     * 校验员工继任者状态
     *
     * @param param 校验参数
     * @return 校验不通过的原因，通过时为 null
     */
    public AddInEchelonErrorEnum checkSuccessorStatus(final CheckSuccessorStatusParam param) {
        EchelonBillApplicationService echelonBillApplicationService = new EchelonBillApplicationService();
        String opType = param.getOpType();
        long targetId = param.getTargetId();
        long employeeId = param.getEmployeeId();
        long readyId = param.getReadyId();
        OperateOption option = param.getOption();
        DynamicObject billDy = param.getBillDy();
        long id = billDy.getLong("id");
        // Checks run in a fixed order and the first failure is returned. The order is: departed,
        // current post holder, same ready in the pool, in process in another ready, unsubmitted
        // bill in the same ready, then unsubmitted bill elsewhere in the target.
        if (checkEmployeeDepart(targetId, Collections.singletonList(employeeId))) {
            return AddInEchelonErrorEnum.DEPART;
        }
        //该人才盘点方案下在岗人员
        if (checkIsIncumbent(targetId, employeeId)) {
            return AddInEchelonErrorEnum.INCUMBENT;
        }

        // A null option does not skip the rest of the checks. Only an option whose "source" is
        // empty returns early, so callers that go through addOperateOptionWithParam always reach
        // the duplicate checks.
        if (Objects.nonNull(option) && HRStringUtils.isEmpty(option.getVariableValue("source", null))) {
            return null;
        }

        // A non-zero id means the bill has already been stored. Saving it again passes without the
        // duplicate checks.
        if ("save".equals(opType) && id != 0) {
            return null;
        }

        // This list covers the ready in any process state, so both a settled successor and one in
        // a flow count as IN_ECHELON.
        List<Long> employeeIdList = getEmployeeByTargetIdAndReadyId(targetId, readyId);
        if (employeeIdList != null && employeeIdList.contains(employeeId)) {
            // 存在重复继任者提名
            return AddInEchelonErrorEnum.IN_ECHELON;
        }

        List<Long> employeeByTargetId = getEmployeeByTargetId(targetId);
        if (employeeByTargetId != null && employeeByTargetId.contains(employeeId)) {
            // 存在重复继任者提名
            return AddInEchelonErrorEnum.IN_OTHER_ECHELON;
        }

        List<Long> unSubmitEmployee = echelonBillApplicationService.getUnSubmitEmployee(targetId, readyId);
        if (unSubmitEmployee != null && unSubmitEmployee.contains(employeeId)) {
            // A submit passes even when the employee is already in an unsubmitted bill for this
            // ready. Any other operation type gets IN_ECHELON.
            if ("submit".equals(opType)) {
                return null;
            }
            // 存在重复继任者提名
            return AddInEchelonErrorEnum.IN_ECHELON;
        }

        // Uses the single-argument overload, which filters on the target only.
        List<Long> unSubmitEmployeeOther = echelonBillApplicationService.getUnSubmitEmployee(targetId);
        if (unSubmitEmployeeOther != null && unSubmitEmployeeOther.contains(employeeId)) {
            // 存在重复继任者提名
            return AddInEchelonErrorEnum.IN_OTHER_ECHELON;
        }
        return null;
    }


    public boolean checkEmployeeDepart(final long targetId, final List<Long> employeeIdList) {
        // 查询其中已离职的员工
        Set<Long> departIdSet = getEmployeeDeparts(employeeIdList);
        // targetId is used only in the log message; the result depends solely on the employee
        // list.
        if (!departIdSet.isEmpty()) {
            LOG.info("checkSuccessorStatus targetId:{},departId:{}", targetId, departIdSet);
            return true;
        }
        return false;
    }

    public Set<Long> getEmployeeDeparts(final List<Long> employeeIdList) {
        IEmployeeService employeeService = IEmployeeService.getInstance();
        Map<Long, Boolean> checkEmployeeStatus = employeeService.checkEmployeeStatusByEmpIds(new ArrayList<>(employeeIdList));
        // Employees missing from the status map default to FALSE and so count as departed. For
        // example, [1, 2] with the map {1: true} gives {2}.
        return employeeIdList.stream().filter(map -> !checkEmployeeStatus.getOrDefault(map, Boolean.FALSE)).collect(Collectors.toSet());
    }

    public void terminateAdjust(DynamicObjectCollection dys) {
        EchelonDomainService echelonDomainService = new EchelonDomainService();
        // Each bill's record id uses the same fallback as elsewhere: a zero echelon_id means the
        // "echelon" property is read instead.
        DynamicObject[] echelons = echelonDomainService.getEchelonByIds(dys.stream().map(o -> {
            long echelon_id = o.getLong("echelon_id");
            return echelon_id == 0 ? o.getLong("echelon") : echelon_id;
        }).collect(Collectors.toList()));
        Arrays.stream(echelons).forEach(echelon -> {
            // Only the process flag is cleared. changetype, toready and description keep the
            // values the adjustment set.
            echelon.set("isprocess", "0");
        });
        echelonDomainService.save(echelons);
    }

    /**
     * 使用预先查询的数据校验员工继任者状态
     *
     * @param param 校验参数
     * @return 校验不通过的原因，通过时为 null
     */
    public AddInEchelonErrorEnum checkSuccessorStatusNew(final CheckSuccessorStatusNewParam param) {
        EchelonBillApplicationService echelonBillApplicationService = new EchelonBillApplicationService();
        String opType = param.getOpType();
        DynamicObject billDy = param.getBillDy();
        OperateOption option = param.getOption();
        Set<Long> departIds = param.getDepartIds();
        Map<Long, List<Long>> incMap = param.getIncMap();
        Map<Long, List<DynamicObject>> employeeByTargetMap = param.getEmployeeByTargetMap();
        Map<Long, List<DynamicObject>> unSubmitEmployeeMap = param.getUnSubmitEmployeeMap();
        long targetId = billDy.getLong("target_id");
        long readyId = billDy.getLong("toready_id");
        // A zero toready_id falls back to the "toready" property, as the record id fallback does.
        readyId = readyId == 0 ? billDy.getLong("toready") : readyId;
        long employeeId = billDy.getLong("employee_id");
        long id = billDy.getLong("id");

        //员工离职
        if (!CollectionUtils.isEmpty(departIds) && departIds.contains(employeeId)) {
            return AddInEchelonErrorEnum.DEPART;
        }

        // 定岗定编提名检查是否在岗人员
        //该人才盘点方案下在岗人员
        if (!CollectionUtils.isEmpty(incMap)) {
            List<Long> empIds = incMap.get(targetId);
            if (!CollectionUtils.isEmpty(empIds) && empIds.contains(employeeId)) {
                return AddInEchelonErrorEnum.INCUMBENT;
            }
        }

        // 未标记来源的操作跳过重复提名校验
        if (Objects.nonNull(option) && HRStringUtils.isEmpty(option.getVariableValue("source", null))) {
            return null;
        }

        // Matches by ready only; whether settled or in-process records count depends on what the
        // caller put into employeeByTargetMap.
        List<Long> employeeIdList = getEmployeeByTargetIdAndReadyIdWithMap(employeeByTargetMap, targetId, readyId);
        if (employeeIdList != null && employeeIdList.contains(employeeId)) {
            // 存在重复继任者提名
            return AddInEchelonErrorEnum.IN_ECHELON;
        }

        // Matches the employee in any ready of the target. A match in the same ready has already
        // returned IN_ECHELON above, so this effectively catches other readies.
        List<Long> employeeByTargetId = getEmployeeByTargetIdWithMap(employeeByTargetMap, targetId);
        if (employeeByTargetId != null && employeeByTargetId.contains(employeeId)) {
            // 存在重复继任者提名
            return AddInEchelonErrorEnum.IN_OTHER_ECHELON;
        }

        List<Long> unSubmitEmployee = echelonBillApplicationService.getUnSubmitEmployeeWithMap(unSubmitEmployeeMap, targetId, readyId);
        String billStatus = billDy.getString("billstatus");
        if (unSubmitEmployee != null && unSubmitEmployee.contains(employeeId)) {
            // A bill that is not stored yet and repeats an unsubmitted nomination is rejected,
            // even on submit.
            if (billDy.getLong("id") == 0) {
                // 存在重复继任者提名
                return AddInEchelonErrorEnum.IN_ECHELON;
            }
            if ("submit".equals(opType)) {
                return null;
            }

            // && binds tighter than ||, so the test reads: not save, or neither SAVE nor
            // REJECT_TO_SUBMIT. For example, saving a bill in REJECT_TO_SUBMIT status gives false
            // || false, and the method goes on to the target-wide check instead of returning.
            if (!"save".equals(opType) || !BillStatusEnum.SAVE.getBillStatus().equals(billStatus) && !BillStatusEnum.REJECT_TO_SUBMIT.getBillStatus().equals(billStatus)) {
                // 存在重复继任者提名
                return AddInEchelonErrorEnum.IN_ECHELON;
            }
        }

        List<Long> unSubmitEmployeeOther = echelonBillApplicationService.getUnSubmitEmployeeWithMap(unSubmitEmployeeMap, targetId);
        if (unSubmitEmployeeOther != null && unSubmitEmployeeOther.contains(employeeId)) {
            if (billDy.getLong("id") == 0) {
                // 存在重复继任者提名
                return AddInEchelonErrorEnum.IN_ECHELON;
            }

            // A stored bill being saved in SAVE or REJECT_TO_SUBMIT status passes. Any other
            // operation or status, submit included, gets IN_OTHER_ECHELON.
            if ("save".equals(opType) && (BillStatusEnum.SAVE.getBillStatus().equals(billStatus) || BillStatusEnum.REJECT_TO_SUBMIT.getBillStatus().equals(billStatus))) {
                return null;
            }
            return AddInEchelonErrorEnum.IN_OTHER_ECHELON;
        }
        return null;
    }

    /**
     * 根据人才计划和梯队Id查询候选人
     *
     * @param employeeByTargetMap 按人才计划分组的梯队数据
     * @param targetId            人才计划Id
     * @param readyId             梯队Id
     * @return 候选人List
     */
    private List<Long> getEmployeeByTargetIdAndReadyIdWithMap(Map<Long, List<DynamicObject>> employeeByTargetMap, long targetId, long readyId) {
        // A target missing from the map yields an immutable empty list. Otherwise only records
        // whose ready_id equals readyId contribute their employee id.
        List<DynamicObject> employeeByTargetList = employeeByTargetMap.get(targetId);
        if (!CollectionUtils.isEmpty(employeeByTargetList)) {
            return employeeByTargetList.stream()
                    .filter(obj -> obj.getLong("ready_id") == readyId)
                    .map(o -> o.getLong("employee_id")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private List<Long> getEmployeeByTargetIdWithMap(Map<Long, List<DynamicObject>> employeeByTargetMap, long targetId) {
        List<DynamicObject> employeeByTargetList = employeeByTargetMap.get(targetId);
        if (!CollectionUtils.isEmpty(employeeByTargetList)) {
            // Same as the ready-level lookup without the ready filter, so every ready of the
            // target counts.
            return employeeByTargetList.stream().map(o -> o.getLong("employee_id")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * 已存在单据
     *
     * @param opType              操作类型
     * @param billDy              单据
     * @param employeeByTargetMap 按人才计划分组的梯队数据
     * @param unSubmitEmployeeMap 按人才计划分组的未提交单据
     * @return 是否已存在单据
     */
    public boolean isCheckExistBills(String opType, DynamicObject billDy, Map<Long, List<DynamicObject>> employeeByTargetMap, Map<Long, List<DynamicObject>> unSubmitEmployeeMap) {
        // Only bills that are not stored yet are checked; a stored bill always returns false.
        // Operation types other than save and submit also return false.
        if (billDy.getLong("id") != 0) {
            return false;
        }
        long targetId = billDy.getLong("target_id");
        long employeeId = billDy.getLong("employee_id");
        String type = billDy.getString("type");

        if ("save".equals(opType)) {
            // On save, the employee counts as already billed when an unsubmitted bill of the same
            // target and bill type holds them.
            List<Long> saveEmployeeIdList = getUnSubmitEmployeeWithMap(unSubmitEmployeeMap, targetId, type);
            if (saveEmployeeIdList != null && saveEmployeeIdList.contains(employeeId)) {
                return true;
            }
        }

        if ("submit".equals(opType)) {
            // On submit, the employee counts as already billed when a record of the target is in
            // process with the change type that matches the bill type.
            List<Long> employeeIdList = getEmployeeByTargetIdWithMapAndType(employeeByTargetMap, targetId, type);
            if (employeeIdList != null && employeeIdList.contains(employeeId)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 查询人才计划下指定类型的未提交单据中的员工
     *
     * @param unSubmitEmployeeMap 按人才计划分组的未提交单据
     * @param targetId            人才计划Id
     * @param type                单据类型
     * @return 员工ID集合
     */
    private List<Long> getUnSubmitEmployeeWithMap(Map<Long, List<DynamicObject>> unSubmitEmployeeMap, long targetId, String type) {
        List<DynamicObject> employeeByTargetList = unSubmitEmployeeMap.get(targetId);
        if (!CollectionUtils.isEmpty(employeeByTargetList)) {
            // Keeps only unsubmitted bills whose type equals the given bill type, so a pending
            // removal does not block a new adjustment for the same employee.
            return employeeByTargetList.stream().filter(obj -> obj.getString("type").equals(type)).map(o -> o.getLong("employee_id")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private List<Long> getEmployeeByTargetIdWithMapAndType(Map<Long, List<DynamicObject>> employeeByTargetMap, long targetId, String type) {
        // Maps the bill type to a change type: ADJUST becomes EDIT_READY, and every other type
        // becomes REMOVE_SUCCESSOR.
        if (type.equals(BillTypeEnum.ADJUST.getNumber())) {
            type = ChangeTypeEnum.EDIT_READY.getNumber();
        } else {
            type = ChangeTypeEnum.REMOVE_SUCCESSOR.getNumber();
        }
        List<DynamicObject> employeeByTargetList = employeeByTargetMap.get(targetId);
        if (!CollectionUtils.isEmpty(employeeByTargetList)) {
            String finalType = type;
            // Only records whose isprocess reads as true and whose changetype equals the mapped
            // type give their employee.
            return employeeByTargetList.stream().filter(obj -> obj.getBoolean("isprocess") && obj.getString("changetype").equals(finalType)).map(o -> o.getLong("employee_id")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * 判断当前梯队下继任者数量是否超过上限
     *
     * @param targetId 人才盘点方案
     * @param readyId  梯队Id
     * @return 是否超过上限
     */
    public boolean isEchelonLimits(Map<Long, List<DynamicObject>> employeeByTargetMap, Map<Long, List<DynamicObject>> unSubmitEmployeeMap, Map<String,Long> targetAndReadyMap,long targetId, long readyId) {
        EchelonBillApplicationService echelonBillApplicationService = new EchelonBillApplicationService();
        // employeeByTargetMap and unSubmitEmployeeMap supply the pool and unsubmitted bills per
        // target. targetAndReadyMap gives an extra count per "target_ready" key, such as "7_3" for
        // target 7 and ready 3.
        List<Long> employeeIdList = getEmployeeByTargetIdAndReadyIdWithMap(employeeByTargetMap,targetId, readyId);
        List<Long> unSubmitEmployee = echelonBillApplicationService.getUnSubmitEmployeeWithMap(unSubmitEmployeeMap,targetId, readyId);
        Set<Long> existEmployees = new HashSet<>(16);
        // As in getEchelonLimits, the set counts an employee who is in both the pool and an
        // unsubmitted bill only once.
        existEmployees.addAll(employeeIdList);
        existEmployees.addAll(unSubmitEmployee);
        //获取当前梯队现有继任人数量
        int total = existEmployees.size();
        String talentAndTarget = targetId + "_" + readyId;
        if (!CollectionUtils.isEmpty(targetAndReadyMap)) {
            // When targetAndReadyMap is not empty it must hold an entry for this key, because the
            // value is unboxed directly with no default.
            int mapAmount = targetAndReadyMap.get(talentAndTarget).intValue();
            total += mapAmount;
        }
        // True only above 100. For example, 98 existing plus 3 from the map gives 101 and true,
        // while exactly 100 gives false.
        return total > 100;
    }


}
