// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.orm.query.QFilter;

public interface IEmployeeService {

    /**
     * Answers from the "hrpi_employee" rows: true for an employee in service; unknown employees are
     * left out.
     */
    static IEmployeeService getInstance() {
        return employeeIds -> InMemoryStore.query("hrpi_employee", new QFilter[]{new QFilter("id", "in", employeeIds)}, null)
                .stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getBoolean("isinservice")));
    }

    Map<Long, Boolean> checkEmployeeStatusByEmpIds(List<Long> employeeIds);
}
