/*
 * Tests SuccessorApplicationService, which turns echelon bills into one successor record per
 * employee, with an entryentity row per key position. The first test checks that a nomination
 * fills the record from the employee's current service length row, the creating user and the
 * candidate linked to the same bill. The second checks that later nominations, adjustments and
 * removals only touch the row of their own target.
 */
package kd.tdc.sucp.business.application.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tdc.sucp.business.SucpTestBase;

public class SuccessorApplicationServiceTest extends SucpTestBase {
    private final SuccessorApplicationService service = SuccessorApplicationService.getInstance();

    /**
     * Saves a bill for emp on target, with the ready stored under readyProp: fromready for
     * nominations, toready for adjustments and removals.
     */
    private static DynamicObject bill(DynamicObject emp, DynamicObject target, String readyProp, DynamicObject ready) {
        return save("sucp_echelonbill", "employee", id(emp), "target", id(target), readyProp, id(ready));
    }

    /**
     * Reduces an entry row to the three values the tests compare: target position, ready and the
     * itemchoosed flag.
     */
    private static List<Object> row(DynamicObject row) {
        return Arrays.asList(row.getLong("targetpos"), row.getLong("ready"), row.getString("itemchoosed"));
    }

    @Test
    public void nominationCreatesSuccessorRecordWithRowForKeyPosition() {
        DynamicObject emp = save("hrpi_employee", "name", "张三");
        DynamicObject target = save("sucp_sucptarget", "name", "财务总监");
        DynamicObject ready = save("sucp_ready", "name", "1年内就绪");
        DynamicObject org = save("bos_adminorg", "name", "集团");
        long primary = id(save("hrpi_assignment", "isprimary", "1"));
        // A non-current service length row on the same assignment; the record must link the
        // current one saved next.
        save("hrpi_perserlen", "employee", id(emp), "assignment", primary, "iscurrentdata", "0");
        DynamicObject perserlen = save("hrpi_perserlen", "employee", id(emp), "assignment", primary, "iscurrentdata", "1");
        DynamicObject bill = save("sucp_echelonbill", "employee", id(emp), "target", id(target), "talentfileorg", id(org),
                "fromready", id(ready));
        // A candidate of the same employee tied to an unrelated empty bill, so the row's candidate
        // must be matched by bill and not by employee alone.
        save("sucp_candidate", "employee", id(emp), "bill", id(save("sucp_echelonbill")));
        DynamicObject candidate = save("sucp_candidate", "employee", id(emp), "bill", id(bill));

        service.handleSuccessorNominate(bill);

        DynamicObject[] records = service.getInServiceSuccessor(id(emp), "id,perserlen,creator,entryentity");
        assertEquals(1, records.length);
        DynamicObject record = records[0];
        assertEquals(Arrays.asList(id(perserlen), USER), Arrays.asList(record.getLong("perserlen"), record.getLong("creator")));
        DynamicObjectCollection rows = record.getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        // A fresh row has itemchoosed 1 and no failuretime; the second test shows that removal
        // turns this into 0 and sets failuretime.
        assertEquals(Arrays.asList(id(target), id(ready), "1"), row(rows.get(0)));
        assertEquals(id(candidate), rows.get(0).getLong("candidate"));
        assertEquals(id(org), rows.get(0).getLong("talentfileorg"));
        assertNotNull(rows.get(0).getDate("effectivetime"));
        // queryByEmployeeIds keys its result by employee id.
        assertEquals(id(record), service.queryByEmployeeIds(Collections.singleton(id(emp)), "id,employee").get(id(emp)).getLong("id"));
        // A newly created record starts with successorstatus 10.
        assertEquals("10", service.getSuccessorByPkId(id(record)).getString("successorstatus"));
    }

    @Test
    public void secondNominationExtendsRecordAdjustAndRemoveActOnTheirKeyPosition() {
        DynamicObject emp = save("hrpi_employee", "name", "张三");
        DynamicObject t1 = save("sucp_sucptarget", "name", "财务总监");
        DynamicObject t2 = save("sucp_sucptarget", "name", "人力总监");
        DynamicObject r1 = save("sucp_ready", "name", "1年内就绪");
        DynamicObject r2 = save("sucp_ready", "name", "2年内就绪");
        service.handleSuccessorNominate(bill(emp, t1, "fromready", r1));
        service.handleSuccessorNominate(bill(emp, t2, "fromready", r1));
        // Two nominations for the same employee on different targets share one record with two
        // rows.
        DynamicObject[] records = rows("sucp_successor");
        assertEquals(1, records.length);
        assertEquals(2, records[0].getDynamicObjectCollection("entryentity").size());

        service.handleSuccessorAdjust(bill(emp, t1, "toready", r2));
        // After removing t2, the adjust to r2 that follows on t2 leaves that row at r1 with
        // itemchoosed 0. The earlier adjust on t1 does move its row to r2, as asserted below.
        service.handleSuccessorRemove(bill(emp, t2, "toready", r2));
        service.handleSuccessorAdjust(bill(emp, t2, "toready", r2));

        DynamicObjectCollection rows = load("sucp_successor", id(records[0])).getDynamicObjectCollection("entryentity");
        assertEquals(Arrays.asList(id(t1), id(r2), "1"), row(rows.get(0)));
        assertNull(rows.get(0).getDate("failuretime"));
        assertEquals(Arrays.asList(id(t2), id(r1), "0"), row(rows.get(1)));
        assertNotNull(rows.get(1).getDate("failuretime"));
    }
}
