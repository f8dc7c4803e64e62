/*
 * Exercises CandidateApplicationService against the store set up by SucpTestBase. It covers
 * building and submitting nomination bills, the lookups used before nominating, resolving the
 * incumbents of key positions, and keeping a candidate's status and bill link in step with its
 * bill. Records are saved with save() and read back with load() and rows(), so each test checks
 * stored state and not only return values.
 */
package kd.tdc.sucp.business.application.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.sucp.business.SucpTestBase;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonBillApplicationService;
import kd.tdc.sucp.common.enums.BillTypeEnum;
import kd.tdc.sucp.common.enums.NominateStatusEnum;

public class CandidateApplicationServiceTest extends SucpTestBase {
    private static final String BE = NominateStatusEnum.BE_NOMINATE.getStatus();
    private static final String ING = NominateStatusEnum.NOMINATING.getStatus();
    private final CandidateApplicationService service = new CandidateApplicationService();

    /**
     * Saves a candidate with employee, target, readiness and status, then appends any extra
     * key/value pairs, such as talentfile or referrer.
     */
    private static DynamicObject candidate(DynamicObject emp, DynamicObject target, DynamicObject ready, String status, Object... more) {
        List<Object> values = new ArrayList<>(Arrays.asList("employee", id(emp), "target", id(target), "ready", id(ready),
                "nominatestatus", status));
        values.addAll(Arrays.asList(more));
        return save("sucp_candidate", values.toArray());
    }

    /**
     * Builds one element of the "objectList" that submitNominate reads alongside "geneBillDyArr":
     * the candidate id, its bill and that bill's number.
     */
    private static Map<String, Object> link(DynamicObject candidate, DynamicObject bill) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", id(candidate));
        m.put("bill", bill);
        m.put("billno", bill.getString("billno"));
        return m;
    }

    @Test
    public void nominationBillsAreBuiltForCandidateAndFormRowAndSubmitLinksCandidates() {
        DynamicObject org = save("bos_adminorg", "name", "财务部");
        DynamicObject target = save("sucp_sucptarget", "name", "财务总监", "iscurrentversion", "1");
        DynamicObject ready = save("sucp_ready", "name", "1年内就绪");
        DynamicObject file = save("tdcs_talentfile", "org", id(org));
        DynamicObject zhang = save("hrpi_employee", "name", "张三");
        DynamicObject li = save("hrpi_employee", "name", "李四");
        // Only the first candidate carries the talent file; the second gets it through the form
        // row.
        DynamicObject c1 = candidate(zhang, target, ready, BE, "talentfile", id(file));
        DynamicObject c2 = candidate(li, target, ready, BE);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("sucp_nominaterow");
        row.set("candidate", id(c2));
        row.set("target", id(target));
        row.set("ready", id(ready));
        row.set("talentfile", id(file));
        row.set("opinion", "同意");
        row.set("result", "通过");

        // Both add calls receive the same two numbers; the assertions expect the first bill to use
        // nos[0] and the second nos[1].
        String[] nos = new EchelonBillApplicationService().getBatchNumber(2);
        DynamicObjectCollection bills = new DynamicObjectCollection();
        service.addNominateBill(bills, service.queryPkId(id(c1)), org, nos);
        service.addNominateBillWithReason(new NominateBillWithReasonParam(bills, row, "x", "y", org, nos));

        assertEquals(2, bills.size());
        DynamicObject b1 = bills.get(0);
        DynamicObject b2 = bills.get(1);
        assertEquals(nos[0], b1.getString("billno"));
        assertEquals(nos[1], b2.getString("billno"));
        assertEquals("张三的提名单", b1.getString("name"));
        assertEquals("李四的提名单", b2.getString("name"));
        // desc and nominatedetail are built from the readiness name and the employee name, and the
        // candidate's readiness is both the from and the to level.
        assertEquals("新增1年内就绪提名", b1.getString("desc"));
        assertEquals("张三被提名至1年内就绪", b1.getString("nominatedetail"));
        assertEquals(BillTypeEnum.NOMINATE.getNumber(), b1.getString("type"));
        assertEquals(id(ready), b1.getLong("toready_id"));
        assertEquals(id(ready), b1.getLong("fromready_id"));
        assertEquals(id(target), b1.getLong("target_id"));
        assertEquals(id(org), b1.getLong("org_id"));
        // org_id comes from the org argument, while talentfileorg holds the talent file's org;
        // here both are the same record.
        assertEquals(id(org), b1.getLong("talentfileorg"));
        assertEquals("A", b1.getString("billstatus"));
        assertEquals(id(zhang), b1.getLong("employee_id"));
        assertEquals(id(c1), b1.getLong("candidate_id"));
        assertTrue(b1.getLong("echelon_id") != 0 && b1.getLong("echelon_id") != b2.getLong("echelon_id"));
        // The plain variant leaves the opinion empty, while the reason variant copies opinion and
        // result from the form row.
        assertNull(b1.getString("nominateop"));
        assertEquals(id(li), b2.getLong("employee_id"));
        assertEquals(id(c2), b2.getLong("candidate_id"));
        assertEquals("同意", b2.getString("nominateop"));
        assertEquals("通过", b2.getString("nominateresult"));

        Map<String, Object> map = new HashMap<>();
        map.put("geneBillDyArr", bills);
        map.put("objectList", Arrays.asList(link(c1, b1), link(c2, b2)));
        // Submitting stores both bills in status "B", moves each candidate to NOMINATING, and
        // links it to its bill's id and number.
        service.submitNominate(map, service.queryOriginalBeNominateByIds("", Arrays.asList(id(c1), id(c2))));

        DynamicObject[] stored = rows("sucp_echelonbill");
        assertEquals(2, stored.length);
        assertEquals("B", stored[0].getString("billstatus"));
        DynamicObject linked = load("sucp_candidate", id(c2));
        assertEquals(ING, linked.getString("nominatestatus"));
        assertEquals(id(b2), linked.getLong("bill.id"));
        assertEquals(nos[1], linked.getString("billno"));
        assertEquals(ING, load("sucp_candidate", id(c1)).getString("nominatestatus"));

        // a refused submit (bill already audited) fails with the operation's message and links nothing
        DynamicObject c3 = candidate(zhang, save("sucp_sucptarget", "iscurrentversion", "1"), ready, BE);
        DynamicObjectCollection refused = new DynamicObjectCollection();
        service.addNominateBill(refused, service.queryPkId(id(c3)), org, new String[]{"N9"});
        // Status "C" makes the submit operation refuse the bill, and the service raises that
        // message as a KDBizException.
        refused.get(0).set("billstatus", "C");
        map.put("geneBillDyArr", refused);
        map.put("objectList", Collections.singletonList(link(c3, refused.get(0))));
        try {
            service.submitNominate(map, new DynamicObject[]{service.queryPkId(id(c3))});
            fail();
        } catch (KDBizException e) {
            assertEquals("单据状态不允许提交。", e.getMessage());
        }
        // After the failure, the candidate keeps BE_NOMINATE and no third bill is stored.
        assertEquals(BE, load("sucp_candidate", id(c3)).getString("nominatestatus"));
        assertEquals(2, rows("sucp_echelonbill").length);
    }

    @Test
    public void preChecksAnswerFromTheStore() {
        DynamicObject target = save("sucp_sucptarget", "iscurrentversion", "1");
        DynamicObject ready = save("sucp_ready", "name", "r");
        DynamicObject in = save("hrpi_employee", "isinservice", "1");
        DynamicObject out = save("hrpi_employee", "isinservice", "0");
        DynamicObject be = candidate(in, target, ready, BE);
        DynamicObject ing = candidate(in, save("sucp_sucptarget", "iscurrentversion", "1"), ready, ING);
        candidate(out, target, ready, NominateStatusEnum.IGNORED.getStatus());
        // Only the in-service employee's echelon row has isprocess "0", and existEchelonSuc
        // reports only that employee.
        save("sucp_echelon", "employee", id(in), "sucptarget", id(target), "enable", "1", "isprocess", "0");
        save("sucp_echelon", "employee", id(out), "sucptarget", id(target), "enable", "1", "isprocess", "1");

        // An id with no employee record comes back together with the employee who left service.
        assertEquals(new HashSet<>(Arrays.asList(id(out), 424242L)),
                service.getDeparts(new HashSet<>(Arrays.asList(id(in), id(out), 424242L))));
        // Only candidates not in BE_NOMINATE are returned.
        assertEquals(Collections.singleton(id(ing)), service.getNoBeNominateStatus(new HashSet<>(Arrays.asList(id(be), id(ing)))));
        // The result is keyed by employee. The in-service one has both the BE and the NOMINATING
        // candidate; the other employee's only candidate is IGNORED, so it has no key.
        Map<Long, List<DynamicObject>> existing = service.existCandidate(new HashSet<>(Arrays.asList(id(in), id(out))));
        assertEquals(Collections.singleton(id(in)), existing.keySet());
        assertEquals(2, existing.get(id(in)).size());
        Map<Long, List<DynamicObject>> pool = new EchelonApplicationService().existEchelonSuc(new HashSet<>(Arrays.asList(id(in), id(out))));
        assertEquals(Collections.singleton(id(in)), pool.keySet());
    }

    @Test
    public void incumbentsComeFromPositionsOrFromActiveJobsWithinTheirOrg() {
        DynamicObject org = save("bos_adminorg", "name", "o1");
        DynamicObject otherOrg = save("bos_adminorg", "name", "o2");
        DynamicObject pos = save("hbpm_position", "name", "p");
        DynamicObject job = save("hbjm_job", "name", "j");
        DynamicObject anyOrgJob = save("hbjm_job", "name", "j2");
        DynamicObject offJob = save("hbjm_job", "name", "j3");
        // byPos links a position and also an active job in org, yet only the position's holder is
        // returned, so its job entries play no part once a position is linked.
        DynamicObject byPos = keyPos(pos, job, "1", org);
        // The job entries are an active job bound to org, an active job with no org, and an
        // inactive job.
        DynamicObject byJob = keyPos(null, job, "1", org, anyOrgJob, "1", null, offJob, "0", org);
        DynamicObject empty = keyPos(null);

        long onPos = rel("position", pos, org);
        long onJobInOrg = rel("job", job, org);
        // A holder of the right job in another org is excluded because that entry is bound to org.
        rel("job", job, otherOrg);
        // A job entry without an org accepts a holder in any org.
        long onAnyOrgJob = rel("job", anyOrgJob, otherOrg);
        rel("job", offJob, org);

        // The unknown id 424242 gets no key, which leaves three entries, and a target with neither
        // position nor jobs maps to an empty list.
        Map<Long, List<Long>> map = service.getIncumbentMap4Target(new HashSet<>(Arrays.asList(id(byPos), id(byJob), id(empty), 424242L)));
        assertEquals(3, map.size());
        assertEquals(Collections.singletonList(onPos), map.get(id(byPos)));
        assertEquals(new HashSet<>(Arrays.asList(onJobInOrg, onAnyOrgJob)), new HashSet<>(map.get(id(byJob))));
        // The size check also rules out the same holder being listed twice.
        assertEquals(2, map.get(id(byJob)).size());
        assertTrue(map.get(id(empty)).isEmpty());
    }

    /** A key position with an optional linked position and job entries given as (job, jobstatus, org) triples. */
    private static DynamicObject keyPos(DynamicObject pos, Object... jobs) {
        // A null in the org slot leaves adminorgjob unset; the target is saved so that its id can
        // be looked up.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sucp_sucptarget");
        DynamicObject t = helper.generateEmptyDynamicObject();
        t.set("iscurrentversion", "1");
        if (pos != null) {
            t.getDynamicObjectCollection("mulpos").addNew().set("fbasedataid", id(pos));
        }
        for (int i = 0; i < jobs.length; i += 3) {
            DynamicObject entry = t.getDynamicObjectCollection("jobentryentity").addNew();
            entry.set("job", id((DynamicObject) jobs[i]));
            entry.set("jobstatus", jobs[i + 1]);
            if (jobs[i + 2] != null) {
                entry.set("adminorgjob", id((DynamicObject) jobs[i + 2]));
            }
        }
        helper.saveOne(t);
        return t;
    }

    private static long rel(String sign, DynamicObject posOrJob, DynamicObject org) {
        // Saves an in-service employee with a current relation whose sign field (position or job)
        // points at posOrJob in org, and returns the employee id for comparison.
        DynamicObject emp = save("hrpi_employee", "isinservice", "1");
        save("hrpi_empposorgrel", "employee", id(emp), sign, id(posOrJob), "adminorg", id(org), "iscurrentdata", "1");
        return id(emp);
    }

    @Test
    public void candidateStatusFollowsBillStatusAndReferrerIsTold() {
        DynamicObject target = save("sucp_sucptarget", "iscurrentversion", "1");
        DynamicObject ready = save("sucp_ready", "name", "r");
        DynamicObject emp = save("hrpi_employee", "name", "e");
        DynamicObject referrer = save("hrpi_employee", "name", "ref");
        DynamicObject c = candidate(emp, target, ready, BE, "referrer", id(referrer));
        // This is the same employee on another target, used to show that the update touches only
        // the candidate for the bill's target.
        DynamicObject elsewhere = candidate(emp, save("sucp_sucptarget", "iscurrentversion", "1"), ready, BE);
        DynamicObject bill = save("sucp_echelonbill", "employee", id(emp), "target", id(target), "toready", id(ready),
                "billno", "NO1");
        // Each step is {status before, bill status, expected status, "1" if the candidate must end
        // linked to the bill}. For example, {BE, "B", ING, "1"} turns a BE_NOMINATE candidate into
        // NOMINATING with bill_id set and billno "NO1".
        String[][] steps = {
                {ING, "E", BE, "0"},
                {BE, "C", BE, "0"},
                {BE, "B", ING, "1"},
                {ING, "G", BE, "1"},
                {ING, "C", NominateStatusEnum.NOMINATED.getStatus(), "1"}};
        for (String[] step : steps) {
            // Only the status is reset before each step, so any bill link left by an earlier step
            // carries into the next.
            DynamicObject before = load("sucp_candidate", id(c));
            before.set("nominatestatus", step[0]);
            new HRBaseServiceHelper("sucp_candidate").saveOne(before);
            bill.set("billstatus", step[1]);
            // The second argument is the status the candidate had before this step.
            service.updateCandidateStatus(new DynamicObject[]{bill}, step[0]);
            DynamicObject now = load("sucp_candidate", id(c));
            assertEquals(Arrays.toString(step), step[2], now.getString("nominatestatus"));
            assertEquals(Arrays.toString(step), "1".equals(step[3]) ? id(bill) : 0L, now.getLong("bill_id"));
            assertEquals("1".equals(step[3]) ? "NO1" : null, now.getString("billno"));
        }
        assertEquals(BE, load("sucp_candidate", id(elsewhere)).getString("nominatestatus"));
        DynamicObject[] msgs = rows("msg_message", new QFilter("template", "=", "sucp_nominatecandidate"));
        // Across the five steps, exactly two notifications reach the referrer, each pointing at
        // the candidate.
        assertEquals(2, msgs.length);
        assertEquals(id(referrer), msgs[0].getLong("receiver"));
        assertEquals(id(c), msgs[0].getLong("bizdataid"));

        // Clearing returns the candidate to BE_NOMINATE and removes both the bill and its number.
        service.updateCandidateBIllEmpty(new DynamicObject[]{bill});
        DynamicObject cleared = load("sucp_candidate", id(c));
        assertEquals(BE, cleared.getString("nominatestatus"));
        assertEquals(0L, cleared.getLong("bill_id"));
        assertNull(cleared.getString("billno"));
    }
}
