/*
 * Drives CandidateBatchNewFormService's after-operation handling for the batch add-candidate form,
 * using the view, parent and plugin from BatchFormTestBase. Each test calls form() to save the
 * referenced records and open a bill whose entry rows line up, by seq, with the candidate objects
 * it returns. One test runs the full callValidatorAfterDoOperation path, and the others pass a
 * prepared OperationResult to handleFormValidateResult through handle(). Results are read from the
 * stored sucp_candidate rows, the parent's notifications and operations, and the view's page
 * cache, shown results and shown forms.
 */
package kd.tdc.sucp.business.application.batchconfirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.sucp.common.enums.NominateStatusEnum;

public class CandidateBatchNewFormServiceTest extends BatchFormTestBase {
    /**
     * Every test but the cancel one uses this operation, so its key "batchadd" is the action id
     * the confirm page's close callback must carry.
     */
    private final FormOperate operate = new FormOperate("batchadd", new LocaleString("批量添加"), OperateOption.create());

    /** The batch form with one entry row per named employee (seq 1..n) and the sucp_candidate objects to save. */
    private DynamicObject[] form(String... names) {
        // The bill is built in memory only, and open(bill) at the end hands it to the form, so
        // every entry row has to be filled before that call.
        DynamicObject bill = new HRBaseServiceHelper("sucp_batchcandidate").generateEmptyDynamicObject();
        DynamicObject[] candidates = new DynamicObject[names.length];
        DynamicObject target = save("sucp_sucptarget", "name", "财务总监", "iscurrentversion", "1");
        DynamicObject ready = save("sucp_ready", "name", "1年内就绪");
        for (int i = 0; i < names.length; i++) {
            // Employee numbers run E0, E1 and so on, following the candidate index; the sheet's
            // number column shows them.
            DynamicObject emp = save("hrpi_employee", "name", names[i], "empnumber", "E" + i);
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            // seq is 1-based, while the returned array and the error indexes in failures() are
            // 0-based, so index 1 means the second entry row and candidates[1].
            entry.set("seq", i + 1);
            // The talent file carries both the employee and the organisation whose name fills the
            // sheet's org column.
            entry.set("talentfile", save("tdcs_talentfile", "employee", id(emp), "org", save("bos_adminorg", "name", "集团")));
            entry.set("target", id(target));
            entry.set("ready", id(ready));
            entry.set("referrer", save("hrpi_employee", "name", "李四"));
            entry.set("recsource", save("sucp_recsource", "name", "自荐"));
            entry.set("recommandop", "意见" + i);
            // Each candidate mirrors its entry row and starts in BE_NOMINATE status.
            candidates[i] = new HRBaseServiceHelper("sucp_candidate").generateEmptyDynamicObject();
            candidates[i].set("employee", id(emp));
            candidates[i].set("target", id(target));
            candidates[i].set("ready", id(ready));
            candidates[i].set("nominatestatus", NominateStatusEnum.BE_NOMINATE.getStatus());
        }
        open(bill);
        return candidates;
    }

    /**
     * Reads the varargs as (row index, validator key, message) triples. For example, failures(0,
     * "v1", m1, 1, "v2", m2) yields two errors: row 0 under v1 and row 1 under v2. The length must
     * be a multiple of three, or the loop reads past the end and throws.
     */
    private static OperationResult failures(Object... indexKeyMessage) {
        OperationResult result = new OperationResult();
        for (int i = 0; i < indexKeyMessage.length; i += 3) {
            result.addErrorInfo(new OperateErrorInfo((String) indexKeyMessage[i + 1], (String) indexKeyMessage[i + 2],
                    (Integer) indexKeyMessage[i], 0L));
        }
        return result;
    }

    /**
     * Skips the validators: the given result is handled as if the "save" operation had produced it
     * for these rows.
     */
    private void handle(OperationResult result, DynamicObject[] rows) {
        new CandidateBatchNewFormService().handleFormValidateResult(
                new HandleFormValidateParam(result, operate, "save", OperateOption.create(), plugin, rows));
    }

    @Test
    public void validRowsAreSavedAndFormCloses() {
        DynamicObject[] rows = form("张三", "王五");
        new CandidateBatchNewFormService().callValidatorAfterDoOperation(new AfterDoOperationEventArgs(operate), "save", rows, plugin);
        List<String> saved = Arrays.stream(rows("sucp_candidate")).map(c -> c.getString("employee.name")).collect(Collectors.toList());
        assertEquals(Arrays.asList("张三", "王五"), saved);
        assertEquals(Arrays.asList("添加成功。"), parent.getSuccessNotifications());
        assertEquals(Arrays.asList("refresh"), parent.getInvokedOperations());
        assertTrue(view.isClosed());
    }

    @Test
    public void operationAlreadyCarryingIsopcancelDoesNothing() {
        DynamicObject[] rows = form("张三");
        OperateOption option = OperateOption.create();
        // With isopcancel already set on the option, nothing is validated, saved, shown or closed.
        option.setVariableValue("isopcancel", "1");
        new CandidateBatchNewFormService().callValidatorAfterDoOperation(
                new AfterDoOperationEventArgs(new FormOperate("batchadd", new LocaleString("批量添加"), option)), "save", rows, plugin);
        assertNothingDone();
    }

    @Test
    public void allRowsFailedShowsResultUnderFirstValidator() {
        DynamicObject[] rows = form("张三", "王五");
        // A stale entry is planted so that the test can show the all-failed path removes it.
        view.getPageCache().put("failpkid", "stale");
        OperationResult result = failures(0, "v1", "重复", 1, "v2", "在职");
        handle(result, rows);
        // Errors from two validators are shown once, under the first error's key, as the very
        // result object that was passed in.
        assertEquals(Arrays.asList("v1"), Arrays.asList(view.getShownOperationResults().keySet().toArray()));
        assertSame(result, view.getShownOperationResults().get("v1"));
        assertNull(view.getPageCache().get("failpkid"));
        assertNothingDone();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void someRowsFailedOpenConfirmPageWithSheet() throws Exception {
        DynamicObject[] rows = form("张三", "王五", "赵六");
        // Two errors on the same row index count as one failed row, so of three rows two fit and
        // one does not.
        handle(failures(1, "v1", "重复", 1, "v2", "在职"), rows);
        assertEquals(Arrays.asList(1L), failPkIds());
        FormShowParameter page = view.getShownForms().get(0);
        assertEquals(Arrays.asList("共选中数据：3", "2", "1", "操作确认", "批量添加操作确认数据"), Arrays.asList(page.getCustomParam("allNumLbl"),
                page.getCustomParam("fitNumLbl"), page.getCustomParam("noFitNumLbl"), page.getCaption(), page.getCustomParam("excelName")));
        assertSame(plugin, page.getCloseCallBack().getPlugin());
        assertEquals("batchadd", page.getCloseCallBack().getActionId());
        List<String> head = ((List<HRExportHeadObject>) page.getCustomParam("headData")).stream().map(HRExportHeadObject::getKey).collect(Collectors.toList());
        assertEquals(Arrays.asList("ismatch", "failreason", "name", "number", "org", "target", "ready", "referrer", "recsource", "recommandop"), head);
        List<Map<String, Object>> sheet = (List<Map<String, Object>>) page.getCustomParam("exportData");
        assertEquals(3, sheet.size());
        Map<String, Object> ok = sheet.get(0);
        Map<String, Object> failed = sheet.get(1);
        assertEquals(Arrays.asList("是", null, "张三", "E0", "集团", "财务总监", "1年内就绪", "李四", "自荐", "意见0"),
                head.stream().map(ok::get).collect(Collectors.toList()));
        // Messages for the same row are joined with the platform line separator, in the order the
        // errors were added.
        assertEquals(Arrays.asList("否", "重复" + System.lineSeparator() + "在职", "王五"),
                Arrays.asList(failed.get("ismatch"), failed.get("failreason"), failed.get("name")));
        assertEquals("是", sheet.get(2).get("ismatch"));
        assertNothingDone();
    }
}
