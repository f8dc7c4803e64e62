// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.bussiness.infrastructure.client.employee;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Employees are rows of stand-in entity "hrpi_employee" (name, empnumber, headsculpture, gender,
 * age, isinservice).
 */
public final class HRPIEmployeeRepository {
    private HRPIEmployeeRepository() {
    }

    public static Map<Long, DynamicObject> queryEmployeesById(String selectProperties, List<Long> employeeIds) {
        return InMemoryStore.query("hrpi_employee", new QFilter[]{new QFilter("id", "in", employeeIds)}, null)
                .stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
    }
}
