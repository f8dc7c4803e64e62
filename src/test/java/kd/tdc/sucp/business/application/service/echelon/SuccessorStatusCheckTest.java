/*
 * Tests the successor status checks of EchelonApplicationService on one key position built by
 * seed. checkSuccessorStatus looks up its data itself. checkSuccessorStatusNew takes prefetched
 * departed ids, incumbents, pool rows by target and unsubmitted bills. Both return DEPART,
 * INCUMBENT, IN_ECHELON, IN_OTHER_ECHELON, or null when the employee may be added. Further tests
 * cover getEmployeeIsInEchelon, isCheckExistBills for pending bills, and the per-level limit in
 * isEchelonLimits.
 */
package kd.tdc.sucp.business.application.service.echelon;

import static kd.tdc.sucp.common.enums.AddInEchelonErrorEnum.DEPART;
import static kd.tdc.sucp.common.enums.AddInEchelonErrorEnum.INCUMBENT;
import static kd.tdc.sucp.common.enums.AddInEchelonErrorEnum.IN_ECHELON;
import static kd.tdc.sucp.common.enums.AddInEchelonErrorEnum.IN_OTHER_ECHELON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.sucp.business.SucpTestBase;
import kd.tdc.sucp.business.application.service.CandidateApplicationService;
import kd.tdc.sucp.common.enums.AddInEchelonErrorEnum;
import kd.tdc.sucp.common.enums.BillTypeEnum;
import kd.tdc.sucp.common.enums.ChangeTypeEnum;
import kd.tdc.sucp.common.enums.PositionTypeEnum;

/**
 * One key position (a position and a job in an org) with: a departed employee, the position holder,
 * the job holder, one in the pool at ready 1 (also on a pending removal bill there), one in process
 * at ready 2, one on a pending nomination to ready 1, one on a pending adjustment to ready 2, and
 * one who holds the job in another org.
 */
public class SuccessorStatusCheckTest extends SucpTestBase {
    private final EchelonApplicationService echelon = new EchelonApplicationService();
    private final EchelonBillApplicationService bills = new EchelonBillApplicationService();
    /**
     * These ids are set anew by seed before every test.
     */
    private long t;
    private long r1;
    private long r2;
    private long dep;
    private long inc;
    private long jobHolder;
    private long e1;
    private long e2;
    private long e3;
    private long e4;
    private long free;

    @Before
    public void seed() {
        // Both type rows must exist for the target's typemul entries to refer to position and job.
        save("tdcs_sucptype", "id", PositionTypeEnum.POSITION.getId());
        save("tdcs_sucptype", "id", PositionTypeEnum.JOB.getId());
        long org = id(save("bos_adminorg", "name", "o"));
        long pos = id(save("hbpm_position"));
        long job = id(save("hbjm_job"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sucp_sucptarget");
        DynamicObject target = helper.generateEmptyDynamicObject();
        target.set("iscurrentversion", "1");
        target.getDynamicObjectCollection("typemul").addNew().set("fbasedataid", PositionTypeEnum.POSITION.getId());
        target.getDynamicObjectCollection("typemul").addNew().set("fbasedataid", PositionTypeEnum.JOB.getId());
        target.getDynamicObjectCollection("mulpos").addNew().set("fbasedataid", pos);
        // The job entry binds job to org with jobstatus 1, which makes jobHolder an incumbent
        // while free, holding the job elsewhere, is not.
        DynamicObject entry = target.getDynamicObjectCollection("jobentryentity").addNew();
        entry.set("job", job);
        entry.set("jobstatus", "1");
        entry.set("adminorgjob", org);
        helper.saveOne(target);
        t = id(target);
        r1 = id(save("sucp_ready", "name", "r1"));
        r2 = id(save("sucp_ready", "name", "r2"));
        dep = id(save("hrpi_employee", "isinservice", "0"));
        inc = emp();
        save("hrpi_empposorgrel", "employee", inc, "position", pos, "adminorg", org, "iscurrentdata", "1");
        jobHolder = emp();
        save("hrpi_empposorgrel", "employee", jobHolder, "job", job, "adminorg", org, "iscurrentdata", "1");
        free = emp();
        // free's admin org is a fresh org outside the key position.
        save("hrpi_empposorgrel", "employee", free, "job", job, "adminorg", id(save("bos_adminorg")), "iscurrentdata", "1");
        e1 = emp();
        pool(e1, r1, "0", ChangeTypeEnum.ADD_SUCCESSOR);
        e2 = emp();
        pool(e2, r2, "1", ChangeTypeEnum.EDIT_READY);
        e3 = emp();
        new HRBaseServiceHelper("sucp_echelonbill").saveOne(bill(BillTypeEnum.NOMINATE, e3, r1, "A"));
        e4 = emp();
        // e4's pending adjustment is in status G, which the checks treat as unsubmitted just like
        // A.
        new HRBaseServiceHelper("sucp_echelonbill").saveOne(bill(BillTypeEnum.ADJUST, e4, r2, "G"));
        // A pending removal for e1, who is still settled in the pool at r1.
        new HRBaseServiceHelper("sucp_echelonbill").saveOne(bill(BillTypeEnum.REMOVE, e1, r1, "A"));
        // free's only bill is in status B. free is neither reported by getEmployeeIsInEchelon nor
        // refused by the checks.
        save("sucp_echelonbill", "target", t, "employee", free, "toready", r1, "billstatus", "B");
    }

    private static long emp() {
        return id(save("hrpi_employee", "isinservice", "1"));
    }

    private void pool(long emp, long ready, String isProcess, ChangeTypeEnum type) {
        save("sucp_echelon", "sucptarget", t, "employee", emp, "ready", ready, "status", "C", "enable", "1",
                "isprocess", isProcess, "changetype", type.getNumber());
    }

    private DynamicObject bill(BillTypeEnum type, long emp, long ready, String status) {
        DynamicObject b = bills.generateEmptyDynamicObject();
        b.set("type", type.getNumber());
        b.set("target", t);
        b.set("employee", emp);
        b.set("toready", ready);
        b.set("billstatus", status);
        return b;
    }

    /**
     * Returns the first stored bill of emp; e3 and e4 each have exactly one.
     */
    private DynamicObject storedBill(long emp) {
        return bills.query(new QFilter[]{new QFilter("employee", "=", emp)})[0];
    }

    /**
     * A null bill is replaced by a fresh unsaved bill, so the check treats the call as a new bill.
     */
    private AddInEchelonErrorEnum check(String op, long emp, long ready, OperateOption option, DynamicObject bill) {
        return echelon.checkSuccessorStatus(new CheckSuccessorStatusParam(op, t, emp, ready, option,
                bill == null ? bills.generateEmptyDynamicObject() : bill));
    }

    @Test
    public void liveCheckGivesEachAnswerInOrder() {
        // The checks run in a fixed order. dep is departed and inc and jobHolder are incumbents.
        // e1 sits in the pool at the same ready, r1, while e2 sits in process at r2. free passes.
        assertEquals(DEPART, check("submit", dep, r1, null, null));
        assertEquals(INCUMBENT, check("submit", inc, r1, null, null));
        assertEquals(INCUMBENT, check("submit", jobHolder, r1, null, null));
        assertEquals(IN_ECHELON, check("submit", e1, r1, null, null));
        assertEquals(IN_OTHER_ECHELON, check("submit", e2, r1, null, null));
        // e3's pending nomination to r1 counts on save but not on submit.
        assertEquals(IN_ECHELON, check("save", e3, r1, null, null));
        assertNull(check("submit", e3, r1, null, null));
        assertEquals(IN_OTHER_ECHELON, check("save", e4, r1, null, null));
        assertNull(check("submit", free, r1, null, null));
        // no source on the option, or a stored bill saved again: no duplicate checks
        assertNull(check("submit", e1, r1, OperateOption.create(), null));
        assertNull(check("save", e1, r1, null, storedBill(e3)));
        // Submit still runs the checks for a stored bill, so e1's pool row at r1 gives IN_ECHELON.
        assertEquals(IN_ECHELON, check("submit", e1, r1, null, storedBill(e3)));

        // With flag 1 the list adds employees who only have saved bills, e3 and e4. Flag 0 leaves
        // them out but still holds e2 and the incumbents.
        List<Long> withSaved = echelon.getEmployeeIsInEchelon(t, "1");
        assertTrue(withSaved.containsAll(Arrays.asList(e2, e3, e4, inc, jobHolder)));
        assertFalse(withSaved.contains(free) || withSaved.contains(dep));
        List<Long> withoutSaved = echelon.getEmployeeIsInEchelon(t, "0");
        assertTrue(withoutSaved.containsAll(Arrays.asList(e2, inc, jobHolder)));
        assertFalse(withoutSaved.contains(e3) || withoutSaved.contains(e4));
        // r1 counts 2: e1, counted once despite its pool row and its removal bill, and e3's
        // pending nomination.
        assertEquals(2, echelon.getEchelonLimits(t, r1));
    }

    private Map<Long, List<DynamicObject>> byTarget() {
        return echelon.getEmployeeByTargetIds(Collections.singleton(t));
    }

    private Map<Long, List<DynamicObject>> unSubmitted() {
        return bills.getUnSubmitEmployeeByTargets(Collections.singleton(t));
    }

    private AddInEchelonErrorEnum checkNew(String op, DynamicObject bill, OperateOption option) {
        // Prefetches the data that checkSuccessorStatus would otherwise fetch itself, as a batch
        // caller would do once for many bills.
        CandidateApplicationService candidates = new CandidateApplicationService();
        Set<Long> departs = candidates.getDeparts(new HashSet<>(Arrays.asList(dep, inc, e1, e2, e3, e4, free)));
        return echelon.checkSuccessorStatusNew(new CheckSuccessorStatusNewParam(op, bill, option, departs,
                candidates.getIncumbentMap4Target(Collections.singleton(t)), byTarget(), unSubmitted()));
    }

    /**
     * Changes ready and status of emp's stored bill in memory only, so the bill keeps its stored
     * id.
     */
    private DynamicObject moved(long emp, long ready, String status) {
        DynamicObject b = storedBill(emp);
        b.set("toready", ready);
        b.set("billstatus", status);
        return b;
    }

    @Test
    public void batchCheckWithPrefetchedMapsGivesEachAnswer() {
        assertEquals(DEPART, checkNew("submit", bill(BillTypeEnum.NOMINATE, dep, r1, "A"), null));
        assertEquals(INCUMBENT, checkNew("submit", bill(BillTypeEnum.NOMINATE, inc, r1, "A"), null));
        // An option without source skips the checks even for e1, who would otherwise give
        // IN_ECHELON.
        assertNull(checkNew("submit", bill(BillTypeEnum.NOMINATE, e1, r1, "A"), OperateOption.create()));
        assertEquals(IN_ECHELON, checkNew("submit", bill(BillTypeEnum.NOMINATE, e1, r1, "A"), null));
        assertEquals(IN_OTHER_ECHELON, checkNew("submit", bill(BillTypeEnum.NOMINATE, e2, r1, "A"), null));
        assertNull(checkNew("submit", bill(BillTypeEnum.NOMINATE, free, r1, "A"), null));
        // pending bill in the same ready
        assertEquals(IN_ECHELON, checkNew("submit", bill(BillTypeEnum.NOMINATE, e3, r1, "A"), null));
        // e3's own stored bill does not count against itself on submit or on save.
        assertNull(checkNew("submit", storedBill(e3), null));
        assertNull(checkNew("save", storedBill(e3), null));
        // Once that stored bill carries status B, saving it at r1 reports IN_ECHELON.
        assertEquals(IN_ECHELON, checkNew("save", moved(e3, r1, "B"), null));
        // pending bill in another ready of the key position
        assertEquals(IN_ECHELON, checkNew("save", bill(BillTypeEnum.NOMINATE, e4, r1, "A"), null));
        // The stored G bill of e4 moved to r1 passes on save, but the same bill is refused on
        // submit.
        assertNull(checkNew("save", moved(e4, r1, "G"), null));
        assertEquals(IN_OTHER_ECHELON, checkNew("submit", moved(e4, r1, "G"), null));
    }

    @Test
    public void existingBillsAndTheHundredPerLevelLimit() {
        Map<Long, List<DynamicObject>> pool = byTarget();
        Map<Long, List<DynamicObject>> pending = unSubmitted();
        // On save, a new nomination for e3, who has a pending bill, is flagged; an adjustment for
        // e3 or e3's stored bill is not.
        assertTrue(echelon.isCheckExistBills("save", bill(BillTypeEnum.NOMINATE, e3, r2, "A"), pool, pending));
        assertFalse(echelon.isCheckExistBills("save", bill(BillTypeEnum.ADJUST, e3, r2, "A"), pool, pending));
        assertFalse(echelon.isCheckExistBills("save", storedBill(e3), pool, pending));
        // On submit, an adjustment for e2, whose pool row is in process, is flagged, while a
        // removal for e2 and an adjustment for e1 are not.
        assertTrue(echelon.isCheckExistBills("submit", bill(BillTypeEnum.ADJUST, e2, r1, "A"), pool, pending));
        assertFalse(echelon.isCheckExistBills("submit", bill(BillTypeEnum.REMOVE, e2, r1, "A"), pool, pending));
        assertFalse(echelon.isCheckExistBills("submit", bill(BillTypeEnum.ADJUST, e1, r2, "A"), pool, pending));

        // ready 1 holds e1 (pool and pending removal) and e3 (pending): 2
        Map<String, Long> extra = new HashMap<>();
        // The limit trips only above 100: the r1 count of 2 plus 98 extra makes 100 and passes,
        // while 99 extra makes 101 and returns true.
        assertFalse(echelon.isEchelonLimits(pool, pending, extra, t, r1));
        // Extra counts are keyed by the target id and ready id joined with an underscore.
        extra.put(t + "_" + r1, 98L);
        assertFalse(echelon.isEchelonLimits(pool, pending, extra, t, r1));
        extra.put(t + "_" + r1, 99L);
        assertTrue(echelon.isEchelonLimits(pool, pending, extra, t, r1));
    }
}
