/*
 * Tests CreateKeyPosBatchFormService.handleFormValidateResult by feeding it a hand-built result
 * map instead of a validator run. form() gives the shared FormView a DataModel with one entry row
 * per picked position or job and returns a plugin bound to that view. result() fills the map keys
 * the service reads. The checks cover the boolean return, the Base64 "failIds" page-cache entry,
 * the summary keys written back into the map, and error notifications.
 */
package kd.tdc.sucp.business.application.batchconfirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.sucp.business.SucpTestBase;

public class CreateKeyPosBatchFormServiceTest extends SucpTestBase {
    /**
     * The view is reused across calls within a test, so the entry cached by the all-success call
     * is still there for the single-failure call to remove.
     */
    private final FormView view = new FormView();
    private final FormOperate operate = new FormOperate("donothing", new LocaleString("确定"), null);

    private AbstractFormPlugin form(String entity, String ref, DynamicObject... picked) {
        DynamicObject data = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (DynamicObject p : picked) {
            data.getDynamicObjectCollection("entryentity").addNew().set(ref, id(p));
        }
        view.setModel(new DataModel(data));
        AbstractFormPlugin plugin = new AbstractFormPlugin() {};
        plugin.setView(view);
        return plugin;
    }

    /**
     * failsize is derived from failIds, so the two always agree.
     */
    private static Map<String, Object> result(List<Long> failIds, List<Long> enableIds, List<Long> existIds) {
        Map<String, Object> map = new HashMap<>();
        map.put("failIds", failIds);
        map.put("failsize", failIds.size());
        map.put("enableIds", enableIds);
        map.put("existIds", existIds);
        return map;
    }

    @Test
    public void partialFailureCachesTheFailedIdsAndWritesTheSummary() {
        // Two of three positions fail. The first is in both enableIds and existIds, yet it gets
        // only the disabled message; the second gets only the already-linked message. So each
        // failed id yields one message, and successSize is 3 - 2 = 1.
        DynamicObject cashier = save("hbpm_positionhrf7", "name", "出纳"), accountant = save("hbpm_positionhrf7", "name", "会计");
        AbstractFormPlugin plugin = form("sucp_batchaddpos", "position", cashier, accountant, save("hbpm_positionhrf7", "name", "文员"));
        List<Long> failed = Arrays.asList(id(cashier), id(accountant));
        Map<String, Object> map = result(failed, Arrays.asList(id(cashier)), failed);
        // The call returns true, fills the summary keys and shows no error notice.
        assertTrue(new CreateKeyPosBatchFormService().handleFormValidateResult(3, new HashMap<>(), map, operate, plugin));
        assertEquals(SerializationUtils.serializeToBase64(failed), view.getPageCache().get("failIds"));
        assertEquals("1", map.get("somefailend"));
        assertEquals(Arrays.asList("岗位&出纳&已被组织禁用，暂时无法启用该关键岗位。", "关键岗位&会计&已被其他关键岗位关联，不能重复关联。"),
                map.get("failMsgList"));
        assertEquals(3, map.get("allRowsSize"));
        assertEquals(1, map.get("successSize"));
        assertTrue(view.getErrorNotifications().isEmpty());
    }

    @Test
    public void singleFailedJobRowShowsItsMessageAndAllSuccessOnlyCachesIds() {
        DynamicObject job = save("hbjm_jobhr", "name", "会计师");
        AbstractFormPlugin plugin = form("sucp_batchaddjob", "job", job);
        CreateKeyPosBatchFormService service = new CreateKeyPosBatchFormService();
        List<Long> none = Collections.emptyList();
        Map<String, Object> ok = result(none, none, none);
        // With no failures, the empty id list is still cached and no somefailend key is written.
        assertTrue(service.handleFormValidateResult(1, new HashMap<>(), ok, operate, plugin));
        assertEquals(SerializationUtils.serializeToBase64(none), view.getPageCache().get("failIds"));
        assertNull(ok.get("somefailend"));

        Map<String, Object> map = result(Arrays.asList(id(job)), Arrays.asList(id(job)), none);
        // When the only row fails, the service returns false, shows the message as an error notice
        // with the job label prefix, and drops the cached failIds.
        assertFalse(service.handleFormValidateResult(1, new HashMap<>(), map, operate, plugin));
        assertEquals(Arrays.asList("职位&会计师&已被组织禁用，暂时无法启用该关键岗位。"), view.getErrorNotifications());
        assertNull(view.getPageCache().get("failIds"));
        assertNull(map.get("somefailend"));
    }
}
