/*
 * Tests of JobChangeEventServicePlugin that build key positions linked to jobs with two versions
 * each, fire one event listing every job's before and after version, and check each key position's
 * isexceptional flag and version rows afterwards. keyPos both stores the fixtures and appends the
 * job's JSON entry to entries. fire sends every entry gathered so far in a single event, so all
 * keyPos calls must come before fire.
 */
package kd.tdc.sucp.business.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.sucp.business.SucpTestBase;

public class JobChangeEventServicePluginTest extends SucpTestBase {
    /**
     * JSON objects gathered by keyPos for fire; JUnit 4 makes a new test instance for each test
     * method, so each test starts with an empty list.
     */
    private final List<String> entries = new ArrayList<>();

    @Test
    public void disabledJobFlagsKeyPositionsHoldingIt() {
        // Not flagged, job goes from enabled to disabled: the flag is expected to be set, and the
        // earlier state kept as exactly one non-current row whose boid is the target's id.
        DynamicObject target = keyPos("0", "1", "0");

        assertNull(fire());

        assertTrue(flagged(target));
        assertEquals(1, rows("sucp_sucptarget", new QFilter("boid", "=", id(target)), new QFilter("iscurrentversion", "=", "0")).length);
    }

    @Test
    public void enabledJobClearsFlagEvenOfGroupAndUnchangedFlagDoesNothing() {
        // Flagged group whose job goes from disabled to enabled. The loop adds one enabled and one
        // disabled position to it, yet the flag is still expected to clear, so for job changes the
        // group's positions do not keep the flag.
        DynamicObject group = keyPos("1", "0", "1");
        group.set("isgroup", "1");
        for (String enable : new String[]{"1", "0"}) {
            group.getDynamicObjectCollection("mulpos").addNew().set("fbasedataid",
                    id(save("hbpm_positionhrf7", "enable", enable, "iscurrentversion", "1")));
        }
        // Saved again so that isgroup and the added mulpos rows reach storage before the event is
        // fired.
        new HRBaseServiceHelper("sucp_sucptarget").saveOne(group);
        // Jobs whose enable does not change: the flag must stay as it was, on for one and off for
        // the other, and neither may get an old version row.
        DynamicObject stillOn = keyPos("1", "1", "1");
        DynamicObject stillOff = keyPos("0", "0", "0");

        fire();

        assertFalse(flagged(group));
        assertTrue(flagged(stillOn));
        assertFalse(flagged(stillOff));
        assertEquals(0, rows("sucp_sucptarget", new QFilter("iscurrentversion", "=", "0"),
                new QFilter("boid", "in", new Long[]{id(stillOn), id(stillOff)})).length);
    }

    /** A current key position holding a job whose enable went from before to after; the job's boid is its first row's id. */
    private DynamicObject keyPos(String exceptional, String before, String after) {
        HRBaseServiceHelper jobs = new HRBaseServiceHelper("hbjm_jobhr");
        // The first row gets its own id as boid and is saved again, so the later row with the same
        // boid is a second version of the same job; that id is also what muljob and the event's
        // boid refer to.
        DynamicObject first = save("hbjm_jobhr", "enable", before);
        first.set("boid", id(first));
        jobs.saveOne(first);
        DynamicObject next = save("hbjm_jobhr", "boid", id(first), "enable", after);
        // Example: a first row with id 5 and a next row with id 6 give
        // {"boid":5,"beforeversion":5,"afterversion":6}.
        entries.add("{\"boid\":" + id(first) + ",\"beforeversion\":" + id(first) + ",\"afterversion\":" + id(next) + "}");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sucp_sucptarget");
        DynamicObject target = helper.generateEmptyDynamicObject();
        target.set("iscurrentversion", "1");
        target.set("isexceptional", exceptional);
        target.getDynamicObjectCollection("muljob").addNew().set("fbasedataid", id(first));
        helper.saveOne(target);
        return target;
    }

    private Object fire() {
        KDBizEvent event = new KDBizEvent();
        // All entries go into the data array of one object, so a single event covers every keyPos
        // call made so far.
        event.setSource("[{\"data\":[" + String.join(",", entries) + "]}]");
        return new JobChangeEventServicePlugin().handleEvent(event);
    }

    private static boolean flagged(DynamicObject target) {
        return load("sucp_sucptarget", id(target)).getBoolean("isexceptional");
    }
}
