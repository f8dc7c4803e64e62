/*
 * Thin layer over remote HR services for organization data, plus an employee lookup based on
 * assignment records. The sub-org and org-info queries forward their arguments to named remote
 * services through HRMServiceHelper, log the input and the result size, and cast the untyped
 * result. The employee lookup reuses ExternalDataService to fetch assignment records for positions
 * or jobs, then optionally filters them by admin org. getInstance returns a new instance on each
 * call; the class keeps no state beyond its static logger and constants.
 */
package kd.tdc.sucp.business.application.external;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * @Desc 组织信息外部服务处理类
 */
public class OrgService {
    private static final Log logger = LogFactory.getLog(OrgService.class);

    private static final String IHAOS_BATCH_ADMINORGINFO_QUERYSERVICE = "IHAOSBatchAdminOrgInfoQueryService";
    private static final String IORG_MSG_SERVICE = "IOrgMsgService";
    private static final String IPOSITION_SERVICE = "IPositionService";
    /**
     * 异动事件
     */
    private static final String CHG_EVENT = "chgevent";
    /**
     * 异动类型
     */
    private static final String CHG_CATEGORY = "chgcategory";
    /**
     * 调动
     */
    public static final Long CHG_EVENT_TYPE_TRANSFER = 1020L;
    /**
     * 兼岗
     */
    private static final Long CHG_EVENT_TYPE_CONCURRENT_JOB = 1030L;
    /**
     * 外派
     */
    private static final Long CHG_EVENT_TYPE_EXPATRIATE = 1050L;
    /**
     * 离岗
     */
    private static final Long CHG_EVENT_TYPE_LEAVE = 1070L;


    /**
     * 兼岗异动类型列表
     */
    private static final List<Long> CHG_CATEGORY_CON_JOB_LIST = Collections.singletonList(1100L);
    /**
     * 外派异动类型列表
     */
    private static final List<Long> CHG_CATEGORY_EXP_LIST = Arrays.asList(1130L, 1140L);


    public static OrgService getInstance() {
        return new OrgService();
    }

    /**
     * Convenience method for one org: it wraps the id in an immutable singleton list, delegates,
     * and logs the elapsed milliseconds. A null result is logged as size 0 and returned unchanged.
     */
    public List<Map<String, Object>> querySubOrgToList(Long orgId, Integer level) {
        List<Long> orgIdList = Collections.singletonList(orgId);
        long currentTimeMillis = System.currentTimeMillis();
        logger.info("OrgService#querySubOrgToList,orgIdList:{},level:{}", orgIdList, level);
        List<Map<String, Object>> result = querySubOrgToList(orgIdList, level);
        logger.info("OrgService#querySubOrgToList,result size:{},costtime:{}ms", (result != null ? result.size() : 0),
                (System.currentTimeMillis()
                        - currentTimeMillis));
        return result;
    }

    /**
     * 查询下属组织信息
     *
     * @param orgIdList 组织id列表
     * @param level 查下属的层级
     * @return 下属组织信息列表
     */
    public List<Map<String, Object>> querySubOrgToList(List<Long> orgIdList, Integer level) {
        // The current time is sent to the remote service as the query date, together with the ids
        // and the level.
        Date date = new Date();
        logger.info("invoke IHAOSBatchAdminOrgInfoQueryService-->querySubOrgToList,input:orgIdList:{},date:{}, level:{}",
                orgIdList,
                date, level);
        // The cast is unchecked, so the element types of the returned list are not verified here.
        List<Map<String, Object>> result = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                "haos",
                IHAOS_BATCH_ADMINORGINFO_QUERYSERVICE,
                "querySubOrgToList",
                new Object[]{orgIdList, date, level});
        logger.info("invoke IHAOSBatchAdminOrgInfoQueryService-->querySubOrgToList,return size:{}",
                result != null ? result.size() : 0);
        return result;
    }

    /**
     * 通过组织版本id，获取组织信息
     *
     * @param orgVid 组织版本ID
     * @return 组织信息
     */
    public Map<String, Object> getOrgInfoByOrgVid(long orgVid) {
        logger.info("invoke IOrgMsgService-->getOrgInfoByOrgVid,input:orgVid:{}", orgVid);
        // Unlike the sub-org query, this goes through invokeODCService to homs, and the whole
        // result map is written to the log.
        Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeODCService(
                "homs",
                IORG_MSG_SERVICE,
                "getOrgInfoByOrgVid",
                new Object[]{orgVid});
        logger.info("invoke IOrgMsgService-->getOrgInfoByOrgVid,return:result:{}", result);
        return result;
    }

    public List<Long> queryEmpOrgRelByPosList(String sign, List<Long> signList) {
        // Overload without an org filter: passing null keeps every record.
        return queryEmpOrgRelByPosList(sign, signList, null);
    }

    /**
     * 查询员工任职经历，针对岗位或者职务
     * 
     * @param sign : position/job
     * @param signList : list
     * @param adminorg : adminorg.id
     * @return : 员工List
     */
    public List<Long> queryEmpOrgRelByPosList(String sign, List<Long> signList, Long adminorg) {

        // Records come from the position/job list query, so an unrecognized sign yields an empty
        // employee list.
        List<DynamicObject> incumbentRpcInfos = ExternalDataService.queryEmpPosPrgRelsBySignList(sign, signList);

        List<Long> employeeIds = new ArrayList<>(10);
        for (DynamicObject empPosPrgRel : incumbentRpcInfos) {
            // 增加行政组织条件以后，在任职经历中需要满足行政组织相等
            if (adminorg != null && adminorg != 0L) {
                Long adminorg_id = empPosPrgRel.getLong("adminorg.id");
                if (!adminorg.equals(adminorg_id)) {
                    continue;
                }
            }
            employeeIds.add(empPosPrgRel.getLong("employee.id"));
        }
        return employeeIds;
    }

}
