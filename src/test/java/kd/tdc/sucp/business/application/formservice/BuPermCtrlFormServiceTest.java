/*
 * Checks that BuPermCtrlFormService narrows both the list filter and the key-position F7 to the
 * organisations where the test user holds the permission item ITEM on sucp_sucptarget, including
 * their child orgs. Grants are stored as perm_grant rows. passing() applies the single filter
 * produced to a newly saved target row for each org.
 */
package kd.tdc.sucp.business.application.formservice;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.sucp.business.SucpTestBase;

public class BuPermCtrlFormServiceTest extends SucpTestBase {
    private static final String ITEM = "47150e89000000ac";

    private static void grant(DynamicObject org, String item, String allOrg) {
        save("perm_grant", "user", USER, "entitynum", "sucp_sucptarget", "permitem", item, "org", id(org), "isallorg", allOrg);
    }

    /** Which of the orgs pass the single filter when it is applied to a row holding the org in the field. */
    private static List<String> passing(List<QFilter> filters, String field, DynamicObject... orgs) {
        assertEquals(1, filters.size());
        // Each check saves a fresh sucp_sucptarget holding only the org in the given field, so the
        // filter is tested against stored data.
        return Arrays.stream(orgs).filter(o -> filters.get(0).test(save("sucp_sucptarget", field, id(o))))
                .map(o -> o.getString("name")).collect(Collectors.toList());
    }

    @Test
    public void grantedOrgsLimitListAndF7() {
        DynamicObject a = save("bos_adminorg", "name", "A");
        DynamicObject b = save("bos_adminorg", "name", "B");
        DynamicObject c = save("bos_adminorg", "name", "C");
        // The child of A passes with no grant of its own, while C is left out because its grant is
        // for another item.
        DynamicObject sub = save("bos_adminorg", "name", "A1", "parent", id(a));
        grant(a, ITEM, "0");
        grant(b, ITEM, "0");
        grant(c, "other", "0");
        SetFilterEvent e = new SetFilterEvent();
        new BuPermCtrlFormService().setBuFilter(e, "adminorg", "sucp");
        assertEquals(Arrays.asList("A", "B", "A1"), passing(e.getQFilters(), "adminorg", a, b, c, sub));
        BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent();
        new BuPermCtrlFormService().setContainerKeyPositionF7Filter(f7, "sucp");
        assertEquals(Arrays.asList("A", "B", "A1"), passing(f7.getCustomQFilters(), "org", a, b, c, sub));
    }

    @Test
    public void switchedOffOrAllOrgsAddsNothing() {
        grant(save("bos_adminorg", "name", "A"), ITEM, "0");
        // With sucp_rm_bu_perm_ctrl set to "1" no filter is added; switching it to "0" yields one
        // list filter and one F7 filter.
        DynamicObject param = save("tdcs_cfgparam", "number", "sucp_rm_bu_perm_ctrl", "value", "1");
        assertEquals(0, filterCount());
        param.set("value", "0");
        new HRBaseServiceHelper("tdcs_cfgparam").saveOne(param);
        assertEquals(2, filterCount());
        // A single grant with isallorg "1" is enough to drop both filters again.
        grant(save("bos_adminorg", "name", "B"), ITEM, "1");
        assertEquals(0, filterCount());
    }

    /** Filters added by the list and the F7 entry together. */
    private static int filterCount() {
        // Fresh events and services are created on each call, so the counts reflect the store at
        // that moment.
        SetFilterEvent e = new SetFilterEvent();
        new BuPermCtrlFormService().setBuFilter(e, "adminorg", "sucp");
        BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent();
        new BuPermCtrlFormService().setContainerKeyPositionF7Filter(f7, "sucp");
        return e.getQFilters().size() + f7.getCustomQFilters().size();
    }
}
