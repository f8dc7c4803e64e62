/*
 * Maintains the successor record kept per employee. Each record has a status and entryentity rows,
 * one per target position, holding readiness, candidate, an itemchoosed flag ("1" active, "0"
 * invalidated) and a failure time. Nomination appends a row, creating the record if none exists.
 * Adjustment rewrites readiness on active rows for one target, and removal invalidates the rows
 * for one target. Departure marks the record "20" and invalidates every active row, and transfer
 * invalidates the rows for the listed positions. The bill-driven handlers find the record through
 * queryByEmployeeIds, so when an employee has several records, only the last one loaded is
 * changed.
 */
package kd.tdc.sucp.business.application.service;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.domain.successor.service.SuccessorDomainService;

public class SuccessorApplicationService {

    /**
     * Returns a new instance on every call; the class keeps no per-instance state.
     */
    public static SuccessorApplicationService getInstance(){
        return new SuccessorApplicationService();
    }

    private static final Log LOG = LogFactory.getLog(SuccessorApplicationService.class);

    /**
     * 人员提名
     */
    public void handleSuccessorNominate(DynamicObject dynamicObject) {
        SuccessorDomainService successorDomainService = new SuccessorDomainService();
        CandidateApplicationService candidateApplicationService = new CandidateApplicationService();
        // The current user is written as modifier, and also as creator when a new record is made.
        long userId = RequestContext.get().getCurrUserId();
        Long employeeId = HRDyObjectPropUtil.getId(dynamicObject.getDynamicObject("employee"));
        Long targetId = HRDyObjectPropUtil.getId(dynamicObject.getDynamicObject("target"));
        Long orgId = HRDyObjectPropUtil.getId(dynamicObject.getDynamicObject("talentfileorg"));
        Long fromReadyId = HRDyObjectPropUtil.getId(dynamicObject.getDynamicObject("fromready"));

        // The empty property string makes queryByEmployeeIds fully load the record, so its entry
        // collection can be appended to and saved.
        Map<Long,DynamicObject> successorMap = queryByEmployeeIds(Lists.newArrayList(employeeId),"");
        DynamicObject successorObj = successorMap.get(employeeId);

        // No existing record means the first nomination: a new one is created with status "10",
        // the same status getInServiceSuccessor later filters on.
        if(Objects.isNull(successorObj)){
            successorObj = successorDomainService.generateEmptyDynamicObject();
            successorObj.set("employee", employeeId);
            DynamicObject[] perserlens = ExternalDataService.getPerserlens("id,employee, " +
                    "comserviceyear, socialworkage", Lists.newArrayList(employeeId));
            // On duplicate employee keys the first perserlen id is kept. If the employee has no
            // perserlen row, get returns null and the field is left null.
            Map<Long, Long> perserleMap = Arrays.stream(perserlens).collect(Collectors
                    .toMap(k -> k.getLong("employee.id"), v -> v.getLong("id"), (k1, k2) -> k1));
            successorObj.set("perserlen", perserleMap.get(employeeId));
            successorObj.set("creator", userId);
            successorObj.set("successorstatus", "10");
        }

        // Modifier and time are refreshed on both new and existing records.
        successorObj.set("modifier", userId);
        successorObj.set("modifytime", new Date());

        DynamicObjectCollection entry = successorObj.getDynamicObjectCollection("entryentity");
        // The row is built from the collection's own type so it carries the entry schema before it
        // is added.
        DynamicObject row = new DynamicObject(entry.getDynamicObjectType());
        row.set("targetpos", targetId);
        row.set("ready", fromReadyId);
        // Marks the row active; adjustment and departure only act on rows that are not "0" or that
        // are "1", respectively.
        row.set("itemchoosed", "1");
        QFilter idFilter = new QFilter("bill", "=", dynamicObject.getLong("id"));
        DynamicObject[] candidateArr = candidateApplicationService.qfilterQuerys("id",
                new QFilter[]{idFilter});
        // The candidate is linked through its bill id, which equals the nominate bill's id. The
        // first match wins, and 0L is stored when none exists.
        long candidateId = (candidateArr != null && candidateArr.length > 0 ? candidateArr[0].getLong("id") : 0L);
        row.set("candidate", candidateId);
        row.set("effectivetime", new Date());
        row.set("talentfileorg", orgId);
        entry.add(row);
        // Saves the whole record, including the appended row, in one call.
        successorDomainService.save(new DynamicObject[]{successorObj});


    }

    /**
     * 后备库岗位调整
     *
     * @param dynamicObject
     */
    public void handleSuccessorAdjust(DynamicObject dynamicObject) {
        SuccessorDomainService successorDomainService = new SuccessorDomainService();
        long userId = RequestContext.get().getCurrUserId();
        Long employeeId = HRDyObjectPropUtil.getId(dynamicObject.getDynamicObject("employee"));
        Long toReadyId = HRDyObjectPropUtil.getId(dynamicObject.getDynamicObject("toready"));
        Long targetId = HRDyObjectPropUtil.getId(dynamicObject.getDynamicObject("target"));
        Map<Long, DynamicObject> successorMap = queryByEmployeeIds(Lists.newArrayList(employeeId), "");
        DynamicObject successorObj = successorMap.get(employeeId);
        // Without a record there is nothing to adjust, so the call ends silently and nothing is
        // saved.
        if (Objects.isNull(successorObj)) {
            return;
        }

        successorObj.set("modifier", userId);
        successorObj.set("modifytime", new Date());

        // 更新目标岗位对应的有效分录的准备度
        DynamicObjectCollection entry = successorObj.getDynamicObjectCollection("entryentity");
        entry.forEach(o -> {
            Long target = HRDyObjectPropUtil.getId(o.getDynamicObject("targetpos"));
            String itemChoosed = o.getString("itemchoosed");
            // Invalidated rows keep their last readiness. Any other flag value is treated as
            // active.
            if ("0".equals(itemChoosed)) {
                return;
            }

            // Compares by value; comparing the Long objects with != would fail for ids outside the
            // small boxed-value cache. Every active row for the target is updated, not just the
            // first.
            if (target.compareTo(targetId) != 0) {
                return;
            }

            o.set("ready", toReadyId);
        });
        successorDomainService.save(new DynamicObject[]{successorObj});
    }

    /**
     * 将候选人从后备库移除
     *
     * @param dynamicObject
     */
    public void handleSuccessorRemove(DynamicObject dynamicObject) {
        SuccessorDomainService successorDomainService = new SuccessorDomainService();
        long userId = RequestContext.get().getCurrUserId();
        Long employeeId = HRDyObjectPropUtil.getId(dynamicObject.getDynamicObject("employee"));
        Long targetId = HRDyObjectPropUtil.getId(dynamicObject.getDynamicObject("target"));
        Map<Long, DynamicObject> successorMap = queryByEmployeeIds(Lists.newArrayList(employeeId), "");
        DynamicObject successorObj = successorMap.get(employeeId);
        if (Objects.isNull(successorObj)) {
            return;
        }

        successorObj.set("modifier", userId);
        successorObj.set("modifytime", new Date());

        // 将目标岗位对应的分录置为失效
        DynamicObjectCollection entry = successorObj.getDynamicObjectCollection("entryentity");
        // Unlike adjustment, the flag is not checked, so rows already at "0" for this target are
        // matched again and get a new failure time.
        entry.forEach(o -> {
            Long target = HRDyObjectPropUtil.getId(o.getDynamicObject("targetpos"));
            if (target.compareTo(targetId) != 0) {
                return;
            }

            o.set("itemchoosed", "0");
            o.set("failuretime", new Date());
        });
        successorDomainService.save(new DynamicObject[]{successorObj});
    }

  

    /**
     * 通过id查询后备库数据
     * @param pkId
     * @return
     */
    public DynamicObject getSuccessorByPkId(final Object pkId){
        SuccessorDomainService successorDomainService = new SuccessorDomainService();

        return successorDomainService.getSuccessorByPkId(pkId);
    }

    /**
     * 通过员工id批量查询后备库数据
     * 如果存在多条，以最后查询出来的为准
     * @param empIds
     * @param properties
     * @return
     */
    public Map<Long, DynamicObject> queryByEmployeeIds(final Collection<Long> empIds, final String properties){
        SuccessorDomainService successorDomainService = new SuccessorDomainService();
        // Loads every record whose employee is in empIds.
        QFilter qFilter = new QFilter("employee", "in", empIds);
        DynamicObject[] result;
        // An empty or null property string loads full objects; otherwise only the listed fields
        // are queried.
        if (HRStringUtils.isEmpty(properties)) {
            result = successorDomainService.qFilterLoad(new QFilter[] {qFilter});
        } else {
            result = successorDomainService.qfilterQuery(properties, new QFilter[] {qFilter});
        }

        // Callers get an immutable empty map and treat a missing key as "no record".
        if (HRArrayUtils.isEmpty(result)) {
            return Collections.emptyMap();
        }

        // Keyed by employee id; when two records share an employee, the one later in the result
        // replaces the earlier.
        return Stream.of(result).collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy, (oldv,newv) -> newv));
    }

    /**
     * 查询后备库中状态为在职的数据
     * @param employeeId
     * @param properties
     * @return
     */
    public DynamicObject[] getInServiceSuccessor(final long employeeId, String properties){
        SuccessorDomainService successorDomainService = new SuccessorDomainService();
        QFilter employeeQFilter = new QFilter("employee", "=", employeeId);
        // "10" is the status nomination gives new records, and departure moves records away from
        // it to "20".
        QFilter statusFilter = new QFilter("successorstatus","=", "10");

        return successorDomainService.qfilterQuery(properties,new QFilter[]{employeeQFilter,statusFilter});
    }

    /**
     * 人员离职
     * @param employeeId
     */
    public void dealEmpDepart(final long employeeId) {
        LOG.info("dealEmpDepart->employeeId:{}", employeeId);
        SuccessorDomainService successorDomainService = new SuccessorDomainService();

        QFilter employeeQFilter = new QFilter("employee", "=", employeeId);
        QFilter[] filters = {employeeQFilter};
        //查询该员工的继任相关信息
        DynamicObject[] dynamicObjects = successorDomainService.qfilterQuery(
                "id," +
                        "employee," +
                        "successorstatus," +
                        "entryentity," +
                        "entryentity.itemchoosed," +
                        "entryentity.failuretime", filters);

        // An employee with no successor record needs no departure handling.
        if(HRArrayUtils.isEmpty(dynamicObjects)){
            return;
        }

        LOG.info("dealEmpDepart->handle");
        //更新继任者及其关联岗位的状态
        updateSuccessorStatus(dynamicObjects);
    }

    /**
     * 更新继任者流程状态
     *
     * @param dynamicObjects
     */
    private void updateSuccessorStatus(final DynamicObject[] dynamicObjects) {
        SuccessorDomainService successorDomainService = new SuccessorDomainService();

        // 获取离职员工在继任者表存在的记录, 逐条将相关信息置为失效
        Arrays.stream(dynamicObjects).forEach(dy -> {
            // Every record of the employee becomes "20" whatever its current status.
            dy.set("successorstatus", "20");
            DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
            entry.forEach(o -> {
                String itemchoosed = o.getString("itemchoosed");
                // Only active rows are touched, so rows invalidated earlier keep their original
                // failure time.
                if ("1".equals(itemchoosed)) {
                    o.set("itemchoosed", "0");
                    o.set("failuretime", new Date());
                }
            });
        });
        successorDomainService.update(dynamicObjects);
    }

    /**
     * 转岗后，清空之前的可继任岗位关联关系
     * @param employeeId 员工id
     * @param realTargetIdList 已经共享到新岗位的在职继任目标岗位列表
     *
     */
    public void dealTransfer4Successor(final Long employeeId, final List<Long> realTargetIdList) {
        LOG.info("dealTransfer4Successor->realTargetIdList:{}", realTargetIdList.toString());
        SuccessorDomainService successorDomainService = new SuccessorDomainService();

        QFilter employeeQFilter = new QFilter("employee", "=", employeeId);
        QFilter[] filters = {employeeQFilter};
        // targetpos is selected because the transfer check compares each row's position id against
        // realTargetIdList.
        DynamicObject[] dynamicObjects = successorDomainService.qfilterQuery(
                "id," +
                        "employee," +
                        "successorstatus," +
                        "entryentity," +
                        "entryentity.targetpos," +
                        "entryentity.itemchoosed," +
                        "entryentity.failuretime", filters);
        if(HRArrayUtils.isEmpty(dynamicObjects)){
            return;
        }

        // A lambda cannot reassign a local variable, so the holder records whether any row
        // changed.
        AtomicBoolean flag = new AtomicBoolean(false);

        Arrays.stream(dynamicObjects).forEach(dy -> {
            DynamicObjectCollection entry = dy.getDynamicObjectCollection("entryentity");
            entry.forEach(o -> {
                // The primitive id is boxed to a Long for contains, which compares by equals. The
                // flag is not checked, so any matching row is invalidated, even one that is
                // already "0".
                long posId = o.getLong("targetpos.id");
                if (realTargetIdList.contains(posId)){
                    o.set("itemchoosed",  "0");
                    o.set("failuretime", new Date());
                    flag.set(true);
                }
            });
        });

        // The write happens only when at least one row changed; otherwise the loaded objects are
        // dropped.
        if (flag.get()){
            LOG.info("dealTransfer4Successor->handle");
            successorDomainService.update(dynamicObjects);
        }

    }

}
