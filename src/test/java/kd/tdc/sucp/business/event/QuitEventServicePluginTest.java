/*
 * Tests of QuitEventServicePlugin, which receives ids of hpfs_chgrecord rows as business keys.
 * Each test stores an employee with a pool row in sucp_echelon and related rows, fires the event,
 * then checks what was deleted, written as history or updated. The chgevent of the record's
 * category decides the outcome: 1080 is handled and 1020 is dropped. A key that is not a number
 * throws before any row changes.
 */
package kd.tdc.sucp.business.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tdc.sucp.business.SucpTestBase;
import kd.tdc.sucp.common.enums.ChangeTypeEnum;
import kd.tdc.sucp.common.enums.NominateStatusEnum;

public class QuitEventServicePluginTest extends SucpTestBase {

    @Test
    public void departureClearsPoolCandidatesAndSuccessorRecord() {
        // succount starts at 1, so the expected 0 afterwards shows that the departed employee is
        // no longer counted as a successor.
        DynamicObject target = save("sucp_sucptarget", "name", "财务总监", "iscurrentversion", "1", "succount", 1);
        DynamicObject ready = save("sucp_ready", "name", "1年内就绪", "index", 1, "enable", "1", "status", "C");
        DynamicObject employee = save("hrpi_employee", "name", "张三");
        DynamicObject referrer = save("hrpi_employee", "name", "李四");
        DynamicObject pool = save("sucp_echelon", "sucptarget", id(target), "ready", id(ready), "employee", id(employee),
                "status", "C", "enable", "1", "isprocess", "0", "changetype", ChangeTypeEnum.ADD_SUCCESSOR.getNumber());
        DynamicObject candidate = save("sucp_candidate", "employee", id(employee), "target", id(target), "ready", id(ready),
                "referrer", id(referrer), "nominatestatus", NominateStatusEnum.BE_NOMINATE.getStatus());
        // The successor record comes from the base class. The test expects its successorstatus to
        // become 20 and its first entry's itemchoosed to become 0.
        DynamicObject successor = successor(employee, target);

        // The key padded with a space and the empty key must both be accepted: the expected
        // changes can only come from the record behind the padded key, and the empty key must not
        // raise an error; the result is null.
        assertNull(quit(" " + record(employee, 1080L), ""));

        assertNull(load("sucp_echelon", id(pool)));
        DynamicObject[] his = rows("sucp_echelonhis", new QFilter("employee", "=", id(employee)));
        // The pool row becomes two history rows, recordtype 1 first and then 2. The first carries
        // the EMP_QUIT change type and a description quoting the employee's name.
        assertEquals(2, his.length);
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(his[0].getString("recordtype"), his[1].getString("recordtype")));
        assertEquals(ChangeTypeEnum.EMP_QUIT.getNumber(), his[0].getString("changetype"));
        assertEquals("“张三”已离职", his[0].getString("description"));
        assertEquals(0, load("sucp_sucptarget", id(target)).getInt("succount"));
        assertEquals(NominateStatusEnum.IGNORED.getStatus(), load("sucp_candidate", id(candidate)).getString("nominatestatus"));
        // Ignoring the candidate is expected to send a message from template sucp_ignorecandidate
        // whose bizdataid is the candidate's id.
        assertEquals(id(candidate), rows("msg_message", new QFilter("template", "=", "sucp_ignorecandidate"))[0].getLong("bizdataid"));
        DynamicObject record = load("sucp_successor", id(successor));
        assertEquals("20", record.getString("successorstatus"));
        assertEquals("0", record.getDynamicObjectCollection("entryentity").get(0).getString("itemchoosed"));
    }

    @Test
    public void otherChangeEventsAreDropped() {
        DynamicObject moved = save("hrpi_employee", "name", "赵六");
        DynamicObject kept = pool(moved, ChangeTypeEnum.ADD_SUCCESSOR);

        // Same kind of pool row, but the record's chgevent is 1020, so the pool row must survive.
        quit(record(moved, 1020L));

        assertNotNull(load("sucp_echelon", id(kept)));
    }

    @Test
    public void nonNumericKeyAbortsBeforeAnyRecordIsTouched() {
        DynamicObject employee = save("hrpi_employee", "name", "王五");
        DynamicObject pool = pool(employee, ChangeTypeEnum.ADD_SUCCESSOR);
        try {
            // x1 is not a number. fail() fails the test if no KDBizException comes, and the catch
            // checks that the pool row and the whole history table are untouched, so the keys are
            // checked before any row changes.
            quit(record(employee, 1080L), "x1");
            fail();
        } catch (KDBizException expected) {
            assertNotNull(load("sucp_echelon", id(pool)));
            assertEquals(0, rows("sucp_echelonhis").length);
        }
    }

    @Test
    public void settledRowStillTypedAsEditGetsOneHistoryPair() {
        DynamicObject employee = save("hrpi_employee", "name", "王五");
        // A settled row (status C, isprocess 0) that still has the EDIT_READY change type is
        // expected to be deleted with exactly one history pair.
        DynamicObject pool = pool(employee, ChangeTypeEnum.EDIT_READY);

        quit(record(employee, 1080L));

        assertNull(load("sucp_echelon", id(pool)));
        DynamicObject[] his = rows("sucp_echelonhis", new QFilter("employee", "=", id(employee)));
        assertEquals(2, his.length);
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(his[0].getString("recordtype"), his[1].getString("recordtype")));
    }

    private static DynamicObject pool(DynamicObject employee, ChangeTypeEnum type) {
        // Each call stores its own key position and readiness level, so no two pool rows share a
        // target.
        return save("sucp_echelon", "sucptarget", id(save("sucp_sucptarget", "iscurrentversion", "1")),
                "ready", id(save("sucp_ready", "name", "1年内就绪")), "employee", id(employee),
                "status", "C", "enable", "1", "isprocess", "0", "changetype", type.getNumber());
    }

    private static String record(DynamicObject employee, long chgevent) {
        // The category is passed as a whole object, not as an id. The returned id string is the
        // business key that quit puts on the event.
        return String.valueOf(id(save("hpfs_chgrecord", "employee", id(employee), "datastatus", "1",
                "chgcategory", save("hpfs_chgcategory", "chgevent", chgevent))));
    }

    private static Object quit(String... keys) {
        EntityEvent event = new EntityEvent();
        event.setBusinesskeys(Arrays.asList(keys));
        return new QuitEventServicePlugin().handleEvent(event);
    }
}
