/*
 * Manages succession candidate records and the nomination bills that move them between statuses.
 * Reads and writes go through a new CandidateDomainService built on each call. Nominations are
 * submitted in one transaction and then linked onto the candidates. Candidacies of employees who
 * leave or transfer are set to IGNORED, and the referrer gets a message. Candidate status follows
 * bill status, and current holders of target key positions are resolved either from their linked
 * single positions or from their active job entries, optionally narrowed by admin org.
 */
package kd.tdc.sucp.business.application.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonBillApplicationService;
import kd.tdc.sucp.business.domain.successor.service.CandidateDomainService;
import kd.tdc.sucp.common.enums.BillTypeEnum;
import kd.tdc.sucp.common.enums.NominateStatusEnum;
import kd.tdc.tdcs.bussiness.application.external.MessageService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

/**
 * Holds no instance state apart from the logger, because every method creates its own domain, bill
 * or message service, so one instance can be shared between callers.
 */
public class CandidateApplicationService {

    private static final Log LOG = LogFactory.getLog(CandidateApplicationService.class);

    public DynamicObject generateEmptyDynamicObject() {
        CandidateDomainService candidateDomainService = new CandidateDomainService();
        return candidateDomainService.generateEmptyDynamicObject();
    }

    public void save(DynamicObject[] candidates){
        CandidateDomainService candidateDomainService = new CandidateDomainService();
        candidateDomainService.save(candidates);
    }

    public void update(DynamicObject[] candidates){
        CandidateDomainService candidateDomainService = new CandidateDomainService();
        candidateDomainService.update(candidates);
    }

    /**
     * Runs a filtered query that loads only the listed properties; getNoBeNominateStatus reuses
     * it.
     */
    public DynamicObject[] qfilterQuerys(String selectProperties, QFilter[] filters){
        CandidateDomainService candidateDomainService = new CandidateDomainService();
        return candidateDomainService.qfilterQuerys(selectProperties, filters);
    }

    public DynamicObject[] queryOriginalBeNominateByIds(String selectProperties, List<Long> pkIds){
        CandidateDomainService candidateDomainService = new CandidateDomainService();
        return candidateDomainService.queryOriginalBeNominateByIds(selectProperties, pkIds);
    }

    /**
     * The map must hold "geneBillDyArr" as a DynamicObjectCollection of bills to submit and
     * "objectList" as maps that each carry "id", "bill" and "billno" for one candidate.
     */
    public void submitNominate(Map<String, Object> map,DynamicObject[] candidateIds) {

        directSubmit(map, candidateIds);
    }

    private void directSubmit(Map<String, Object> map,DynamicObject[] candidateIds) {
        EchelonApplicationService echelonApplicationService = new EchelonApplicationService();
        // If either key is absent the cast yields null, and the resulting failure inside the try
        // rolls the transaction back and surfaces as a KDBizException.
        DynamicObjectCollection geneBillDyArr = (DynamicObjectCollection) map.get("geneBillDyArr");
        List<Map<String, Object>> objectList = (List<Map<String, Object>>) map.get("objectList");
        // Bill submission and the candidate update share this handle, so a failure in either marks
        // both for rollback.
        TXHandle txhandle = TX.required();
        try {
            // 提交提名单
            OperationResult result = echelonApplicationService.submitAll(geneBillDyArr.toArray(new DynamicObject[0]));

            // An unsuccessful result is thrown with its messages: candidates stay unchanged and the
            // handle rolls back. A null result (no bills) has nothing that failed.
            if (result != null && !result.isSuccess()) {
                throw new KDBizException(result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining(System.lineSeparator())));
            } else {

                if (HRArrayUtils.isNotEmpty(candidateIds)) {
                    // Keys are the raw "id" values and the first map wins on duplicates; the
                    // lookup in updateCandidateBill uses a boxed Long, so ids held as another type
                    // never match.
                    Map<Object, Map<String, Object>> objectMap = objectList.stream().collect(Collectors.toMap(obj -> obj.get("id"), obj -> obj,(v1, v2) -> v1));
                    // 更新候选人提名单
                    updateCandidateBill(candidateIds, objectMap);
                }
            }
        } catch (Exception e) {
            // Only the message reaches the caller; the full stack trace is kept in this log entry.
            LOG.error("CandidateApplicationService##saveNominate  exeception", e);
            txhandle.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            // Runs on both success and failure, so the handle is always released.
            txhandle.close();
        }
    }

    /**
     * Candidates with no matching entry are left as they are but are still passed to update
     * together with the changed ones.
     */
    private void updateCandidateBill(DynamicObject[] candidateIds, Map<Object, Map<String, Object>> objectMap) {
        CandidateDomainService candidateDomainService = new CandidateDomainService();
        long userId = RequestContext.get().getCurrUserId();
        // One timestamp is taken before the loop, so every candidate changed in this call gets the
        // same modify time.
        Date date = new Date();
        Arrays.stream(candidateIds).forEach(dy -> {
            long canId = dy.getLong("id");
            Map<String, Object> bill = objectMap.get(canId);
            if (Objects.nonNull(bill)) {
                dy.set("bill", bill.get("bill"));
                dy.set("billno", bill.get("billno"));
                dy.set("nominatestatus", NominateStatusEnum.NOMINATING.getStatus());
                dy.set("modifier", userId);
                dy.set("modifytime", date);
            }
        });
        candidateDomainService.update(candidateIds);
    }

    /**
     * Employees with no non-IGNORED record are absent from the result instead of mapping to an
     * empty list; one employee can map to several records, for example one per target.
     */
    public Map<Long, List<DynamicObject>> existCandidate(Set<Long> employeeIds) {
        CandidateDomainService candidateDomainService = new CandidateDomainService();
        QFilter idFilter = new QFilter("employee", "in", employeeIds);
        QFilter statusFilter = new QFilter("nominatestatus", "!=", NominateStatusEnum.IGNORED.getStatus());//忽略
        QFilter[] filters = {idFilter, statusFilter};
        DynamicObject[] candidateArr = candidateDomainService.qfilterQuerys("id,employee,target,ready,nominatestatus", filters);
        return Arrays.stream(candidateArr).collect(Collectors.groupingBy(dynamic -> {
            return dynamic.getLong("employee.id");
        }));
    }

    public DynamicObject queryPkId(Object primaryKeyValue) {
        CandidateDomainService candidateDomainService = new CandidateDomainService();
        return candidateDomainService.queryPkId(primaryKeyValue);
    }

    /**
     * Only candidacies in BE_NOMINATE or NOMINATING are touched, so records already NOMINATED or
     * IGNORED stay unchanged.
     */
    public void dealEmpDepart4Candidate(long employeeId){
        CandidateDomainService candidateDomainService = new CandidateDomainService();
        QFilter employeeQFilter = new QFilter("employee","=",employeeId);
        QFilter statusFilter = new QFilter("nominatestatus","in", Lists.newArrayList(NominateStatusEnum.BE_NOMINATE.getStatus(),NominateStatusEnum.NOMINATING.getStatus()));
        QFilter[] filters = {employeeQFilter, statusFilter};
        DynamicObject[] dynamicObjects = candidateDomainService.qfilterQuerys("id,employee,target,ready,nominatestatus,referrer", filters);
        // With no open candidacy the method returns before any update or message.
        if(HRArrayUtils.isEmpty(dynamicObjects)){
            return;
        }
        // The status is saved before the messages go out; the messages use the referrer loaded by
        // the query above.
        updateIgnoreStatus(dynamicObjects);
        sendIgnoreMsg(dynamicObjects);
    }

    /**
     * Changes the passed objects in place, so callers that go on to use them see IGNORED.
     */
    private void updateIgnoreStatus(DynamicObject[] dynamicObjects){
        CandidateDomainService candidateDomainService = new CandidateDomainService();
        Arrays.stream(dynamicObjects).forEach(dy->{
            dy.set("nominatestatus", NominateStatusEnum.IGNORED.getStatus());
        });
        candidateDomainService.update(dynamicObjects);
    }

    /**
     * Narrower than the departure case: only open candidacies whose target is in realTargetIdList
     * are ignored; the list must be non-null because it is logged with toString.
     */
    public void dealTransfer4Candidate(long employeeId,List<Long> realTargetIdList){
        CandidateDomainService candidateDomainService = new CandidateDomainService();
        LOG.info("dealTransfer4Candidate->realTargetIdList:{}",realTargetIdList.toString());
        QFilter employeeQFilter = new QFilter("employee","=",employeeId);
        QFilter statusFilter = new QFilter("nominatestatus","in", Lists.newArrayList(NominateStatusEnum.BE_NOMINATE.getStatus(),NominateStatusEnum.NOMINATING.getStatus()));
        QFilter targetFilter = new QFilter("target","in",realTargetIdList);
        QFilter[] filters = {employeeQFilter, statusFilter ,targetFilter};
        DynamicObject[] dynamicObjects = candidateDomainService.qfilterQuerys("id,employee,target,ready,nominatestatus,referrer", filters);
        // Unlike the departure path, an empty result is only logged, and execution continues into
        // the update and messaging calls with that array.
        if(HRArrayUtils.isEmpty(dynamicObjects)){
            LOG.info("dealTransfer4Candidate no candidates");
        }
        updateIgnoreStatus(dynamicObjects);
        sendIgnoreMsg(dynamicObjects);
    }

    public void addNominateBill(DynamicObjectCollection billDynamicObjectCollection, DynamicObject dynamicObject, DynamicObject adminOrg, String[] billNos) {

        // Passes null opinion and result; they are used only when dynamicObject has a non-zero id.
        addNominateBillWithReason(new NominateBillWithReasonParam(billDynamicObjectCollection, dynamicObject, null, null, adminOrg, billNos));
    }

    /**
     * Builds one unsaved NOMINATE bill and appends it to the caller's collection; nothing is
     * written here.
     */
    public void addNominateBillWithReason(NominateBillWithReasonParam param) {
        DynamicObjectCollection bills = param.getBills();
        DynamicObject dynamicObject = param.getDynamicObject();
        String opinion = param.getOpinion();
        String result = param.getResult();
        DynamicObject adminOrg = param.getAdminOrg();
        String[] billNos = param.getBillNos();
        EchelonBillApplicationService echelonBillApplicationService = new EchelonBillApplicationService();
        // A non-zero id means dynamicObject is a stored candidate; zero means a row that reaches
        // its candidate through a "candidate" reference.
        long id = dynamicObject.getLong("id");

        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject targetDyn = dynamicObject.getDynamicObject("target");
        // The same ready id goes into both toready and fromready, so a nomination bill never
        // records a move between readiness levels.
        long toReadyId = dynamicObject.getLong("ready.id");
        String readyName = dynamicObject.getString("ready.name");
        DynamicObject billDy = echelonBillApplicationService.generateEmptyDynamicObject();
        String desc = echelonBillApplicationService.geneDescByType(BillTypeEnum.NOMINATE.getNumber(), "", readyName);
        billDy.set("target", targetDyn);
        // 按尚未保存的提名单数量取对应的单据编号
        int size = (int) bills.stream().filter(o -> o.getLong("id") == 0).count();
        billDy.set("billno", billNos[size]);
        billDy.set("org", adminOrg);
        billDy.set("toready_id", toReadyId);
        billDy.set("fromready_id", toReadyId);
        billDy.set("type", BillTypeEnum.NOMINATE.getNumber());
        billDy.set("desc", desc);
        billDy.set("creator_id", currUserId);
        billDy.set("createtime", new Date());
        billDy.set("modifier_id", currUserId);
        billDy.set("modifytime", new Date());
        // Both statuses start at "A", the value updateCandidateStatus also accepts when moving a
        // BE_NOMINATE candidate to NOMINATING.
        billDy.set("billstatus", "A");
        billDy.set("auditstatus", "A");
        // Each bill gets a new generated echelon id, even when several bills share a target.
        billDy.set("echelon_id", IDService.get().genLongId());

        // Employee, name and candidate id come from the record itself here, and opinion and result
        // come from the parameter object.
        if (id != 0) {
            billDy.set("employee_id", dynamicObject.getLong("employee.id"));
            String name = dynamicObject.getString("employee.name");
            billDy.set("name", echelonBillApplicationService.geneNameByType(BillTypeEnum.NOMINATE.getNumber(), name));
            String addDetail = ResManager.loadKDString("{0}被提名至{1}", "CandidateApplicationService_0",
                "tdc-sucp-business", new Object[]{name, readyName});
            billDy.set("nominatedetail", addDetail);
            billDy.set("nominateop", opinion);
            billDy.set("nominateresult", result);
            billDy.set("talentfileorg", dynamicObject.getLong("talentfile.org.id"));
            billDy.set("candidate_id", dynamicObject.getLong("id"));
        } else {
            billDy.set("employee_id", dynamicObject.getLong("candidate.employee.id"));
            String name = dynamicObject.getString("candidate.employee.name");
            billDy.set("name", echelonBillApplicationService.geneNameByType(BillTypeEnum.NOMINATE.getNumber(), name));
            String addDetail = ResManager.loadKDString("{0}被提名至{1}", "CandidateApplicationService_0",
                "tdc-sucp-business", new Object[]{name, readyName});
            billDy.set("nominatedetail", addDetail);
            billDy.set("nominateop", dynamicObject.getString("opinion"));
            billDy.set("nominateresult", dynamicObject.getString("result"));
            billDy.set("talentfileorg", dynamicObject.getLong("talentfile.org.id"));
            billDy.set("candidate_id", dynamicObject.getLong("candidate.id"));
        }
        // Appending raises the unsaved count, so the next call on the same collection picks the
        // next bill number.
        bills.add(billDy);
    }

    /**
     * Sends one "sucp_nominatecandidate" template message per record to its referrer employee,
     * using the candidate id as the business key; records must have "referrer" loaded.
     */
    public void sendNominateMsg(DynamicObject[] dys){
        MessageService messageService = new MessageService();
        for (DynamicObject dataEntity : dys) {
            long id = dataEntity.getLong("id");
            DynamicObject recommendEmp = dataEntity.getDynamicObject("referrer");
            // 如果推荐人为空的话不会发消息
            if (!Objects.isNull(recommendEmp)) {
                long recommendEmpId = recommendEmp.getLong("id");
                messageService.sendTemplateMessageNoBtn(id, recommendEmpId, "sucp_candidate",
                        "sucp_nominatecandidate");
            }
        }

    }

    /**
     * Same as sendNominateMsg but with the "sucp_ignorecandidate" template; it is used after
     * candidacies are set to IGNORED.
     */
    public void sendIgnoreMsg(DynamicObject[] dys){
        MessageService messageService = new MessageService();
        for (DynamicObject dataEntity : dys) {
            long id = dataEntity.getLong("id");
            DynamicObject recommendEmp = dataEntity.getDynamicObject("referrer");
            // 如果推荐人为空的话不会发消息
            if (!Objects.isNull(recommendEmp)) {
                long recommendEmpId = recommendEmp.getLong("id");
                messageService.sendTemplateMessageNoBtn(id, recommendEmpId, "sucp_candidate",
                        "sucp_ignorecandidate");
            }
        }
    }

    /**
     * Returns every employee whose status check is not TRUE, and ids missing from the check result
     * count as departed. For example, input {1,2,3} with result {1:true, 2:false} returns {2,3}.
     */
    public Set<Long> getDeparts(Set<Long> empIds){
        Map<Long, Boolean>  checkEmployeeStatus = IEmployeeService.getInstance().checkEmployeeStatusByEmpIds(new ArrayList<>(empIds));
        return empIds.stream().filter(o -> !checkEmployeeStatus.getOrDefault(o, Boolean.FALSE)).collect(Collectors.toSet());
    }

    /**
     * Filters on the candidate's own "id", so the input is candidate ids; it returns those not in
     * BE_NOMINATE and drops ids that match no record.
     */
    public Set<Long> getNoBeNominateStatus(Set<Long> ids) {
        QFilter empQFilter = new QFilter("id", "in", ids);
        QFilter nominateStatusQFilter = new QFilter("nominatestatus", "!=", NominateStatusEnum.BE_NOMINATE.getStatus());
        DynamicObject[] dynamicObjects = qfilterQuerys("id,employee,org,nominatestatus",new QFilter[]{empQFilter,nominateStatusQFilter});
        return Arrays.stream(dynamicObjects).map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Each found key position ends up with a list of current holder employee ids, possibly empty.
     * A key position that has linked single positions is resolved only through them, and one
     * without is resolved through its active job entries.
     */
    public Map<Long, List<Long>> getIncumbentMap4Target(Set<Long> targetIds) {
        IKeyPositionApplicationService keyPositionApplicationService = IKeyPositionApplicationService.getInstance();
        // 目标岗位对应的现任
        Map<Long, List<Long>> targetMap = new HashMap<>();
        // 根据目标岗位查询现任岗位，并获取对应的现任人员IDs
        DynamicObject[] targets = keyPositionApplicationService.qfilterKeyPosQuery("id,typemul,mulpos,muljob,jobentryentity,jobentryentity.job,jobentryentity.jobstatus,jobentryentity.adminorgjob",
                new QFilter[]{new QFilter("id", "in", targetIds)});
        // 单岗现任编码与关键岗位编码映射
        Map<Long, Long> posIdMap = Maps.newHashMapWithExpectedSize(16);
        // 目标岗位编码与其职位、行政组织映射
        Map<Long, Map<Long,Long>> jobAdminOrgMap = Maps.newHashMapWithExpectedSize(16);
        Arrays.stream(targets).forEach(keyPosDy -> {
            Long id = keyPosDy.getLong("id");
            // Each mulpos row carries the linked position under "fbasedataid".
            List<DynamicObject> mulpos = keyPosDy.getDynamicObjectCollection("mulpos")
                    .stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                    .collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(mulpos)) {
                mulpos.forEach(dy -> {
                    // Keys are single position ids; if two key positions link the same position,
                    // the later one overwrites it, and all its holders go only to that key
                    // position.
                    posIdMap.put(dy.getLong("id"), id);
                });
            } else {
                DynamicObjectCollection jobEntry = keyPosDy.getDynamicObjectCollection("jobentryentity");
                if (!CollectionUtils.isEmpty(jobEntry)) {
                    // The inner map is created even when no entry passes the filter; an empty
                    // inner map simply adds no holders later.
                    Map<Long,Long> jobOrgMap = jobAdminOrgMap.computeIfAbsent(id, k -> new HashMap<>());
                    jobEntry.stream()
                            .filter(entry -> "1".equals(entry.getString("jobstatus")))
                            .forEach(entry -> {
                                long jobId = entry.getLong("job.id");
                                if (jobId != 0) {
                                    // An admin org id of 0 is stored when none is set, and the job
                                    // loader treats it as "any org"; a job listed twice keeps the
                                    // later entry's org.
                                    jobOrgMap.put(jobId, entry.getLong("adminorgjob.id"));
                                }
                            });
                }
            }
            // Every found target gets a list before the loaders run, so they can add to it without
            // null checks; requested ids that match no key position are left out of the result.
            targetMap.put(id, new ArrayList<>());
        });
        // 查询单岗现任
        loadIncumbentMap("position", posIdMap, targetMap);
        // 查询职位的现任
        loadJobIncumbentMap(jobAdminOrgMap, targetMap);
        return targetMap;
    }

    /**
     * Sends one external query with the job ids of all key positions, with no batching, then
     * spreads the relations back per key position.
     */
    private void loadJobIncumbentMap(Map<Long, Map<Long, Long>> jobAdminOrgMap, Map<Long, List<Long>> keyPosMap) {
        if (CollectionUtils.isEmpty(jobAdminOrgMap)) {
            return;
        }
        Set<Long> allJobIds = jobAdminOrgMap.values().stream()
                .flatMap(m -> m.keySet().stream()).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(allJobIds)) {
            return;
        }
        Map<Long, List<DynamicObject>> jobIncumbentRpcInfos = ExternalDataService
                .queryEmpPosPrgRelBySignList("job", new ArrayList<>(allJobIds));
        jobAdminOrgMap.forEach((keyPosId, jobOrgMap) -> {
            // Never null, because getIncumbentMap4Target created a list for every key position in
            // this map.
            List<Long> employeeIds = keyPosMap.get(keyPosId);
            jobOrgMap.forEach((jobId, adminOrgId) -> {
                List<DynamicObject> rels = jobIncumbentRpcInfos.get(jobId);
                if (CollectionUtils.isEmpty(rels)) {
                    return;
                }
                for (DynamicObject rel : rels) {
                    // A set org limits holders to relations in that admin org. For example, job 5
                    // with org 10 keeps a relation in org 10 and skips one in org 11; org 0 or
                    // null keeps all holders of the job.
                    if (adminOrgId != null && adminOrgId != 0L &&
                            !adminOrgId.equals(rel.getLong("adminorg.id"))) {
                        continue;
                    }
                    // Employees are not deduplicated, so someone who holds two matching jobs
                    // appears twice.
                    employeeIds.add(rel.getLong("employee.id"));
                }
            });
        });
    }

    /**
     * Queries holders by position type and adds each relation's employee to the list of the key
     * position that owns that position.
     */
    private void loadIncumbentMap(String posType, Map<Long, Long> posIdMap, Map<Long, List<Long>> keyPosMap) {
        List<Long> posIds = new ArrayList<>(posIdMap.keySet());
        // 汇总所有岗位的现任人员信息
        Map<Long, List<DynamicObject>> allIncumbentRpcInfos = new HashMap<>(16);
        int size = posIds.size();
        LOG.info("loadIncumbentMap#posType:{}#posIds.size:{}", posType, size);
        // Position ids are sent in slices of at most this many per external call.
        final int maxPosQuerySize = 3000;
        if (size <= maxPosQuerySize) {
            // 影响到的目标岗位对应的现任员工
            Map<Long, List<DynamicObject>> incumbentRpcInfos = ExternalDataService.queryEmpPosPrgRelBySignList(posType, posIds);
            allIncumbentRpcInfos.putAll(incumbentRpcInfos);
        } else {
            // With 7000 ids, batch is 3 and the slices are [0,3000), [3000,6000) and [6000,7000).
            int batch = size / maxPosQuerySize + 1;
            for(int i =0; i<batch; i++) {
                int fromIndex = i* maxPosQuerySize;
                int toIndex = Math.min(i* maxPosQuerySize + maxPosQuerySize, size);
                List<Long> subPosIds = posIds.subList(fromIndex, toIndex);
                Map<Long, List<DynamicObject>> incumbentRpcInfos = ExternalDataService.queryEmpPosPrgRelBySignList(posType, subPosIds);
                // The slices do not overlap, so merging with putAll loses no position's relations.
                allIncumbentRpcInfos.putAll(incumbentRpcInfos);
            }
        }
        allIncumbentRpcInfos.forEach((key, value) -> {
            // Relies on the external result being keyed by the requested position ids, so that
            // each key maps back to a key position that has a list.
            Long keyPosId = posIdMap.get(key);
            List<Long> keyPositions = keyPosMap.get(keyPosId);
            for (DynamicObject empPosPrgRel : value) {
                keyPositions.add(empPosPrgRel.getLong("employee.id"));
            }
        });
    }

    /**
     * 根据提名单的单据状态修改候选人对应的状态：待提名、提名中、已提名
     */
    public void updateCandidateStatus(DynamicObject[] bills, String status) {
        // Loads the candidates of the bills' employees that are currently in the given status;
        // candidates whose target and ready match a bill are moved to the next status, saved, and
        // collected for a message when that status is BE_NOMINATE.
        CandidateDomainService candidateDomainService = new CandidateDomainService();
        if (HRArrayUtils.isEmpty(bills)) {
            return;
        }
        // Bills may carry the employee as a flat "employee_id" or as an "employee" reference, so
        // the reference is used when the flat value is 0.
        Map<Long, List<DynamicObject>> billMap = Arrays.stream(bills).collect(Collectors.groupingBy(p -> {
            long employee_id = p.getLong("employee_id");
            return employee_id == 0L ? p.getLong("employee") : employee_id;
        }));
        Set<Long> employeeIds = billMap.keySet();
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        QFilter statusFilter = new QFilter("nominatestatus", "=", status);
        QFilter[] filters = {employeeFilter, statusFilter};
        DynamicObject[] dynamicObjects = candidateDomainService.qfilterQuerys("id,employee,target,ready,nominatestatus,bill,billno,modifier,modifytime,referrer", filters);
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        DynamicObjectCollection updateDys = new DynamicObjectCollection();
        DynamicObjectCollection sendMsgDys = new DynamicObjectCollection();
        Arrays.stream(dynamicObjects).forEach(dy -> {
            long employeeId = dy.getLong("employee.id");
            long targetId = dy.getLong("target.id");
            long readyId = dy.getLong("ready.id");

            String nominatestatus = dy.getString("nominatestatus");
            // Candidates whose employee has no bills in the input are skipped without changes.
            List<DynamicObject> exists = billMap.get(employeeId);
            if (CollectionUtils.isEmpty(exists)) {
                return;
            }
            for (DynamicObject exist : exists) {
                long extargetId = exist.getLong("target_id");
                // Target and ready use the same fallback as the employee key, so flat-id and
                // reference-style bills both match.
                extargetId = extargetId == 0l ? exist.getLong("target") : extargetId;
                long exreadyId = exist.getLong("toready_id");
                exreadyId = exreadyId == 0l ? exist.getLong("toready") : exreadyId;
                if (targetId == extargetId && readyId == exreadyId) {
                    // 待提名状态的候选人需要发送提名消息
                    if (status.equals(NominateStatusEnum.BE_NOMINATE.getStatus())) {
                        sendMsgDys.add(dy);
                    }
                    // nominatestatus was read once before this loop, so each bill is compared with
                    // the candidate's status from the query, not with one set by an earlier bill
                    // in the loop.
                    String billstatus = exist.getString("billstatus");
                    // Transitions: NOMINATING with "C" becomes NOMINATED; NOMINATING with "G" or
                    // "A" returns to BE_NOMINATE; BE_NOMINATE with "B" or "A" becomes NOMINATING
                    // and links the bill; NOMINATING with "F" or "E" returns to BE_NOMINATE and
                    // clears the link.
                    if (billstatus.equals("C") && nominatestatus.equals(NominateStatusEnum.NOMINATING.getStatus())) {
                        dy.set("nominatestatus", NominateStatusEnum.NOMINATED.getStatus());
                    } else if ((billstatus.equals("G") || billstatus.equals("A")) && nominatestatus.equals(NominateStatusEnum.NOMINATING.getStatus())) {
                        dy.set("nominatestatus", NominateStatusEnum.BE_NOMINATE.getStatus());
                    } else if ((billstatus.equals("B") || billstatus.equals("A")) && nominatestatus.equals(NominateStatusEnum.BE_NOMINATE.getStatus())) {
                        dy.set("nominatestatus", NominateStatusEnum.NOMINATING.getStatus());
                        dy.set("bill", exist.getLong("id"));
                        dy.set("billno", exist.getString("billno"));
                    } else if ((billstatus.equals("F") || billstatus.equals("E")) && nominatestatus.equals(NominateStatusEnum.NOMINATING.getStatus())) {
                        dy.set("nominatestatus", NominateStatusEnum.BE_NOMINATE.getStatus());
                        dy.set("bill", null);
                        dy.set("billno", null);
                    }
                    // Modifier and time are stamped and the candidate is queued for saving even
                    // when no transition applied.
                    dy.set("modifier", RequestContext.get().getCurrUserId());
                    dy.set("modifytime", new Date());
                    updateDys.add(dy);
                }
            }
        });
        // Messages are sent before the status changes are saved.
        if (!CollectionUtils.isEmpty(sendMsgDys)) {
            sendNominateMsg(sendMsgDys.toArray(new DynamicObject[0]));
        }
        if (!CollectionUtils.isEmpty(updateDys)) {
            candidateDomainService.update(updateDys.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Reads only the first bill's id; every candidate linked to that bill loses its bill and
     * billno and returns to BE_NOMINATE, and any other bills in the array are ignored.
     */
    public void updateCandidateBIllEmpty(DynamicObject[] bills){
        CandidateDomainService candidateDomainService = new CandidateDomainService();
        if (HRArrayUtils.isEmpty(bills)) {
            return;
        }
        DynamicObject bill = bills[0];
        QFilter billQFilter = new QFilter("bill", "=", bill.getLong("id"));
        QFilter[] filters = {billQFilter};
        DynamicObject[] dynamicObjects = candidateDomainService.qfilterQuerys("id,employee,target,ready,nominatestatus,referrer,bill,billno", filters);
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        Arrays.stream(dynamicObjects).forEach(dy -> {
            dy.set("bill", null);
            dy.set("billno", null);
            dy.set("nominatestatus", NominateStatusEnum.BE_NOMINATE.getStatus());
        });
        candidateDomainService.update(dynamicObjects);
    }


}
