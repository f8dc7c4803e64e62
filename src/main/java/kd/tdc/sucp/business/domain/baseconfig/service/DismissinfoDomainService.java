/*
 * Reads and writes departure-analysis records in sucp_departinfo through one static repository
 * that all instances share. Lookups filter on the employee field and select only influence and
 * risk. queryDismissinfos also selects employee.id so it can key its result by employee, and when
 * two records share an employee the later one in the query result replaces the earlier.
 */
package kd.tdc.sucp.business.domain.baseconfig.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;

public class DismissinfoDomainService {
    private static final HRBaseServiceHelper DEPARTINFO_REPOSITORY = new HRBaseServiceHelper("sucp_departinfo");

    /**
     * Creates a new instance on every call; the only state is the static repository.
     */
    public static DismissinfoDomainService getInstance() {
        return new DismissinfoDomainService();
    }

    public DynamicObject selectDismissinfo(Long employeeId){
        QFilter filter = new QFilter("employee", "=", employeeId);
        return DEPARTINFO_REPOSITORY.queryOne("influence,risk", filter);
    }

    /**
     * 根据员工ID批量查询离职分析评估信息
     *
     * @param employeeIds 员工ID集合
     * @return 员工ID与离职分析评估信息映射
     */
    public Map<Long, DynamicObject> queryDismissinfos(Collection<Long> employeeIds) {
        // 构建查询过滤条件
        QFilter filter = new QFilter("employee", "in", employeeIds);
        // 查询离职分析评估信息
        DynamicObject[] dismissinfoDys = DEPARTINFO_REPOSITORY.queryOriginalArray("employee.id,influence,risk", new QFilter[]{filter});
        // 如果查询结果为空，返回空Map
        if (HRArrayUtils.isEmpty(dismissinfoDys)) {
            // An empty query result gives a new empty map rather than null, so callers can look up
            // employee ids without a null check.
            return new HashMap<>();
        }
        // 将查询结果转换为员工ID与离职分析评估信息映射
        return Stream.of(dismissinfoDys)
                .collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy, (oldv, newv) -> newv));
    }
    public void save(DynamicObject dynamicObject){
        DEPARTINFO_REPOSITORY.saveOne(dynamicObject);
    }

    public DynamicObject createEmptyDynamic(){
        return DEPARTINFO_REPOSITORY.generateEmptyDynamicObject();
    }


}
