/*
 * Tests the succession-map service across three areas: org trees built from admin-org parent
 * links, key-position info with incumbents and successors grouped by readiness level, and map
 * settings read from system parameters. Fixture helpers store a current key position that
 * references one position or job, link employees to a position or job as current non-deleted
 * holders, enrol employees in a key position's echelon pool at a readiness level, and create
 * enabled readiness levels with an index. The org nodes returned by getOrgNode feed the
 * key-position loaders, which also write totals back onto those nodes.
 */
package kd.tdc.sucp.business.application.service.posmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.sucp.business.SucpTestBase;
import kd.tdc.sucp.common.entity.EchelonInfo;
import kd.tdc.sucp.common.entity.EchelonPerson;
import kd.tdc.sucp.common.entity.KeyPositionInfo;
import kd.tdc.sucp.common.entity.SucpMapOrgNode;

public class SucpMapApplicationSerciceTest extends SucpTestBase {
    private final SucpMapApplicationSercice service = SucpMapApplicationSercice.getInstance();

    /**
     * Fills the multi-basedata collection named by mul in place before saving. The name "KP" +
     * succount lets the assertions identify each record by its successor count.
     */
    private static DynamicObject keyPos(DynamicObject org, int succount, String enable, String mul, DynamicObject pos) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sucp_sucptarget");
        DynamicObject kp = helper.generateEmptyDynamicObject();
        kp.set("name", "KP" + succount);
        kp.set("adminorg", id(org));
        kp.set("succount", succount);
        kp.set("enable", enable);
        kp.set("iscurrentversion", "1");
        kp.getDynamicObjectCollection(mul).addNew().set("fbasedataid", id(pos));
        helper.saveOne(kp);
        return kp;
    }

    private static DynamicObject holder(String name, String type, DynamicObject pos) {
        DynamicObject emp = save("hrpi_employee", "name", name);
        save("hrpi_empposorgrel", "employee", id(emp), type, id(pos), "iscurrentdata", "1", "isdeleted", "0");
        return emp;
    }

    /**
     * An approved (status "C"), enabled pool entry; process "1" marks an entry that the loaders
     * leave out, as 己 shows below.
     */
    private static DynamicObject pool(DynamicObject kp, DynamicObject emp, DynamicObject ready, String process) {
        return save("sucp_echelon", "sucptarget", id(kp), "employee", id(emp), "ready", id(ready), "isprocess", process,
                "status", "C", "enable", "1");
    }

    /**
     * The index sets the order of the readiness levels in the results, independent of creation
     * order.
     */
    private static DynamicObject ready(int index) {
        return save("sucp_ready", "name", "L" + index, "index", index, "enable", "1", "status", "C");
    }

    private static List<String> names(Stream<String> names) {
        return names.collect(Collectors.toList());
    }

    @Test
    public void orgTreeFromRootOrFromSubOrg() {
        DynamicObject root = save("bos_adminorg", "name", "集团");
        DynamicObject fin = save("bos_adminorg", "name", "财务部", "parent", id(root));
        save("bos_adminorg", "name", "会计科", "parent", id(fin));
        save("bos_adminorg", "name", "人力部", "parent", id(root));

        // Root 0 with depth 2 starts at the top org, whose parent id is "0", and nests children
        // two levels deep. Item2 is the flat list of all four nodes.
        Tuple<SucpMapOrgNode, List<SucpMapOrgNode>> tree = service.getOrgNode(0, 2);
        SucpMapOrgNode top = tree.getItem1();
        assertEquals(Arrays.asList("集团", "0", String.valueOf(id(root))), Arrays.asList(top.getName(), top.getParentId(), top.getId()));
        assertEquals(Arrays.asList("财务部", "人力部"), names(top.getSubOrgs().stream().map(SucpMapOrgNode::getName)));
        assertEquals(Arrays.asList("会计科"), names(top.getSubOrgs().get(0).getSubOrgs().stream().map(SucpMapOrgNode::getName)));
        assertEquals(4, tree.getItem2().size());

        // Starting from 财务部 with depth 1 gives its one child, and the flat list holds 2 nodes.
        tree = service.getOrgNode(id(fin), 1);
        assertEquals(Arrays.asList("财务部", String.valueOf(id(root)), 1), Arrays.asList(tree.getItem1().getName(),
                tree.getItem1().getParentId(), tree.getItem1().getSubOrgs().size()));
        assertEquals(2, tree.getItem2().size());
    }

    @Test
    public void keyPositionsGetIncumbentsAndSuccessorsPerLevel() {
        DynamicObject org = save("bos_adminorg", "name", "财务部");
        // r2 is created before r1 so that the level order in the results must come from the index.
        DynamicObject r2 = ready(2), r1 = ready(1);
        DynamicObject pos = save("hbpm_positionhrf7", "name", "财务总监");
        DynamicObject job = save("hbjm_jobhr", "name", "财务经理");
        // Successor counts: kp1 has 2, the job key position 3 and the disabled one 7. The node
        // total of 5 is 2 + 3, so the disabled record is not summed.
        DynamicObject kp1 = keyPos(org, 2, "1", "mulpos", pos);
        keyPos(org, 3, "1", "muljob", job);
        keyPos(org, 7, "0", "mulpos", pos);
        long primary = id(save("hrpi_assignment", "isprimary", "1"));
        DynamicObject inc = holder("甲", "position", pos);
        // 乙 is marked deleted, so 甲 stays the only incumbent of pos.
        save("hrpi_empposorgrel", "employee", id(save("hrpi_employee", "name", "乙")), "position", id(pos),
                "iscurrentdata", "1", "isdeleted", "1");
        holder("丙", "job", job);
        save("hrpi_empentrel", "employee", id(inc), "laborreltype", id(save("hbss_laborreltype", "name", "全职")), "iscurrentdata", "1");
        // A service length of 3.25 years is expected back as 3.3, i.e. rounded to one decimal
        // place with the half rounded up.
        save("hrpi_perserlen", "employee", id(inc), "assignment", primary, "iscurrentdata", "1", "comserviceyear", new BigDecimal("3.25"));
        DynamicObject s1 = save("hrpi_employee", "name", "丁");
        // 丁 reaches level r1 through an approved bill whose candidate row supplies the
        // recommendation source. The primary, latest, current relation below supplies 会计主管 as his
        // position name.
        DynamicObject bill = save("sucp_echelonbill", "echelon", id(pool(kp1, s1, r1, "0")), "billstatus", "C");
        save("sucp_candidate", "bill", id(bill), "employee", id(s1), "recsource", id(save("tdcs_recsource", "name", "内部推荐")));
        save("sucp_successor", "employee", id(s1));
        save("hrpi_empposorgrel", "employee", id(s1), "position", id(save("hbpm_positionhrf7", "name", "会计主管")),
                "assignment", primary, "isprimary", "1", "isseqlatestrecord", "1", "iscurrentdata", "1");
        DynamicObject s2 = save("hrpi_employee", "name", "戊");
        // 戊 at level r2 has no candidate row, so his source is expected as an empty string.
        pool(kp1, s2, r2, "0");
        pool(kp1, save("hrpi_employee", "name", "己"), r1, "1");

        List<SucpMapOrgNode> nodes = service.getOrgNode(0, 1).getItem2();
        List<KeyPositionInfo> infos = service.loadKeyPositionInfo(nodes);
        assertEquals(Arrays.asList("KP2", "KP3"), names(infos.stream().map(KeyPositionInfo::getName)));
        assertEquals(5, nodes.get(0).getSuccount());
        assertEquals(infos, nodes.get(0).getSucpTargetInfo());
        KeyPositionInfo k1 = infos.get(0);
        assertEquals(1, k1.getIncumbents().size());
        assertEquals(Arrays.asList("甲", "全职", 3.3), Arrays.asList(k1.getIncumbents().get(0).getName(),
                k1.getIncumbents().get(0).getLaborreltype(), k1.getIncumbents().get(0).getServicelen()));
        assertEquals(Arrays.asList("丙"), names(infos.get(1).getIncumbents().stream().map(i -> i.getName())));
        assertTrue(infos.get(1).getSuccessors().isEmpty());
        List<EchelonInfo> levels = k1.getSuccessors();
        assertEquals(Arrays.asList(String.valueOf(id(r1)), String.valueOf(id(r2))), names(levels.stream().map(EchelonInfo::getId)));
        assertEquals(1, levels.get(0).getEchelonPerson().size());
        EchelonPerson p1 = levels.get(0).getEchelonPerson().get(0);
        assertEquals(Arrays.asList(String.valueOf(id(s1)), "丁", "内部推荐", "会计主管"),
                Arrays.asList(p1.getEmployeeId(), p1.getName(), p1.getRecsource(), p1.getPositionName()));
        EchelonPerson p2 = levels.get(1).getEchelonPerson().get(0);
        assertEquals(Arrays.asList(String.valueOf(id(s2)), ""), Arrays.asList(p2.getEmployeeId(), p2.getRecsource()));

        // The detail loader reports one incumbent and one person on each level for kp1.
        KeyPositionInfo detail = service.loadKeyPositionDetail(id(kp1));
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(detail.getIncumbentCount(),
                detail.getSuccessors().get(0).getEchelonPersonCount(), detail.getSuccessors().get(1).getEchelonPersonCount()));
    }

    @Test
    public void lightLoaderKeepsTwoPerListButCountsAll() {
        DynamicObject org = save("bos_adminorg", "name", "财务部");
        DynamicObject r1 = ready(1);
        ready(2);
        DynamicObject pos = save("hbpm_positionhrf7", "name", "财务总监");
        DynamicObject kp = keyPos(org, 3, "1", "mulpos", pos);
        for (String name : new String[]{"甲", "乙", "丙"}) {
            pool(kp, holder(name, "position", pos), r1, "0");
        }
        KeyPositionInfo info = service.loadKeyPositionBaseInfo(service.getOrgNode(0, 1).getItem2()).get(0);
        assertEquals(Arrays.asList(2, 3), Arrays.asList(info.getIncumbents().size(), info.getIncumbentCount()));
        EchelonInfo l1 = info.getSuccessors().get(0), l2 = info.getSuccessors().get(1);
        assertEquals(Arrays.asList(2, 3, 0, 0), Arrays.asList(l1.getEchelonPerson().size(), l1.getEchelonPersonCount(),
                l2.getEchelonPerson().size(), l2.getEchelonPersonCount()));
    }

    @Test
    public void mapSettingsComeFromSucpSystemParameters() {
        // A maplevelmax stored under app "tdcs" must be ignored, since 5 from "sucp" is expected.
        save("sys_param", "app", "tdcs", "key", "maplevelmax", "value", "9");
        String[] params = {"mapleveldefault", "3", "lastlevelshowtype", "2", "maplevelmax", "5", "isshowsuccount", "1"};
        for (int i = 0; i < params.length; i += 2) {
            save("sys_param", "app", "sucp", "key", params[i], "value", params[i + 1]);
        }
        // The default level, the maximum level and the show-count flag come back as integers,
        // while the last-level show type stays a string.
        assertEquals(Arrays.asList(3, "2", 5, 1), Arrays.asList(service.getDefaultLevel(), service.getLastLevelShowType(),
                service.getMaxLevel(), service.getIsShowSucCount()));
    }
}
