/*
 * Supplies the data for a display configuration: the enabled configuration record, an employee's
 * dismissal information, and the employee's recent performance results as year/score pairs. The
 * first two delegate to new domain-service instances. getAssessment queries the performance entity
 * directly through a shared helper.
 */
package kd.tdc.sucp.business.application.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tdc.sucp.business.domain.baseconfig.service.DismissinfoDomainService;
import kd.tdc.sucp.business.domain.baseconfig.service.ShowConfigDomainService;

public class ShowConfigApplicationService {

    /**
     * Bound to the performance entity; getAssessment reads all of an employee's rows through it.
     */
    private static final HRBaseServiceHelper PERFORMANCE_HELPER = new HRBaseServiceHelper("tdcs_performance");
    private static final HRBaseServiceHelper CERPRRECORD_HELPER = new HRBaseServiceHelper("tdcs_cerprocessrecord");

    private static final String PASS = "10";

    /**
     * Returns a new instance on every call, not a singleton; the only shared data is the static
     * helpers.
     */
    public static ShowConfigApplicationService getInstance(){
        return new ShowConfigApplicationService();
    }

    /**
     * 找到一条启用的配置
     * @return
     */
    public DynamicObject selectConfig(){
        ShowConfigDomainService showConfigDomainService = new ShowConfigDomainService();
        return showConfigDomainService.selectConfig();
    }

    /**
     * 校验当前人员是否离职
     * @param employeeId
     * @return
     */
    public DynamicObject selectDismissinfo(Long employeeId) {
        DismissinfoDomainService dismissinfoDomainService = new DismissinfoDomainService();
        return dismissinfoDomainService.selectDismissinfo(employeeId);
    }

    /**
     *  获取当前员工最近limit期（按开始日期）的绩效成绩
     *
     * @param employeeId 员工id
     * @param limit 期数
     * @return List<Map<String, String>>
     */
    public List<Map<String, String>> getAssessment(Long employeeId, int limit) {
        // A null employee gets an immutable empty list without any query being run.
        if (employeeId == null) {
            return Collections.emptyList();
        }

        DynamicObject[] performanceArr = PERFORMANCE_HELPER.query("id,employee,check_startdate,score,level,rangetype",
                new QFilter[]{new QFilter("employee", "=", employeeId)});
        //  只取rangetype为40的考核，无开始日期的排在最后
        List<DynamicObject> limitList = Arrays.stream(performanceArr).filter(item -> "40".equals(item.getString("rangetype")))
                .sorted(Comparator.comparing((DynamicObject item) -> item.getDate("check_startdate"), Comparator.nullsLast(Comparator.reverseOrder())))
                .limit(limit).collect(Collectors.toList());

        // limitList is ordered newest start date first and cut to limit entries, so this loop runs
        // backwards to emit the oldest first. Example: starts in 2021, 2023 and 2022 with limit 2
        // keep 2023 and 2022, and the output is 2022 then 2023.
        List<Map<String, String>> list = Lists.newArrayListWithExpectedSize(limitList.size());
        for (int i = limitList.size() - 1; i >= 0; i--) {
            Map<String, String> map = new HashMap<>(2);

            //  按【开始日期】的【年】
            DynamicObject performance = limitList.get(i);
            Date checkStartDate = performance.getDate("check_startdate");
            // A missing start date yields an empty year string instead of failing the format.
            String startDateTimeStr = checkStartDate == null ? "" : HRDateTimeUtils.format(checkStartDate, "yyyy");

            //  去掉末尾的0，BigDecimal("1.00").stripTrailingZeros() -> 1
            String score = performance.getString("score");
            // A blank or null score is passed through as is. Otherwise "85.50" becomes "85.5", and
            // "100" stays "100" because toPlainString avoids the "1E+2" form that
            // stripTrailingZeros produces.
            if (StringUtils.isNotBlank(score)) {
                BigDecimal value = new BigDecimal(score);
                BigDecimal noZeros = value.stripTrailingZeros();
                score = noZeros.toPlainString();
            }

            // Each element carries exactly the keys dateTime and score, hence the initial capacity
            // of 2.
            map.put("dateTime", startDateTimeStr);
            map.put("score", score);

            list.add(map);
        }

        return list;
    }

}
