/*
 * Tests CandidateBatchIgnoreFormService through a ListView and a bare form plugin, on a store that
 * SucpTestBase clears before each case. select seeds stored candidates, selects them in the list
 * and returns reloaded copies whose status is changed to IGNORED only in memory; statuses then
 * reads back what is stored, which shows whether the service saved those copies. The cases cover
 * the batch_ignore confirmation path, the failure sheet built from an OperationResult, and the
 * batch_nominate path, which saves without asking and uses its own headings.
 */
package kd.tdc.sucp.business.application.batchconfirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListSelectedRow;
import kd.bos.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.sucp.business.SucpTestBase;
import kd.tdc.sucp.common.enums.NominateStatusEnum;

public class CandidateBatchIgnoreFormServiceTest extends SucpTestBase {
    /**
     * Records what the service does to the list: selected rows, confirmation prompts and the forms
     * it shows.
     */
    private final ListView view = new ListView();
    /**
     * An empty anonymous plugin; it only carries the view and serves as the target of the
     * confirmation callback.
     */
    private final AbstractFormPlugin plugin = new AbstractFormPlugin() {};

    /** Stored candidates of the named employees, all selected in the list, as the list operation hands them over. */
    private DynamicObject[] select(String... names) {
        // Binding the plugin here means every case that selects candidates also has the view
        // attached.
        plugin.setView(view);
        DynamicObject[] rows = new DynamicObject[names.length];
        for (int i = 0; i < names.length; i++) {
            // Employee numbers and bill numbers follow the position, so the first candidate has E0
            // and NO0, as the sheet check expects. The stored status is BE_NOMINATE.
            DynamicObject c = save("sucp_candidate", "employee", save("hrpi_employee", "name", names[i], "empnumber", "E" + i),
                    "nominatestatus", NominateStatusEnum.BE_NOMINATE.getStatus(), "billno", "NO" + i);
            // Selects the stored row by primary key, the way a user's list selection would.
            view.getSelectedRows().add(new ListSelectedRow(c.getPkValue()));
            // A fresh copy of the stored row; its status becomes IGNORED only in memory, so the
            // store still says BE_NOMINATE unless the service saves the copy.
            rows[i] = load("sucp_candidate", id(c));
            rows[i].set("nominatestatus", NominateStatusEnum.IGNORED.getStatus());
        }
        return rows;
    }

    /**
     * The operation key is what separates the ignore case from the nominate case; the title and
     * options are the same in every test.
     */
    private static FormOperate op(String key) {
        return new FormOperate(key, new LocaleString("操作"), OperateOption.create());
    }

    /**
     * Stored statuses in store order, used to tell a saved change from one left in memory.
     */
    private static List<String> statuses() {
        return Arrays.stream(rows("sucp_candidate")).map(c -> c.getString("nominatestatus")).collect(Collectors.toList());
    }

    @Test
    public void ignoreWithNoFailureAsksConfirmationAndSavesNothing() {
        // With no failures, batch_ignore must ask first. It shows one OK/Cancel prompt whose
        // callback id is the operation key and whose callback goes to this plugin.
        new CandidateBatchIgnoreFormService().callValidatorAfterDoOperation(
                new AfterDoOperationEventArgs(op("batch_ignore")), "batch_ignore", select("张三", "王五"), plugin);
        assertEquals(Arrays.asList("该候选人不受理后将无法恢复，请确认是否继续？"), view.getConfirmMessages());
        assertEquals(Arrays.asList(MessageBoxOptions.OKCancel), view.getConfirmOptions());
        assertEquals("batch_ignore", view.getConfirmListeners().get(0).getCallBackId());
        assertSame(plugin, view.getConfirmListeners().get(0).getPlugin());
        String beNominate = NominateStatusEnum.BE_NOMINATE.getStatus();
        // Both rows still hold BE_NOMINATE, so nothing is written until the user confirms.
        assertEquals(Arrays.asList(beNominate, beNominate), statuses());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void someFailedSheetListsSelectedCandidates() {
        // An unselected candidate is stored first; the sheet has to be built from the rows passed
        // in, not from the whole table, so this one must not show up.
        save("sucp_candidate", "employee", save("hrpi_employee", "name", "未选中"));
        DynamicObject[] rows = select("张三", "王五", "赵六");
        DynamicObject ready = save("sucp_ready", "name", "1年内就绪");
        // The first candidate is loaded and re-saved with references and NOMINATING status, while
        // rows[0] still holds the in-memory IGNORED copy. The expected sheet shows NOMINATING, so
        // the sheet reads the stored row.
        DynamicObject first = load("sucp_candidate", id(rows[0]));
        first.set("nominatestatus", NominateStatusEnum.NOMINATING.getStatus());
        first.set("org", save("bos_adminorg", "name", "集团"));
        first.set("adminorg", save("bos_adminorg", "name", "财务部"));
        first.set("target", save("sucp_sucptarget", "name", "财务总监", "iscurrentversion", "1"));
        first.set("ready", ready);
        first.set("recsource", save("sucp_recsource", "name", "自荐"));
        first.set("recommandop", "意见");
        first.set("referrer", save("hrpi_employee", "name", "李四"));
        // GregorianCalendar months start at 0, so 0 is January; the sheet must show this as
        // year-month-day with 24-hour time to the second.
        first.set("createtime", new GregorianCalendar(2024, 0, 2, 9, 5, 7).getTime());
        new HRBaseServiceHelper("sucp_candidate").saveOne(first);
        OperationResult result = new OperationResult();
        // Two errors on the same candidate must merge into one sheet row, with the reasons joined
        // by the line separator and the row marked 否. Candidates without an error get 是 and no
        // reason.
        result.addErrorInfo(new OperateErrorInfo("v1", "已提名", 1, rows[1].getPkValue()));
        result.addErrorInfo(new OperateErrorInfo("v2", "流程中", 1, rows[1].getPkValue()));
        new CandidateBatchIgnoreFormService().handleFormValidateResult(result, op("batch_ignore"), "save", OperateOption.create(), plugin, rows);

        // The first form shown carries the column heads; the first three are the match flag, the
        // reason and the name, worded for ignoring.
        List<HRExportHeadObject> head = (List<HRExportHeadObject>) view.getShownForms().get(0).getCustomParam("headData");
        assertEquals(Arrays.asList("ismatch:是否可不受理", "failreason:不可受理的原因", "name:姓名"),
                head.subList(0, 3).stream().map(h -> h.getKey() + ":" + h.getName()).collect(Collectors.toList()));
        List<Map<String, Object>> sheet = (List<Map<String, Object>>) view.getShownForms().get(0).getCustomParam("exportData");
        // Sheet rows follow the selection order and leave out the unselected candidate.
        assertEquals(Arrays.asList("张三", "王五", "赵六"), sheet.stream().map(r -> r.get("name")).collect(Collectors.toList()));
        List<String> keys = Arrays.asList("ismatch", "failreason", "number", "billno", "org", "adminorg", "nominatestatus",
                "target", "ready", "recsource", "recommandop", "recname", "createtime");
        // The referrer's name lands under recname. Status uses its localised description, and
        // references show their names.
        assertEquals(Arrays.asList("是", null, "E0", "NO0", "集团", "财务部", NominateStatusEnum.NOMINATING.getDesc(), "财务总监",
                "1年内就绪", "自荐", "意见", "李四", "2024-01-02 09:05:07"), keys.stream().map(sheet.get(0)::get).collect(Collectors.toList()));
        // The second candidate was never re-saved, so the sheet shows its stored BE_NOMINATE
        // description, not the in-memory IGNORED.
        assertEquals(Arrays.asList("否", "已提名" + System.lineSeparator() + "流程中", NominateStatusEnum.BE_NOMINATE.getDesc()),
                Arrays.asList(sheet.get(1).get("ismatch"), sheet.get(1).get("failreason"), sheet.get(1).get("nominatestatus")));
        // Showing the failure sheet replaces the confirmation prompt.
        assertTrue(view.getConfirmMessages().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void nominateSkipsConfirmationAndHasItsOwnHead() {
        DynamicObject[] rows = select("张三", "王五");
        // With batch_nominate there is no prompt, and the copies are saved at once, so the store
        // now holds the IGNORED status set by select.
        new CandidateBatchIgnoreFormService().callValidatorAfterDoOperation(
                new AfterDoOperationEventArgs(op("batch_nominate")), "save", rows, plugin);
        assertTrue(view.getConfirmMessages().isEmpty());
        String ignored = NominateStatusEnum.IGNORED.getStatus();
        assertEquals(Arrays.asList(ignored, ignored), statuses());

        OperationResult result = new OperationResult();
        // A single error on the first candidate is enough to bring up the sheet, whose heads use
        // the nominate wording.
        result.addErrorInfo(new OperateErrorInfo("v1", "已提名", 0, rows[0].getPkValue()));
        new CandidateBatchIgnoreFormService().handleFormValidateResult(result, op("batch_nominate"), "save", OperateOption.create(), plugin, rows);
        List<HRExportHeadObject> head = (List<HRExportHeadObject>) view.getShownForms().get(0).getCustomParam("headData");
        assertEquals(Arrays.asList("ismatch:是否可提名", "failreason:不可提名的原因", "name:姓名"),
                head.subList(0, 3).stream().map(h -> h.getKey() + ":" + h.getName()).collect(Collectors.toList()));
    }
}
