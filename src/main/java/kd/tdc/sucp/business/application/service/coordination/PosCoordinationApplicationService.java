/*
 * Keeps key-position succession records in step with organisation events: disabling a position or
 * job marks the matching current-version key positions as exceptional, and enabling one clears
 * that mark. Each change saves a flagged copy as a new time version instead of editing the loaded
 * record. The public entry points build a mutable filter list that generalPosDisable or
 * generalPosEnable extends, loads through IKeyPositionApplicationService and rewrites. Departures
 * and transfers are passed to the echelon, candidate and successor services. For a transfer, the
 * key positions that match the employee's current non-standard position, or job, are worked out
 * first and decide which records those services change.
 */
package kd.tdc.sucp.business.application.service.coordination;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.history.util.HisModelCopyUtil;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.application.service.CandidateApplicationService;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.sucp.business.application.service.SuccessorApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;
import kd.tdc.sucp.common.enums.PositionTypeEnum;
import kd.tdc.tdcs.bussiness.infrastructure.client.history.service.IHistoryModelService;
import kd.tdc.tdcs.common.constants.coordination.CoordTaskStatusEnum;

/**
 * <h1> 用于处理岗位、职位启停及人员离职、调动的应用层</h1>
 */
public class PosCoordinationApplicationService {

    private static final Log LOGGER=LogFactory.getLog(PosCoordinationApplicationService.class);

    /**
     * 岗位计划下线
     */
    public void positionDisable(long positionId) {
        LOGGER.info("PosCoordinationApplicationService.positionDisable#positionId:{}",positionId);
        //按岗位过滤
        QFilter posIdFilter = new QFilter("mulpos.fbasedataid","=",positionId);

        // Lists.newArrayList gives a growable list; generalPosDisable appends two more filters to
        // it, which a fixed-size list such as Arrays.asList would reject.
        List<QFilter> filters = Lists.newArrayList(posIdFilter);

        generalPosDisable(filters,PositionTypeEnum.POSITION);
    }

    /**
     * 职位计划下线
     */
    public void jobDisable(long jobId) {
        LOGGER.info("PosCoordinationApplicationService.jobDisable#jobId:{}",jobId);
        //按职位过滤
        QFilter jobIdFilter = new QFilter("muljob.fbasedataid","=",jobId);

        List<QFilter> filters = Lists.newArrayList(jobIdFilter);

        generalPosDisable(filters,PositionTypeEnum.JOB);
    }

    /**
     * Clears the exceptional flag for key positions that include this position; with keyPositionApplicationService,
     * group key positions are also checked before they are cleared.
     */
    public void positionEnable(long positionId) {
        LOGGER.info("PosCoordinationApplicationService.positionEnable#positionId:{}",positionId);
        //按岗位过滤
        QFilter posIdFilter = new QFilter("mulpos.fbasedataid","=",positionId);

        List<QFilter> filters = Lists.newArrayList(posIdFilter);

        generalPosEnable(filters,PositionTypeEnum.POSITION);
    }

    /**
     * With JOB, generalPosEnable skips the group check, so every flagged current key position that
     * includes the job is cleared.
     */
    public void jobEnable(long jobId) {
        LOGGER.info("PosCoordinationApplicationService.jobEnable#jobId:{}",jobId);
        //按职位过滤
        QFilter jobIdFilter = new QFilter("muljob.fbasedataid","=",jobId);

        List<QFilter> filters = Lists.newArrayList(jobIdFilter);

        generalPosEnable(filters,PositionTypeEnum.JOB);
    }

    /**
     * 通用标记异常
     * @param filters 关键岗位过滤条件
     */
    public void generalPosDisable(List<QFilter> filters, PositionTypeEnum positionTypeEnum){
        IKeyPositionApplicationService keyPositionApplicationService = IKeyPositionApplicationService.getInstance();


        // The filters are appended to the caller's list, so that list must be mutable and is
        // changed for the caller; reusing it for a second call would stack duplicate filters.
        QFilter curVerFilter = new QFilter("iscurrentversion","=", Boolean.TRUE);
        filters.add(curVerFilter);

        // Only records not yet flagged ("0") are selected, so disabling the same position twice
        // finds nothing the second time and saves no new version.
        QFilter expFilter = new QFilter("isexceptional","=","0");
        filters.add(expFilter);

        //根据过滤规则获取相关关键岗位

        DynamicObject[] sucPositions = keyPositionApplicationService.loadDynamicObjectArray(filters.toArray(new QFilter[0]));
        // No matching key position means nothing is saved.
        if(sucPositions==null || sucPositions.length==0){

            return;
        }

        List<DynamicObject> positionList = new ArrayList<>(Arrays.asList(sucPositions));
        if (CollectionUtils.isEmpty(positionList)) {
            return;
        }
        //调用历史库复制工具类，复制为新对象
        List<DynamicObject> cloneSucPosObjs = Lists.newArrayListWithExpectedSize(positionList.size());
        for (DynamicObject sucPosition : positionList) {
            // The loaded record is left unchanged; only the copy gets the new flag value and is
            // passed on to be saved.
            DynamicObject clone = new HisModelCopyUtil().copyTempVersionData(sucPosition);
            clone.set("isexceptional","1");
            cloneSucPosObjs.add(clone);
        }

        // All copies are saved in one saveTimeVersion call rather than one call per record.
        IHistoryModelService.getInstance().saveTimeVersion(cloneSucPosObjs.toArray(new DynamicObject[0]));

        LOGGER.info("PosCoordinationApplicationService.generalPosDisable sendPosAndPlanMsg successfully！");


    }

    /**
     * 通用解除异常
     * @param filters 关键岗位过滤条件
     */
    public void generalPosEnable(List<QFilter> filters, PositionTypeEnum positionTypeEnum){
        IKeyPositionApplicationService keyPositionApplicationService = IKeyPositionApplicationService.getInstance();

        QFilter curVerFilter = new QFilter("iscurrentversion","=", Boolean.TRUE);
        filters.add(curVerFilter);

        // Only records currently flagged ("1") are selected, the reverse of the disable path.
        QFilter expFilter = new QFilter("isexceptional","=","1");
        filters.add(expFilter);

        //根据过滤规则获取相关关键岗位

        DynamicObject[] sucPositions = keyPositionApplicationService.loadDynamicObjectArray(filters.toArray(new QFilter[0]));
        if(sucPositions==null || sucPositions.length==0){

            return;
        }

        List<DynamicObject> positionList = new ArrayList<>(Arrays.asList(sucPositions));

        // Only for a position, group key positions that still contain another position not in the
        // enabled set are dropped, so they keep their exceptional flag.
        if(positionTypeEnum == PositionTypeEnum.POSITION){
            getGroupExceptionPos(positionList);
        }

        // Group filtering can empty the list, in which case nothing is saved.
        if (CollectionUtils.isEmpty(positionList)) {
            return;
        }

        //调用历史库复制工具类，复制为新对象
        List<DynamicObject> cloneSucPosObjs = Lists.newArrayListWithExpectedSize(positionList.size());
        for (DynamicObject sucPosition : positionList) {
            DynamicObject clone = new HisModelCopyUtil().copyTempVersionData(sucPosition);
            clone.set("isexceptional","0");
            cloneSucPosObjs.add(clone);
        }
        IHistoryModelService.getInstance().saveTimeVersion(cloneSucPosObjs.toArray(new DynamicObject[0]));

        LOGGER.info("PosCoordinationApplicationService.generalPosEnable modifyPlanExceptional successfully！");
    }

    /**
     * 移除组合关键岗位中仍含未启用岗位的记录
     */
    private void getGroupExceptionPos(List<DynamicObject> positionList) {
        Set<Long> allPos = new HashSet<>(16);
        // First pass collects every position id referenced by any group key position, so a single
        // external query can cover all of them.
        for (int i = positionList.size() - 1; i >= 0; i--) {
            DynamicObject dy = positionList.get(i);
            if (dy.getBoolean("isgroup")){
                Set<Long> posExistIds = dy.getDynamicObjectCollection("mulpos").stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toSet());
                allPos.addAll(posExistIds);
            }
        }
        LOGGER.info("PosCoordinationApplicationService.generalPosEnable#sucPositions:{}",positionList.size());

        if (!CollectionUtils.isEmpty(allPos)){
            // The ids returned by this query form the set each group's positions are checked
            // against below.
            DynamicObject[] dys = ExternalDataService.queryEnablePositionInfo(new ArrayList<>(allPos), "1");
            // If the query returns nothing, no record is removed and every group key position is
            // cleared along with the others.
            if (HRArrayUtils.isNotEmpty(dys)) {
                Set<Long> allposExistIds = Arrays.stream(dys).map(o -> o.getLong("id")).collect(Collectors.toSet());

                // Walking from the end lets remove(i) drop an entry without shifting the indexes
                // still to be visited; for [A, B, C], removing index 1 leaves A at index 0.
                for (int i = positionList.size() - 1; i >= 0; i--) {
                    DynamicObject dy = positionList.get(i);
                    if (dy.getBoolean("isgroup")){
                        Set<Long> posExistIds = dy.getDynamicObjectCollection("mulpos").stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toSet());
                        // A group with no positions listed is kept and will be cleared.
                        if (CollectionUtils.isEmpty(posExistIds)){
                            continue;
                        }
                        // Example: a group with positions {10, 20} and a returned set {10} is
                        // removed, because 20 is missing from the returned set.
                        if (!allposExistIds.containsAll(posExistIds)){
                            positionList.remove(i);
                        }
                    }
                }
            }
        }
        LOGGER.info("PosCoordinationApplicationService.generalPosEnable#sucPositions:{}",positionList.size());
    }

    private void buildResultMap(Map<String, Object> coordinationMap,
                                CoordTaskStatusEnum taskStatus,
                                LocaleString taskInfo) {
        coordinationMap.put("taskStatus", taskStatus.getStatus());
        coordinationMap.put("taskInfo", taskInfo);
    }

    /**
     * Departure is passed to the echelon, candidate and successor services, in that order, with
     * the same employee id; their results are not checked here.
     */
    public void dealDepart(long employee){
        CandidateApplicationService candidateApplicationService = new CandidateApplicationService();

        EchelonApplicationService echelonApplicationService = new EchelonApplicationService();

        SuccessorApplicationService successorApplicationService = new SuccessorApplicationService();

        LOGGER.info("PosCoordinationApplicationService->deal depart employee:{},",employee);



        echelonApplicationService.dealEmpDepart(employee);

        candidateApplicationService.dealEmpDepart4Candidate(employee);

        successorApplicationService.dealEmpDepart(employee);

    }

    public void dealTransfer(Long employeeId){
        LOGGER.info("PosCoordinationApplicationService->deal dealTransfer employee:{}",employeeId);

        this.dealEmpTransfer(employeeId);
    }

    private void dealEmpTransfer(Long employeeId){
        IKeyPositionApplicationService keyPositionApplicationService = IKeyPositionApplicationService.getInstance();
        CandidateApplicationService candidateApplicationService = new CandidateApplicationService();
        EchelonApplicationService echelonApplicationService = new EchelonApplicationService();
        SuccessorApplicationService successorApplicationService = new SuccessorApplicationService();


        // 调动人员在梯队计划中的关键岗位集合
        Set<Long> dealPosIds = echelonApplicationService.getPosEchKeyPos(employeeId);

        LOGGER.info("dealEmpDepart->dealPosIds:{}",dealPosIds.toString());

        // 查询人员的任职经历
        Map<Long, DynamicObject> primaryEmpPosOrgRelMap = ExternalDataService.queryEmpPosPrgRelByEmpIds("employee,position,job,company,adminorg", Lists.newArrayList(employeeId));

        // Without a position relation for the employee, nothing is changed, including the echelon
        // plans.
        DynamicObject empPosOrgRel = primaryEmpPosOrgRelMap.get(employeeId);

        if(empPosOrgRel==null){
            return;

        }
        // getKepPosId returns null when no key position matches; candidate and successor handling
        // then run only for a non-empty result.
        List<Long> realTargetIds = getKepPosId(empPosOrgRel);

        if(!CollectionUtils.isEmpty(realTargetIds)){
            // 处理后备人员关联的关键岗位
            candidateApplicationService.dealTransfer4Candidate(employeeId,realTargetIds);
            // 处理关键岗位继任者
            successorApplicationService.dealTransfer4Successor(employeeId,realTargetIds);
        }

        // 查询人员所在梯队计划的关键岗位
        QFilter empQFilter = new QFilter("employee","=",employeeId);
        QFilter[] qFilters = new QFilter[]{empQFilter};
        // Loads the key-position target of each echelon record that belongs to the employee; with
        // none, the echelon steps are skipped.
        DynamicObject[] echelonArr = echelonApplicationService.qfilterQuery("sucptarget",qFilters);

        if(echelonArr==null || echelonArr.length==0){
            return;
        }

        List<Long> targetIdList = Arrays.stream(echelonArr).map(dy->dy.getLong("sucptarget_id")).collect(Collectors.toList());

        DynamicObject[] filterTargetDyArr = null;

        // 在梯队计划的关键岗位中筛选出与人员当前岗位或职位对应的关键岗位

        DynamicObject pos = empPosOrgRel.getDynamicObject("position");
        DynamicObject job = empPosOrgRel.getDynamicObject("job");

        // 非标准岗位按岗位筛选关键岗位
        if (pos!=null && !pos.getBoolean("isstandardpos")){
            long positionId = (Long) empPosOrgRel.get("position_id");

            QFilter versionQFilter = new QFilter("iscurrentversion","=","1");
            QFilter mulPosFilter = new QFilter("mulpos.fbasedataid","in",Collections.singleton(positionId));
            // Unlike getKepPosId, this also limits the match to key positions already present in
            // the employee's echelon plans.
            QFilter targetFilter = new QFilter("id","in",targetIdList);

            filterTargetDyArr = keyPositionApplicationService.qfilterKeyPosQuery("id",new QFilter[]{versionQFilter,mulPosFilter,targetFilter});

        }

        // The job is used only when the employee has no position at all.
        if(pos==null && job!=null){

            long jobId = (Long) empPosOrgRel.get("job_id");

            QFilter versionQFilter = new QFilter("iscurrentversion","=","1");
            QFilter mulJobFilter = new QFilter("muljob.fbasedataid","in",Collections.singleton(jobId));
            QFilter targetFilter = new QFilter("id","in",targetIdList);

            filterTargetDyArr = keyPositionApplicationService.qfilterKeyPosQuery("id",new QFilter[]{versionQFilter,mulJobFilter,targetFilter});

        }

        if(filterTargetDyArr==null || filterTargetDyArr.length==0){
            return;
        }

        List<Long> realTargetIdList = Arrays.stream(filterTargetDyArr).map(tar->tar.getLong("id")).collect(Collectors.toList());

        // 处理人员梯队计划
        echelonApplicationService.dealTransfer4Echelon(employeeId,realTargetIdList);

        echelonApplicationService.handleEchelonBill(employeeId);

        // The key positions from before the transfer are used here, so counts are recalculated for
        // the positions the employee may have left.
        echelonApplicationService.updateSuccountWithKepPos(dealPosIds);

    }

    /**
     * Picks key positions with the same position-or-job rule as dealEmpTransfer, but without the
     * echelon-plan limit; the result is null, not an empty list, when nothing matches or the
     * position is standard.
     */
    private List<Long> getKepPosId(DynamicObject empPosOrgRel){

        IKeyPositionApplicationService keyPositionApplicationService = IKeyPositionApplicationService.getInstance();

        DynamicObject pos = empPosOrgRel.getDynamicObject("position");
        DynamicObject job = empPosOrgRel.getDynamicObject("job");

        DynamicObject[] filterTargetDyArr = null;


        if (pos!=null && !pos.getBoolean("isstandardpos")) {
            long positionId = (Long) empPosOrgRel.get("position_id");

            QFilter versionQFilter = new QFilter("iscurrentversion","=","1");
            QFilter mulPosFilter = new QFilter("mulpos.fbasedataid","in",Collections.singleton(positionId));

            filterTargetDyArr = keyPositionApplicationService.qfilterKeyPosQuery("id",new QFilter[]{versionQFilter,mulPosFilter});

        }
        if (pos==null && job!=null){
            long jobId = (Long) empPosOrgRel.get("job_id");

            QFilter versionQFilter = new QFilter("iscurrentversion","=","1");
            QFilter mulJobFilter = new QFilter("muljob.fbasedataid","in",Collections.singleton(jobId));

            filterTargetDyArr = keyPositionApplicationService.qfilterKeyPosQuery("id",new QFilter[]{versionQFilter,mulJobFilter});

        }

        if(filterTargetDyArr==null || filterTargetDyArr.length==0){
            return null;
        }
        return Arrays.stream(filterTargetDyArr).map(tar->tar.getLong("id")).collect(Collectors.toList());
    }

}
