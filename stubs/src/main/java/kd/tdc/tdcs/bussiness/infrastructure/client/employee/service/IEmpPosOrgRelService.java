// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.orm.query.QFilter;

public interface IEmpPosOrgRelService {

    /**
     * Answers from the current, primary, not deleted "hrpi_empposorgrel" rows of the employees.
     */
    static IEmpPosOrgRelService getInstance() {
        return (selectProperties, employeeIds) -> InMemoryStore.query("hrpi_empposorgrel", new QFilter[]{
                new QFilter("employee", "in", employeeIds), new QFilter("isprimary", "=", "1"),
                new QFilter("iscurrentdata", "=", "1"), new QFilter("isdeleted", "=", "0")}, null)
                .stream().collect(Collectors.toMap(r -> r.getLong("employee.id"), r -> r, (a, b) -> a));
    }

    Map<Long, DynamicObject> getAssignmentIsPrimary(String selectProperties, List<Long> employeeIds);
}
