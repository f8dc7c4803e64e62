/*
 * Tests of TransferEventServicePlugin in which an employee who sits in the pools of two key
 * positions takes a primary position that belongs to the first one. transfer builds all fixtures
 * into the fields, fires one event for a chgrecord with chgevent 1020 and asserts a null result.
 * The test methods then read those fields to check the stored rows. Only a position with
 * isstandardpos 0 is expected to make the employee the incumbent, and then only rows tied to the
 * first key position change.
 */
package kd.tdc.sucp.business.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.sucp.business.SucpTestBase;
import kd.tdc.sucp.common.enums.ChangeTypeEnum;
import kd.tdc.sucp.common.enums.NominateStatusEnum;

public class TransferEventServicePluginTest extends SucpTestBase {
    /**
     * Set by transfer and read afterwards by the test methods; JUnit 4 gives each test a new
     * instance, so nothing carries over between tests.
     */
    private DynamicObject employee, target, other, pool, otherPool, candidate, otherCandidate, bill, successor;

    @Test
    public void holdingNonStandardKeyPositionMakesEmployeeIncumbent() {
        // For a non-standard position the pool row for target becomes a BECOME_INCUMBENT history
        // pair. Its bill goes to F with the running workflow abandoned, the candidate for target
        // is ignored, the successor entry is unchosen, and target's succount drops from 1 to 0.
        transfer("0");

        assertNull(load("sucp_echelon", id(pool)));
        DynamicObject[] his = rows("sucp_echelonhis", new QFilter("employee", "=", id(employee)));
        assertEquals(2, his.length);
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(his[0].getString("recordtype"), his[1].getString("recordtype")));
        assertEquals(ChangeTypeEnum.BECOME_INCUMBENT.getNumber(), his[0].getString("changetype"));
        assertEquals("“张三”已继任关键岗位“财务总监”", his[0].getString("description"));
        assertEquals("F", load("sucp_echelonbill", id(bill)).getString("billstatus"));
        assertEquals("abandoned", rows("wf_processinstance")[0].getString("state"));
        assertEquals(NominateStatusEnum.IGNORED.getStatus(), load("sucp_candidate", id(candidate)).getString("nominatestatus"));
        // Rows for other, the second key position, stay as they were: its candidate is still
        // nominated, its pool row remains and its succount stays 1.
        assertEquals(NominateStatusEnum.BE_NOMINATE.getStatus(), load("sucp_candidate", id(otherCandidate)).getString("nominatestatus"));
        DynamicObject record = load("sucp_successor", id(successor));
        assertEquals("0", record.getDynamicObjectCollection("entryentity").get(0).getString("itemchoosed"));
        assertEquals(0, load("sucp_sucptarget", id(target)).getInt("succount"));
        assertNotNull(load("sucp_echelon", id(otherPool)));
        assertEquals(1, load("sucp_sucptarget", id(other)).getInt("succount"));
    }

    @Test
    public void standardPositionChangesNothing() {
        // With isstandardpos 1 every row keeps its starting state: pool row present, bill B,
        // candidate nominated and itemchoosed 1.
        transfer("1");

        assertNotNull(load("sucp_echelon", id(pool)));
        assertEquals("B", load("sucp_echelonbill", id(bill)).getString("billstatus"));
        assertEquals(NominateStatusEnum.BE_NOMINATE.getStatus(), load("sucp_candidate", id(candidate)).getString("nominatestatus"));
        assertEquals("1", load("sucp_successor", id(successor)).getDynamicObjectCollection("entryentity").get(0).getString("itemchoosed"));
    }

    /** The employee, in the pools of two key positions, transfers to a position (isstandardpos as given) held by the first. */
    private void transfer(String standard) {
        employee = save("hrpi_employee", "name", "张三");
        long pos = id(save("hbpm_positionhrf7", "name", "财务总监岗", "isstandardpos", standard));
        // A primary, current relation ties the employee to pos, and target holds pos in mulpos.
        // This is the only link from the transfer to the first key position.
        save("hrpi_empposorgrel", "employee", id(employee), "position", pos, "isprimary", "1", "iscurrentdata", "1");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sucp_sucptarget");
        // target is built through the helper rather than save because its mulpos row must be added
        // before the first save; other holds no position at all.
        target = helper.generateEmptyDynamicObject();
        target.set("name", "财务总监");
        target.set("iscurrentversion", "1");
        target.set("succount", 1);
        target.getDynamicObjectCollection("mulpos").addNew().set("fbasedataid", pos);
        helper.saveOne(target);
        other = save("sucp_sucptarget", "name", "审计总监", "iscurrentversion", "1", "succount", 1);
        pool = pool(target);
        otherPool = pool(other);
        DynamicObject referrer = save("hrpi_employee", "name", "李四");
        candidate = save("sucp_candidate", "employee", id(employee), "target", id(target), "referrer", id(referrer),
                "nominatestatus", NominateStatusEnum.BE_NOMINATE.getStatus());
        otherCandidate = save("sucp_candidate", "employee", id(employee), "target", id(other), "referrer", id(referrer),
                "nominatestatus", NominateStatusEnum.BE_NOMINATE.getStatus());
        successor = successor(employee, target);
        bill = save("sucp_echelonbill", "employee", id(employee), "target", id(target), "billstatus", "B");
        // The workflow instance names the bill by its id as a string and by entity number
        // sucp_echelonbill; the non-standard case expects its state to go from running to
        // abandoned.
        save("wf_processinstance", "businesskey", String.valueOf(id(bill)), "entitynumber", "sucp_echelonbill", "state", "running");
        // The quit tests expect the quit plugin to drop chgevent 1020; here that same value is
        // what the transfer handling acts on.
        DynamicObject chgRecord = save("hpfs_chgrecord", "employee", id(employee), "datastatus", "1",
                "chgcategory", save("hpfs_chgcategory", "chgevent", 1020L));

        EntityEvent event = new EntityEvent();
        event.setBusinesskeys(Arrays.asList(String.valueOf(id(chgRecord))));
        assertNull(new TransferEventServicePlugin().handleEvent(event));
    }

    private DynamicObject pool(DynamicObject keyPos) {
        // Pool row of the current employee for the given key position, in the same settled state
        // (status C, enable 1, isprocess 0) as in the quit tests, with a readiness level of its
        // own.
        return save("sucp_echelon", "sucptarget", id(keyPos), "ready", id(save("sucp_ready", "name", "1年内就绪")),
                "employee", id(employee), "status", "C", "enable", "1", "isprocess", "0",
                "changetype", ChangeTypeEnum.ADD_SUCCESSOR.getNumber());
    }
}
