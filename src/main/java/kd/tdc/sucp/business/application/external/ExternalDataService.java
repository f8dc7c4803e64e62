/*
 * Wraps queries against HR entities through static HRBaseServiceHelper instances: positions, jobs,
 * assignment records, service-length records and labor relations. It also makes one remote
 * permission lookup. Most methods build a QFilter array, often including the shared IS_CURR_DATA
 * filter, and either return raw DynamicObject arrays or reshape them into maps keyed or grouped by
 * employee, position or job id. The assignment queries dispatch on a "position" or "job" string,
 * and any other value yields an empty result rather than an error. Empty input is handled
 * differently from method to method: some return null, some an empty map or array, and some query
 * anyway.
 */
package kd.tdc.sucp.business.application.external;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmpPosOrgRelService;

/**
 * @Desc 获取外部数据服务封装类
 */
public class ExternalDataService {

    private static final Log logger = LogFactory.getLog(ExternalDataService.class);

    /**
     * Each helper is bound to one entity number and created once when the class loads, then shared
     * by all static methods.
     */
    private static final HRBaseServiceHelper POSITION_HELPER = new HRBaseServiceHelper("hbpm_positionhrf7");
    private static final HRBaseServiceHelper JOB_HELPER = new HRBaseServiceHelper("hbjm_jobhr");
    private static final HRBaseServiceHelper HRPI_EMPPOSORGREL = new HRBaseServiceHelper("hrpi_empposorgrel");
    private static final HRBaseServiceHelper HRPI_PREWORKEXP_HELPER = new HRBaseServiceHelper("hrpi_preworkexp");
    private static final HRBaseServiceHelper HRPI_EMPPROEXP_HELPER = new HRBaseServiceHelper("hrpi_empproexp");
    private static final HRBaseServiceHelper HRPI_PERSERLEN_HELPER = new HRBaseServiceHelper("hrpi_perserlen");

    private static final String HRPI = "hrpi";
    /**
     * Restricts results to the current data version. It is public, so other classes can put the
     * same instance into their own filter arrays.
     */
    public static final QFilter IS_CURR_DATA = new QFilter("iscurrentdata", "=", "1");

    /**
     * Loads primary-assignment service-length records and keys them by employee id. When an
     * employee has several matching rows, the merge function keeps the first one returned, so
     * duplicates do not throw. There is no early return for a null or empty collection; it goes
     * into the "in" filter as is.
     */
    public static Map<Long, DynamicObject> getPerserlenMap(Collection<Long> employeeIdSet) {
        logger.info("HRApplicationService-->getPerserlen-->employeeIdSet:{}", employeeIdSet);



        DynamicObject[] perserlenArr = HRPI_PERSERLEN_HELPER.queryOriginalArray(
                "employee.id, comserviceyear, socialworkage",
                new QFilter[]{new QFilter("employee", "in", employeeIdSet), new QFilter("assignment.isprimary", "=", "1"), IS_CURR_DATA});
        Map<Long, DynamicObject> perserlenMap = Arrays.stream(perserlenArr).collect(
                Collectors.toMap(x -> x.getLong("employee.id"), y -> y, (x, y) -> x));


        logger.info("HRApplicationService-->listEmpEntRel-->return hrpi_perserlen:{}", perserlenMap);
        return perserlenMap;
    }

    /**
     * Unlike getPerserlenMap, this returns an empty array at once for null or empty ids, and it
     * matches on employee.id rather than employee. selectProp decides which fields the returned
     * objects carry.
     */
    public static DynamicObject[] getPerserlens(String selectProp, List<Long> employeeIds) {

        if (employeeIds == null || employeeIds.isEmpty()) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("assignment.isprimary", "=", "1");
        QFilter empFilter = new QFilter("employee.id", "in", employeeIds);

        return HRPI_PERSERLEN_HELPER.query(selectProp, new QFilter[]{filter, empFilter, IS_CURR_DATA});
    }

    public static DynamicObject getPositionById(Long positionId) {
        return POSITION_HELPER.queryOne(positionId);
    }

    /**
     * Returns null, not an empty array, for null or empty input, so callers must null-check. Only
     * current-version rows are returned, and only those whose enable field equals the passed
     * value. Whatever its name says, the disabled argument chooses the enable state to match.
     */
    public static DynamicObject[] queryEnablePositionInfo(List<Long> positionIdList, String disabled) {
        if (CollectionUtils.isEmpty(positionIdList)) {
            return null;
        }

        QFilter idFilter = new QFilter("id", "in", positionIdList);
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter enableFilter = new QFilter("enable", "=", disabled);
        String field = "id,name,enable";
        return POSITION_HELPER.queryOriginalArray(field, new QFilter[]{idFilter, iscurrentVersionFilter, enableFilter});
    }

    public static DynamicObject[] queryPositionByFilters(String selectProperties, QFilter[] filters) {
        return POSITION_HELPER.queryOriginalArray(selectProperties, filters);
    }

    public static DynamicObject[] queryJobByFilters(String selectProperties, QFilter[] filters) {
        return JOB_HELPER.queryOriginalArray(selectProperties, filters);
    }

    /**
     * Same shape as queryEnablePositionInfo but against jobs, with the enable value fixed to "0".
     * The ids passed in are matched against job ids, and empty input returns null.
     */
    public static DynamicObject[] queryEnableJobInfo(List<Long> positionIdList) {
        if (CollectionUtils.isEmpty(positionIdList)) {
            return null;
        }

        QFilter idFilter = new QFilter("id", "in", positionIdList);
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter enableFilter = new QFilter("enable", "=", "0");
        String field = "id,name,enable";
        return JOB_HELPER.queryOriginalArray(field, new QFilter[]{idFilter, iscurrentVersionFilter, enableFilter});
    }

    public static DynamicObject getJobById(Long jobId) {
        return JOB_HELPER.queryOne(jobId);
    }

    public static Map<Long, DynamicObject> queryEmpPosPrgRelByEmpIds(String selectProp, List<Long> employeeIds) {
        // The ids are copied into a new ArrayList before the call is delegated to
        // IEmpPosOrgRelService.
        return IEmpPosOrgRelService.getInstance().getAssignmentIsPrimary(selectProp, Lists.newArrayList(employeeIds));
    }

    /**
     * Keeps only those of the given positions whose positiontype id equals 1010, and selects just
     * id. No current-version or enable filter is applied here.
     */
    public static DynamicObject[] queryManagePosition(List<Object> positionIds) {
        QFilter idFilter = new QFilter("id", "in", positionIds);
        QFilter manageFilter = new QFilter("positiontype.id", "=", 1010L);
        return POSITION_HELPER.queryOriginalArray("id", new QFilter[]{idFilter, manageFilter});
    }

    /**
     * Asks the remote hrcs permission service which admin orgs the current user may use for the
     * given app, entity, permission item and property. There are three outcomes: null means full
     * permission with no restriction, a set holds the permitted org ids, and an empty set means no
     * permission. Callers must treat null and empty differently.
     */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entityNumber, String permItemId,
                                                     String propKey) {
        final Long userId = RequestContext.get().getCurrUserId();
        // 查询用户有权限的行政组织列表
        final AuthorizedOrgResult result = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgsF7", new Object[]{userId, appId, entityNumber,
                        permItemId, propKey});
        // 获取有权限的行政组织
        // 允许全权限返回null
        if (result.isHasAllOrgPerm()) {
            return null;
        }

        final List<Long> hasPermOrgs = result.getHasPermOrgs();
        if (hasPermOrgs != null) {
            return new HashSet<>(hasPermOrgs);
        }

        // 无权限，返回空集合
        return new HashSet<>(16);
    }

    /**
     * Returns current, non-deleted assignment records for the given position ids; selectProp
     * controls the fields. The job variant below differs only in matching job.id.
     */
    public static DynamicObject[] queryEmpPosPrgRelByPositionIds(String selectProp, List<Long> positionIds) {
        QFilter empFilter = new QFilter("position.id", "in", positionIds);
        return HRPI_EMPPOSORGREL.queryOriginalArray(selectProp,
                new QFilter[]{empFilter, IS_CURR_DATA, new QFilter("isdeleted", "=", "0")});
    }

    public static DynamicObject[] queryEmpPosPrgRelByJobIds(String selectProp, List<Long> jobIds) {
        QFilter empFilter = new QFilter("job.id", "in", jobIds);
        return HRPI_EMPPOSORGREL.queryOriginalArray(selectProp,
                new QFilter[]{empFilter, IS_CURR_DATA, new QFilter("isdeleted", "=", "0")});
    }

    /**
     * Dispatches on sign: "position" or "job" decides which id the records are matched and grouped
     * by, and any other value returns an immutable empty map. Each group holds every record that
     * shares the id; for example, two employees on position 5 give {5: [rec1, rec2]}.
     */
    public static Map<Long, List<DynamicObject>> queryEmpPosPrgRelBySignList(String sign, List<Long> signList) {
        if ("position".equals(sign)) {
            DynamicObject[] empPosPrgRels = queryEmpPosPrgRelByPositionIds(
                    "id,employee.id,employee.name,position.id,adminorg.id", signList);
            return Arrays.stream(empPosPrgRels).collect(Collectors.groupingBy(dy -> dy.getLong("position.id")));
        } else if ("job".equals(sign)) {
            DynamicObject[] empPosPrgRels = queryEmpPosPrgRelByJobIds("id,employee.id,employee.name,job.id,adminorg.id",
                    signList);
            return Arrays.stream(empPosPrgRels).collect(Collectors.groupingBy(dy -> dy.getLong("job.id")));
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * 返回员工任职记录的查询结果
     *
     * @param sign     position 或 job
     * @param signList 任职记录查询条件
     * @return 任职记录列表
     */
    public static List<DynamicObject> queryEmpPosPrgRelsBySignList(String sign, List<Long> signList) {
        // Uses the same dispatch as above but returns a flat list with fewer fields.
        // OrgService.queryEmpOrgRelByPosList relies on employee.id and adminorg.id being selected
        // here.
        if ("position".equals(sign)) {
            DynamicObject[] empPosPrgRels = queryEmpPosPrgRelByPositionIds("id,employee.id,adminorg.id", signList);
            return Arrays.stream(empPosPrgRels).collect(Collectors.toList());
        } else if ("job".equals(sign)) {
            DynamicObject[] empPosPrgRels = queryEmpPosPrgRelByJobIds("id,employee.id,adminorg.id", signList);
            return Arrays.stream(empPosPrgRels).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * 查询任职记录(精简版)
     *
     * @param posType    position 或 job
     * @param signList   岗位id或职位id列表
     * @param selectProp 查询属性, 任职记录的相关属性
     * @return 按照岗位id或jobId分组的任职记录列表 key:"position.id"或"job.id" value:任职记录列表
     */
    public static Map<Long, List<DynamicObject>> queryEmpPosPrgRelLightweight(String posType, List<Long> signList,
            String selectProp) {
        // Empty input, or an unknown posType further down, returns an empty map without querying.
        if (CollectionUtils.isEmpty(signList)) {
            return Collections.emptyMap();
        }
        QFilter signFilter;
        String groupByField;
        if ("position".equals(posType)) {
            signFilter = new QFilter("position.id", "in", signList);
            // The grouping key must be among the selected fields, so it is appended when missing.
            // The check is a plain substring test: "id,position.id" is left as is, while
            // "id,employee.id" becomes "id,employee.id,position.id".
            if (!selectProp.contains("position.id")) {
                selectProp = selectProp + ",position.id";
            }
            groupByField = "position.id";
        } else if ("job".equals(posType)) {
            signFilter = new QFilter("job.id", "in", signList);
            if (!selectProp.contains("job.id")) {
                selectProp = selectProp + ",job.id";
            }
            groupByField = "job.id";
        } else {
            return Collections.emptyMap();
        }
        DynamicObject[] empPosPrgRels = HRPI_EMPPOSORGREL.queryOriginalArray(selectProp,
                new QFilter[]{signFilter, IS_CURR_DATA, new QFilter("isdeleted", "=", "0")});
        if (empPosPrgRels == null || empPosPrgRels.length == 0) {
            return Collections.emptyMap();
        }

        // The lambda needs an effectively final variable, hence the copy.
        String finalGroupByField = groupByField;
        return Arrays.stream(empPosPrgRels).collect(Collectors.groupingBy(dy -> dy.getLong(finalGroupByField)));
    }

    /**
     * 根据多个员工id批量查询员工劳动关系
     *
     * @param employeeIds 多个员工id
     * @return key:员工id value:劳动关系名称
     */
    public static Map<Long, String> queryLaborrelTypeByEmployeeIds(List<Long> employeeIds) {
        // Returns labor relation names keyed by employee id, taken from current hrpi_empentrel
        // records through a helper built on each call. When an employee has several current
        // records, putIfAbsent keeps the first name seen. Empty input or no rows give an empty
        // map.
        if (CollectionUtils.isEmpty(employeeIds)) {
            return Collections.emptyMap();
        }
        final HRBaseServiceHelper empentrelHelper = new HRBaseServiceHelper("hrpi_empentrel");
        final QFilter empFilter = new QFilter("employee.id", "in", employeeIds);
        final DynamicObject[] empEntrels = empentrelHelper.queryOriginalArray("employee.id,laborreltype.name",
                new QFilter[]{empFilter, IS_CURR_DATA});
        if (empEntrels == null || empEntrels.length == 0) {
            return Collections.emptyMap();
        }
        Map<Long, String> result = new HashMap<>(empEntrels.length);
        for (DynamicObject dy : empEntrels) {
            long empId = dy.getLong("employee.id");
            String laborreltypeName = dy.getString("laborreltype.name");
            result.putIfAbsent(empId, laborreltypeName);
        }
        return result;
    }

    /**
     * 批量查询员工主任职信息轻量版(只查询员工对应的多条任职经历中主任职的信息)
     *
     * @param employeeIds 多个员工id
     * @return key:员工id value:任职经历的相关属性
     */
    public static Map<Long, DynamicObject> queryPrimaryEmpPosLightweight(List<Long> employeeIds) {
        // Keeps only rows that are the primary assignment, the latest record in their sequence,
        // primary themselves and not deleted. Here isdeleted is compared with Boolean.FALSE, while
        // the other assignment queries in this class use the string "0". When an employee has
        // duplicates, the first row is kept.
        if (CollectionUtils.isEmpty(employeeIds)) {
            return Collections.emptyMap();
        }
        String selectProp = "employee.id,"
                + "position.id,position.name,position.isstandardpos,"
                + "job.id,job.name";
        QFilter empFilter = new QFilter("employee", "in", employeeIds);
        QFilter assignmentIsPrimary = new QFilter("assignment.isprimary", "=", "1");
        QFilter isSeqLatestRecord = new QFilter("isseqlatestrecord", "=", "1");
        QFilter isPrimary = new QFilter("isprimary", "=", "1");
        QFilter isDeleted = new QFilter("isdeleted", "=", Boolean.FALSE);

        DynamicObject[] empPosOrgRels = HRPI_EMPPOSORGREL.queryOriginalArray(selectProp,
                new QFilter[]{empFilter, assignmentIsPrimary, isSeqLatestRecord, isPrimary, isDeleted});
        if (empPosOrgRels == null || empPosOrgRels.length == 0) {
            return Collections.emptyMap();
        }
        return Arrays.stream(empPosOrgRels)
                .collect(Collectors.toMap(dyn -> dyn.getLong("employee.id"), dyn -> dyn, (v1, v2) -> v1));
    }


}
