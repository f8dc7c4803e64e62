/*
 * Tests EchelonHisApplicationService, which writes echelon history rows from an
 * EchelonHisSaveParam and lists them per target or per employee. Each save writes one row with
 * recordtype 1 for the target and one with recordtype 2 for the employee. Both rows carry a
 * description built from the employee, target and ready names according to the change type.
 * Listings come newest first. The employee listing only shows rows whose target's admin org the
 * user is granted on sucp_sucptarget with the tested permission item, or all of them under an
 * all-org grant.
 */
package kd.tdc.sucp.business.application.service.echelon;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.sucp.business.SucpTestBase;
import kd.tdc.sucp.common.enums.ChangeTypeEnum;

public class EchelonHisApplicationServiceTest extends SucpTestBase {
    private final EchelonHisApplicationService service = new EchelonHisApplicationService();
    /**
     * Reset by seedEmployee before every test and used as the employee of all history rows.
     */
    private DynamicObject emp;

    @Before
    public void seedEmployee() {
        emp = save("hrpi_employee", "name", "张三");
    }

    /**
     * Collects one property from each row in order, so assertions also check the listing order.
     */
    private static List<Object> values(String prop, DynamicObject... rows) {
        return Stream.of(rows).map(r -> r.get(prop)).collect(Collectors.toList());
    }

    private static List<Object> list(Object... values) {
        return Arrays.asList(values);
    }

    @Test
    public void saveWritesTargetAndEmployeeRowsWithDescription() {
        DynamicObject target = save("sucp_sucptarget", "name", "财务总监");
        DynamicObject ready = save("sucp_ready", "name", "1年内就绪");
        // From the three calls in this file, the second and third arguments are the old and new
        // ready. An addition passes null as the old one, and the new one ends up in the row's
        // toready.
        service.save(new EchelonHisSaveParam(target, null, ready, emp, ChangeTypeEnum.ADD_SUCCESSOR, 0L));
        // The all-org grant is what lets listEmployeeHis return the employee row.
        save("perm_grant", "user", USER, "entitynum", "sucp_sucptarget", "permitem", "47150e89000000ac", "isallorg", "1");

        DynamicObject[] his = service.listTargetHis(id(target));
        assertEquals(1, his.length);
        DynamicObject[] empHis = service.listEmployeeHis(id(emp), "sucp");
        assertEquals(1, empHis.length);
        for (DynamicObject row : new DynamicObject[]{his[0], empHis[0]}) {
            assertEquals(list("“张三”被提名“财务总监”的继任者，就绪程度“1年内就绪”", ChangeTypeEnum.ADD_SUCCESSOR.getNumber(),
                    id(target), id(emp), id(ready), USER), list(row.getString("description"),
                    row.getString("changetype"), row.getLong("target"), row.getLong("employee"), row.getLong("toready"),
                    row.getLong("creator")));
        }
        // The target-side row has recordtype 1 and the employee-side row has recordtype 2.
        assertEquals(list("1", "2"), list(his[0].getString("recordtype"), empHis[0].getString("recordtype")));
    }

    @Test
    public void removeAndEditDescriptionsListedNewestFirstAcrossTargets() throws InterruptedException {
        DynamicObject t1 = save("sucp_sucptarget", "name", "财务总监");
        DynamicObject t2 = save("sucp_sucptarget", "name", "人力总监");
        DynamicObject t3 = save("sucp_sucptarget", "name", "销售总监");
        DynamicObject r1 = save("sucp_ready", "name", "1年内就绪");
        DynamicObject r2 = save("sucp_ready", "name", "2年内就绪");
        service.save(new EchelonHisSaveParam(t1, r1, null, emp, ChangeTypeEnum.REMOVE_SUCCESSOR, 0L));
        // The pause gives the removal a strictly earlier createtime, so the newest-first order of
        // the two listed rows is fixed.
        Thread.sleep(20);
        service.save(new EchelonHisSaveParam(t2, r1, r2, emp, ChangeTypeEnum.EDIT_READY, 0L));
        // This row is on t3, which the listing below does not ask for.
        service.save(new EchelonHisSaveParam(t3, null, r1, emp, ChangeTypeEnum.ADD_SUCCESSOR, 0L));

        DynamicObject[] his = service.listTargetHisRecords(Arrays.asList(id(t1), id(t2)));
        // The edit on t2 is newer and comes first, and each change type yields its own description
        // text.
        assertEquals(list("“张三”的就绪程度从“1年内就绪”变更为“2年内就绪”", "“张三”被移除“财务总监”“1年内就绪”继任"),
                values("description", his));
    }

    @Test
    public void employeeHistoryRestrictedToGrantedAdminOrgs() {
        DynamicObject org1 = save("bos_adminorg", "name", "财务部");
        DynamicObject org2 = save("bos_adminorg", "name", "人力部");
        DynamicObject t1 = save("sucp_sucptarget", "name", "财务总监", "adminorg", id(org1));
        DynamicObject t2 = save("sucp_sucptarget", "name", "人力总监", "adminorg", id(org2));
        // h1 and h2 are employee rows on targets in org1 and org2; the recordtype 1 row at 3000 is
        // a target row and never appears in the employee listing.
        DynamicObject h1 = save("sucp_echelonhis", "target", id(t1), "employee", id(emp), "recordtype", "2", "createtime", new Date(1000));
        DynamicObject h2 = save("sucp_echelonhis", "target", id(t2), "employee", id(emp), "recordtype", "2", "createtime", new Date(2000));
        save("sucp_echelonhis", "target", id(t1), "employee", id(emp), "recordtype", "1", "createtime", new Date(3000));
        // Without any grant nothing is listed.
        assertEquals(list(), values("id", service.listEmployeeHis(id(emp), "sucp")));
        save("perm_grant", "user", USER, "entitynum", "sucp_sucptarget", "permitem", "47150e89000000ac", "org", id(org1));
        // The grant on org2 uses a different permission item, so only org1's row h1 becomes
        // visible.
        save("perm_grant", "user", USER, "entitynum", "sucp_sucptarget", "permitem", "other", "org", id(org2));

        assertEquals(list(id(h1)), values("id", service.listEmployeeHis(id(emp), "sucp")));
        save("perm_grant", "user", USER, "entitynum", "sucp_sucptarget", "permitem", "47150e89000000ac", "isallorg", "1");
        // Under the all-org grant both rows appear, with h2 at 2000 ahead of h1 at 1000.
        assertEquals(list(id(h2), id(h1)), values("id", service.listEmployeeHis(id(emp), "sucp")));
    }
}
