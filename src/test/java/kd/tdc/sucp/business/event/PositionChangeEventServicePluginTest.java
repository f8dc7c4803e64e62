/*
 * Tests of PositionChangeEventServicePlugin that store positions and key positions holding them in
 * mulpos, fire an event whose data entries each carry a position boid and a changescene, and check
 * each key position's isexceptional flag and version rows. Unlike the job-change tests, the
 * expected result for a group also depends on the enable state of the other positions it holds.
 */
package kd.tdc.sucp.business.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.sucp.business.SucpTestBase;

public class PositionChangeEventServicePluginTest extends SucpTestBase {

    @Test
    public void disablingPositionFlagsKeyPositionsAsNewVersion() {
        // Both positions are stored with enable 0. Only the entry with changescene 1040 is
        // expected to flag its key position; the 1010 entry for otherPos leaves other unflagged.
        long pos = position("0");
        long otherPos = position("0");
        DynamicObject target = keyPos("0", "0", pos);
        DynamicObject other = keyPos("0", "0", otherPos);

        assertNull(fire("{\"boid\":" + pos + ",\"changescene\":1040},{\"boid\":" + otherPos + ",\"changescene\":1010}"));

        // The current row is flagged while its single old version keeps isexceptional false, so
        // the state before the change is kept as its own row.
        DynamicObject current = load("sucp_sucptarget", id(target));
        assertTrue(current.getBoolean("iscurrentversion") && current.getBoolean("isexceptional"));
        DynamicObject[] old = rows("sucp_sucptarget", new QFilter("boid", "=", id(target)), new QFilter("iscurrentversion", "=", "0"));
        assertEquals(1, old.length);
        assertFalse(old[0].getBoolean("isexceptional"));
        assertFalse(flagged(other));
    }

    @Test
    public void enablingClearsFlagUnlessGroupStillHoldsDisabledPosition() {
        long pos = position("1");
        // All three hold pos and start flagged: single is not a group, heldGroup also holds a
        // disabled position and freeGroup an enabled one. Only heldGroup is expected to stay
        // flagged.
        DynamicObject single = keyPos("1", "0", pos);
        DynamicObject heldGroup = keyPos("1", "1", pos, position("0"));
        DynamicObject freeGroup = keyPos("1", "1", pos, position("1"));

        fire("{\"boid\":" + pos + ",\"changescene\":1070}");

        assertFalse(flagged(single));
        assertTrue(flagged(heldGroup));
        assertFalse(flagged(freeGroup));
    }

    private static Object fire(String entries) {
        KDBizEvent event = new KDBizEvent();
        event.setSource("[{\"data\":[" + entries + "]}]");
        return new PositionChangeEventServicePlugin().handleEvent(event);
    }

    private static long position(String enable) {
        return id(save("hbpm_positionhrf7", "name", "岗位", "enable", enable, "iscurrentversion", "1"));
    }

    /**
     * Each given position id becomes one mulpos row, and group is stored as the isgroup value.
     */
    private static DynamicObject keyPos(String exceptional, String group, long... positions) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sucp_sucptarget");
        DynamicObject target = helper.generateEmptyDynamicObject();
        target.set("iscurrentversion", "1");
        target.set("isexceptional", exceptional);
        target.set("isgroup", group);
        for (long pos : positions) {
            target.getDynamicObjectCollection("mulpos").addNew().set("fbasedataid", pos);
        }
        helper.saveOne(target);
        return target;
    }

    private static boolean flagged(DynamicObject target) {
        return load("sucp_sucptarget", id(target)).getBoolean("isexceptional");
    }
}
