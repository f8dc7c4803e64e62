// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.bussiness.infrastructure.client.employee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Employees' job relations are rows of stand-in entity "hrpi_empjobrel" (employee, joblevel,
 * jobgrade).
 */
public final class EmployeeAttachRepository {
    private EmployeeAttachRepository() {
    }

    public static DynamicObject[] queryEmpJobRelsByEmpIds(String selectProperties, List<Long> employeeIds) {
        return InMemoryStore.query("hrpi_empjobrel", new QFilter[]{new QFilter("employee", "in", employeeIds)}, null)
                .toArray(new DynamicObject[0]);
    }
}
