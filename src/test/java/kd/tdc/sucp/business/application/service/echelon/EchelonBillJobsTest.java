/*
 * Tests EchelonApplicationService and EchelonBillApplicationService together on echelon bills and
 * the sucp_echelon pool rows those bills change. Submitting nominations saves the bills, creates
 * in-process pool rows and starts one workflow instance per bill; a refused batch removes both
 * again. Adjust and remove bills mark existing pool rows in process with their change type and
 * description. Further tests cover invokeSave against invokeSubmit, and which unsubmitted bills of
 * a target the user sees under org grants. The last test covers terminate, which undoes the
 * pending pool change and resets the nominated candidate.
 */
package kd.tdc.sucp.business.application.service.echelon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.tdc.sucp.business.SucpTestBase;
import kd.tdc.sucp.common.enums.BillTypeEnum;
import kd.tdc.sucp.common.enums.ChangeTypeEnum;
import kd.tdc.sucp.common.enums.NominateStatusEnum;

public class EchelonBillJobsTest extends SucpTestBase {
    private final EchelonApplicationService echelon = new EchelonApplicationService();
    private final EchelonBillApplicationService bills = new EchelonBillApplicationService();

    /** An unsaved bill of the type for the employee on the target, moving to the ready. */
    private DynamicObject bill(BillTypeEnum type, DynamicObject target, DynamicObject emp, DynamicObject ready) {
        DynamicObject b = bills.generateEmptyDynamicObject();
        b.set("type", type.getNumber());
        b.set("target", id(target));
        b.set("employee", id(emp));
        b.set("toready", id(ready));
        // Status A is the state a bill keeps after a plain save; submit moves it to B, as the
        // invoke test shows.
        b.set("billstatus", "A");
        return b;
    }

    /**
     * Stores a settled, enabled pool row with description d, so tests can tell whether a later
     * change overwrote or restored the description.
     */
    private static DynamicObject pool(DynamicObject target, DynamicObject emp, DynamicObject ready, String isProcess, ChangeTypeEnum type) {
        return save("sucp_echelon", "sucptarget", id(target), "employee", id(emp), "ready", id(ready), "status", "C",
                "enable", "1", "isprocess", isProcess, "changetype", type.getNumber(), "description", "d");
    }

    /**
     * Wraps objects in a DynamicObjectCollection, the argument type of the save and submit
     * methods.
     */
    private static DynamicObjectCollection of(DynamicObject... objects) {
        DynamicObjectCollection c = new DynamicObjectCollection();
        c.addAll(Arrays.asList(objects));
        return c;
    }

    @Test
    public void submitAddEchelonSavesBillsAddsInProcessPoolRowsAndSubmits() {
        DynamicObject target = save("sucp_sucptarget", "iscurrentversion", "1");
        DynamicObject ready = save("sucp_ready", "name", "r1");
        DynamicObject emp = save("hrpi_employee", "name", "e");
        DynamicObject b = bill(BillTypeEnum.NOMINATE, target, emp, ready);
        // The pool row id is generated up front so the test can load the row that submitAddEchelon
        // creates under this echelon_id.
        long echelonId = IDService.get().genLongId();
        b.set("echelon_id", echelonId);
        b.set("talentfileorg", 77L);

        // An empty collection is reported as success.
        assertTrue(echelon.submitAddEchelon(of()));
        assertTrue(echelon.submitAddEchelon(of(b)));
        DynamicObject stored = load("sucp_echelonbill", id(b));
        assertEquals("B", stored.getString("billstatus"));
        // Exactly one workflow instance exists whose businesskey is the bill id as a string.
        assertEquals(1, rows("wf_processinstance", new QFilter("businesskey", "=", String.valueOf(id(b)))).length);
        DynamicObject row = load("sucp_echelon", echelonId);
        assertEquals(id(target), row.getLong("sucptarget_id"));
        assertEquals(id(emp), row.getLong("employee_id"));
        assertEquals(id(ready), row.getLong("ready_id"));
        // The new pool row copies target, employee, ready and talentfileorg from the bill. It is
        // flagged in process and enabled, and it gets the add-successor change type and its fixed
        // description.
        assertTrue(row.getBoolean("isprocess") && row.getBoolean("enable"));
        assertEquals("C", row.getString("status"));
        assertEquals(ChangeTypeEnum.ADD_SUCCESSOR.getNumber(), row.getString("changetype"));
        assertEquals("新增提名", row.getString("description"));
        assertEquals(77L, row.getLong("talentfileorg"));

        // a refused submit deletes the bills and the new pool rows again
        DynamicObject ok = bill(BillTypeEnum.NOMINATE, target, save("hrpi_employee"), ready);
        ok.set("echelon_id", IDService.get().genLongId());
        DynamicObject audited = bill(BillTypeEnum.NOMINATE, target, save("hrpi_employee"), ready);
        audited.set("echelon_id", IDService.get().genLongId());
        // A bill already in status C cannot be submitted, and that failure makes the whole
        // two-bill batch return false.
        audited.set("billstatus", "C");
        assertFalse(echelon.submitAddEchelon(of(ok, audited)));
        // Only the first test's bill and pool row remain; both new bills and their new pool rows
        // are gone.
        assertEquals(1, rows("sucp_echelonbill").length);
        assertEquals(1, rows("sucp_echelon").length);
    }

    @Test
    public void adjustAndRemoveBillsAreSavedAndMarkTheirPoolRowsInProcess() {
        DynamicObject target = save("sucp_sucptarget", "iscurrentversion", "1");
        DynamicObject r1 = save("sucp_ready", "name", "1年内就绪");
        DynamicObject r2 = save("sucp_ready", "name", "2年内就绪");
        DynamicObject emp1 = save("hrpi_employee");
        DynamicObject emp2 = save("hrpi_employee");
        DynamicObject p1 = pool(target, emp1, r1, "0", ChangeTypeEnum.ADD_SUCCESSOR);
        DynamicObject p2 = pool(target, emp2, r1, "0", ChangeTypeEnum.ADD_SUCCESSOR);
        DynamicObject adjust = bill(BillTypeEnum.ADJUST, target, emp1, r2);
        adjust.set("echelon", id(p1));
        DynamicObject remove = bill(BillTypeEnum.REMOVE, target, emp2, r1);
        remove.set("echelon", id(p2));

        // Saving stores the bills with their types, and only the update calls that follow touch
        // the pool rows.
        echelon.saveAdjust(of(adjust));
        echelon.saveRemove(of(remove));
        echelon.updateEchelonInProcessAdjust(adjust);
        echelon.updateEchelonInProcessRemove(remove);

        assertEquals(BillTypeEnum.ADJUST.getNumber(), load("sucp_echelonbill", id(adjust)).getString("type"));
        assertEquals(BillTypeEnum.REMOVE.getNumber(), load("sucp_echelonbill", id(remove)).getString("type"));
        DynamicObject adjusted = load("sucp_echelon", id(p1));
        assertTrue(adjusted.getBoolean("isprocess"));
        assertEquals(ChangeTypeEnum.EDIT_READY.getNumber(), adjusted.getString("changetype"));
        // For an adjustment, ready keeps the old level and the new one sits in toready while the
        // flow runs.
        assertEquals(id(r2), adjusted.getLong("toready_id"));
        assertEquals(id(r1), adjusted.getLong("ready_id"));
        assertEquals("调整梯队至2年内就绪", adjusted.getString("description"));
        DynamicObject removed = load("sucp_echelon", id(p2));
        assertTrue(removed.getBoolean("isprocess"));
        assertEquals(ChangeTypeEnum.REMOVE_SUCCESSOR.getNumber(), removed.getString("changetype"));
        assertEquals("移除提名", removed.getString("description"));
        // A removal leaves ready unchanged.
        assertEquals(id(r1), removed.getLong("ready_id"));
    }

    @Test
    public void invokeSaveKeepsTheBillUnsubmittedInvokeSubmitStartsTheFlow() {
        DynamicObject target = save("sucp_sucptarget", "iscurrentversion", "1");
        DynamicObject ready = save("sucp_ready");
        // An empty array or a null array returns null instead of an operation result.
        assertNull(echelon.invokeSave(new DynamicObject[0], null));
        assertNull(echelon.invokeSubmit(null, null));

        DynamicObject b = bill(BillTypeEnum.NOMINATE, target, save("hrpi_employee"), ready);
        OperateOption option = OperateOption.create();
        assertTrue(echelon.invokeSave(new DynamicObject[]{b}, option).isSuccess());
        // invokeSave writes source 1 into the given option. SuccessorStatusCheckTest shows that
        // the status checks are skipped for an option lacking that variable.
        assertEquals("1", option.getVariableValue("source", null));
        assertEquals("A", load("sucp_echelonbill", id(b)).getString("billstatus"));
        // A save alone starts no workflow.
        assertEquals(0, rows("wf_processinstance").length);

        OperateOption submitOption = OperateOption.create();
        assertTrue(echelon.invokeSubmit(new DynamicObject[]{b}, submitOption).isSuccess());
        assertEquals("1", submitOption.getVariableValue("source", null));
        assertEquals("B", load("sucp_echelonbill", id(b)).getString("billstatus"));
        assertEquals(1, rows("wf_processinstance").length);
    }

    @Test
    public void unsubmittedBillsOfAKeyPositionFollowTheDataRule() {
        DynamicObject target = save("sucp_sucptarget", "iscurrentversion", "1");
        DynamicObject ready = save("sucp_ready");
        DynamicObject granted = save("bos_adminorg", "name", "o1");
        DynamicObject other = save("bos_adminorg", "name", "o2");
        // Grants the user the data permission item on org granted only, so bills of org other stay
        // hidden.
        save("perm_grant", "user", USER, "entitynum", "sucp_echelonbill", "permitem", "47150e89000000ac", "org", id(granted));
        DynamicObject pool = pool(target, save("hrpi_employee"), ready, "0", ChangeTypeEnum.ADD_SUCCESSOR);
        // Of these bills only statuses A and G count as unsubmitted. The B and C bills and the
        // bill on the second target never show up below.
        DynamicObject older = stored(target, granted, "A", 1000L, pool);
        DynamicObject rejected = stored(target, other, "G", 2000L, pool);
        DynamicObject newer = stored(target, granted, "G", 3000L, null);
        stored(target, granted, "B", 4000L, pool);
        stored(target, granted, "C", 5000L, pool);
        stored(save("sucp_sucptarget", "iscurrentversion", "1"), granted, "A", 6000L, null);

        // The visible unsubmitted bills come newest createtime first: newer at 3000, then older at
        // 1000. rejected is hidden because its org is not granted.
        assertEquals(Arrays.asList(id(newer), id(older)), ids(bills.queryByTargetId(id(target))));
        assertEquals(2, echelon.countUnSubmitEchelon(id(target)));
        // An all-org grant lifts the org restriction, so rejected at 2000 joins in its time slot.
        save("perm_grant", "user", USER, "entitynum", "sucp_echelonbill", "permitem", "47150e89000000ac", "isallorg", "1");
        assertEquals(Arrays.asList(id(newer), id(rejected), id(older)), ids(bills.queryByTargetId(id(target))));
        assertEquals(3, echelon.countUnSubmitEchelon(id(target)));
        assertEquals(3, bills.checkExistInUnSubmitList(id(pool)).length);

        // Deleting by id removes the bill itself, so load returns null afterwards.
        echelon.deleteUnSubmitEchelonBill(id(older));
        assertNull(bills.load(id(older)));
        assertEquals(Arrays.asList(id(newer), id(rejected)), ids(bills.queryByTargetId(id(target))));
    }

    /**
     * Saves a bill with the given target, org, status and createtime; a null pool stores 0 as its
     * echelon.
     */
    private static DynamicObject stored(DynamicObject target, DynamicObject org, String status, long time, DynamicObject pool) {
        return save("sucp_echelonbill", "target", id(target), "org", id(org), "billstatus", status,
                "createtime", new Date(time), "echelon", pool == null ? 0L : id(pool));
    }

    private static List<Long> ids(List<DynamicObject> list) {
        return list.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    @Test
    public void terminateUndoesThePoolChangeAndResetsTheCandidate() {
        DynamicObject target = save("sucp_sucptarget", "iscurrentversion", "1");
        DynamicObject r1 = save("sucp_ready");
        DynamicObject r2 = save("sucp_ready");
        DynamicObject emp = save("hrpi_employee");
        // A pool row already in process for the addition that the nomination below carries.
        DynamicObject added = pool(target, emp, r1, "1", ChangeTypeEnum.ADD_SUCCESSOR);
        DynamicObject nominate = bill(BillTypeEnum.NOMINATE, target, emp, r1);
        nominate.set("echelon", id(added));
        nominate.set("billno", "N1");
        assertTrue(echelon.invokeSubmit(new DynamicObject[]{nominate}, null).isSuccess());
        // A candidate in nominating status that points at the bill and its billno; terminate must
        // reset it.
        DynamicObject candidate = save("sucp_candidate", "employee", id(emp), "target", id(target), "ready", id(r1),
                "nominatestatus", NominateStatusEnum.NOMINATING.getStatus(), "bill", id(nominate), "billno", "N1");

        // An empty id array returns null.
        assertNull(echelon.invokeTerminalBill(new Object[0]));
        assertTrue(echelon.invokeTerminalBill(new Object[]{id(nominate)}).isSuccess());
        // Terminating a nomination deletes the pool row it added and returns the candidate to
        // nominatable status with bill 0.
        bills.terminate(bills.load(id(nominate)));
        assertNull(load("sucp_echelon", id(added)));
        DynamicObject reset = load("sucp_candidate", id(candidate));
        assertEquals(NominateStatusEnum.BE_NOMINATE.getStatus(), reset.getString("nominatestatus"));
        assertEquals(0L, reset.getLong("bill_id"));

        DynamicObject moving = pool(target, emp, r1, "1", ChangeTypeEnum.EDIT_READY);
        moving.set("toready", id(r2));
        // Puts the pool row mid-adjustment, with toready r2 stored.
        echelon.updateEchelon(moving);
        DynamicObject b = bill(BillTypeEnum.ADJUST, target, emp, r2);
        b.set("echelon", id(moving));
        b.set("billstatus", "E");
        // Terminating an adjust bill clears isprocess but keeps the change type, toready and
        // original description, and the bill is stored with status E.
        bills.terminate(b);
        DynamicObject back = load("sucp_echelon", id(moving));
        assertFalse(back.getBoolean("isprocess"));
        assertEquals(ChangeTypeEnum.EDIT_READY.getNumber(), back.getString("changetype"));
        assertEquals(id(r2), back.getLong("toready_id"));
        assertEquals("d", back.getString("description"));
        assertEquals("E", load("sucp_echelonbill", id(b)).getString("billstatus"));
    }
}
