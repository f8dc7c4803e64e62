/*
 * Tests the pool views of EchelonApplicationService for one key position seeded with two ready
 * levels. The current view keeps rows under their present ready, newest first, and leaves out
 * in-process additions. The future view adds in-process nominations, moves adjustments to their
 * toready and drops removals. Neither view includes rows in status A or with enable 0.
 * getEntryInfoList turns pool rows into cards with employee details. The last test covers
 * ReadyApplicationService level listing and the multi-target queries.
 */
package kd.tdc.sucp.business.application.service.echelon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.sucp.business.SucpTestBase;
import kd.tdc.sucp.business.application.service.ReadyApplicationService;
import kd.tdc.sucp.common.enums.ChangeTypeEnum;

public class EchelonPoolViewTest extends SucpTestBase {
    private final EchelonApplicationService service = EchelonApplicationService.getInstance();
    /**
     * Set by seedPool, which must run first because the pool helpers read target.
     */
    private DynamicObject target, r1, r2, s, a, b, c, d, e;

    private DynamicObject pool(String status, String enable, DynamicObject emp, DynamicObject ready, DynamicObject toReady,
                               String process, ChangeTypeEnum type, long time) {
        // A null toReady stores null rather than calling id on it.
        return save("sucp_echelon", "sucptarget", id(target), "employee", id(emp), "ready", id(ready),
                "toready", toReady == null ? null : id(toReady), "isprocess", process, "changetype", type.getNumber(),
                "status", status, "enable", enable, "createtime", new Date(time), "description", "d" + time);
    }

    private DynamicObject pool(DynamicObject ready, DynamicObject toReady, String process, ChangeTypeEnum type, long time) {
        // Each row gets a fresh employee named after its time, so only a has the detailed employee
        // data.
        return pool("C", "1", save("hrpi_employee", "name", "E" + time), ready, toReady, process, type, time);
    }

    private static List<Long> ids(List<DynamicObject> list) {
        return list.stream().map(SucpTestBase::id).collect(Collectors.toList());
    }

    private static List<Long> ids(DynamicObject... rows) {
        return ids(Arrays.asList(rows));
    }

    private void seedPool() {
        target = save("sucp_sucptarget", "name", "财务总监", "iscurrentversion", "1");
        // r2 is saved before r1, so listReady returning r1 first must come from index and not from
        // save order.
        r2 = save("sucp_ready", "name", "2年内就绪", "index", 2, "enable", "1", "status", "C");
        r1 = save("sucp_ready", "name", "1年内就绪", "index", 1, "enable", "1", "status", "C");
        // s at 500 is the oldest row, settled at r2.
        s = pool(r2, null, "0", ChangeTypeEnum.ADD_SUCCESSOR, 500);
        DynamicObject emp = save("hrpi_employee", "name", "甲", "empnumber", "E001", "headsculpture", "h.png", "age", 30,
                "gender", id(save("bd_gender", "name", "男")));
        a = pool("C", "1", emp, r1, null, "0", ChangeTypeEnum.ADD_SUCCESSOR, 1000);
        b = pool(r1, null, "0", ChangeTypeEnum.ADD_SUCCESSOR, 3000);
        c = pool(r2, null, "1", ChangeTypeEnum.ADD_SUCCESSOR, 4000);
        // d moves from r1 to r2 and is still in process.
        d = pool(r1, r2, "1", ChangeTypeEnum.EDIT_READY, 2000);
        e = pool(r2, null, "1", ChangeTypeEnum.REMOVE_SUCCESSOR, 5000);
        // A row in status A and a disabled row for a's employee, which no view or count includes.
        pool("A", "1", emp, r1, null, "0", ChangeTypeEnum.ADD_SUCCESSOR, 6000);
        pool("C", "0", emp, r2, null, "1", ChangeTypeEnum.ADD_SUCCESSOR, 7000);
        save("hrpi_empposorgrel", "employee", id(emp), "isprimary", "1", "iscurrentdata", "1",
                "company", id(save("bos_org", "name", "总公司")), "adminorg", id(save("bos_adminorg", "name", "财务部")),
                "position", id(save("hbpm_positionhrf7", "name", "会计")), "job", id(save("hbjm_jobhr", "name", "会计师")));
        save("hrpi_empjobrel", "employee", id(emp), "joblevel", id(save("hbjm_joblevel", "name", "P5")));
        save("hrpi_perserlen", "employee", id(emp), "assignment", id(save("hrpi_assignment", "isprimary", "1")),
                "iscurrentdata", "1", "socialworkage", new BigDecimal("3.21"), "comserviceyear", new BigDecimal("2.00"));
    }

    @Test
    public void currentViewGroupsSettledAndPendingChangesUnderPresentLevelWithCards() {
        seedPool();
        Map<Long, List<DynamicObject>> current = service.getEchelonInfoCurrent(id(target));
        assertEquals(2, current.size());
        // r1 holds b at 3000, d at 2000 and a at 1000; d still counts at r1 because its move is
        // pending. r2 holds removal e at 5000 and s, while the in-process addition c is absent.
        assertEquals(ids(b, d, a), ids(current.get(id(r1))));
        assertEquals(ids(e, s), ids(current.get(id(r2))));
        // Flag 0 asks countEchelon for current-view counts, 3 at r1 and 2 at r2.
        assertEquals(3, (int) service.countEchelon(id(target), id(r1), "0"));
        assertEquals(2, (int) service.countEchelon(id(target), id(r2), "0"));

        List<Map<String, Object>> cards = service.getEntryInfoList(current.get(id(r1)));
        // The third card belongs to a, whose employee has the relation, job level and service
        // length rows.
        Map<String, Object> card = cards.get(2);
        // socialworkage 3.21 shows as 3.3, comserviceyear 2.00 shows as 2, and age 30 shows as the
        // string 30.
        assertEquals(Arrays.asList("0", "d1000", a.getLong("employee"), "1", id(a), new Date(1000), "P5", "甲", "h.png",
                        "E001", "男", "30", "总公司", "财务部", "会计", "会计师", "3.3", "2"),
                Arrays.stream(("isinprocess,description,employee,echelontype,echelon,createtime,level,name,headimg,number,"
                        + "sex,age,company,org,pos,job,workage,companyage").split(",")).map(card::get).collect(Collectors.toList()));
        assertEquals("1", cards.get(1).get("isinprocess"));
        assertEquals("d2000", cards.get(1).get("description"));
        // The card of d has no company key because its employee has no position relation row.
        assertFalse(cards.get(1).containsKey("company"));
    }

    @Test
    public void futureViewAddsPendingNominationsAndMovesAdjustmentsToNewLevel() {
        seedPool();
        Map<Long, List<DynamicObject>> future = service.getEchelonInfoFuture(id(target));
        assertEquals(2, future.size());
        // d leaves r1 for its toready r2, and removal e disappears from r2.
        assertEquals(ids(b, a), ids(future.get(id(r1))));
        assertEquals(ids(s, c, d), ids(future.get(id(r2))));
        // Flag 1 and null both give future-view counts: 2 at r1 and 3 at r2.
        assertEquals(2, (int) service.countEchelon(id(target), id(r1), "1"));
        assertEquals(3, (int) service.countEchelon(id(target), id(r2), null));
        // The successor count of the target matches the future view total of 2 plus 3.
        assertEquals(5, (int) service.countSuccessorByTargetId(id(target)));
    }

    @Test
    public void poolReadsAndReadinessLevels() {
        seedPool();
        DynamicObject off = save("sucp_ready", "name", "停用", "index", 0, "enable", "0", "status", "C");
        save("sucp_ready", "name", "草稿", "index", 3, "enable", "1", "status", "A");
        pool(off, null, "0", ChangeTypeEnum.ADD_SUCCESSOR, 8000);
        ReadyApplicationService ready = new ReadyApplicationService();
        // Only enabled levels in status C are listed, in index order, so the disabled level and
        // the draft level are absent.
        assertEquals(ids(r1, r2), ids(ready.listReady()));
        assertEquals(2, ready.getReadyCounts().length);

        DynamicObject other = save("sucp_sucptarget", "name", "人力总监", "iscurrentversion", "1");
        // Only settled rows come back, and the row at the disabled level off is not among them.
        assertEquals(ids(a, b, s), ids(service.queryByTargetIds(Arrays.asList(id(target), id(other)), "id,ready")));
        // With flag 1 the query returns the in-process rows c, d and e.
        assertEquals(ids(c, d, e), ids(service.getEchelonByTargets(Arrays.asList(id(target), id(other)), "1")));
    }
}
