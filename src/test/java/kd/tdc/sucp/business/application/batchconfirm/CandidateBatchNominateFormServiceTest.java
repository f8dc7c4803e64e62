/*
 * Covers CandidateBatchNominateFormService's after-operation handling for the batch nominate form
 * through run(). run() wraps the rows in a "batchnominate" operation with the given option and the
 * "submit" operation key. form() saves the referenced records, opens a bill with one entry row per
 * status and returns matching candidates, whose billstatus decides whether submit accepts them.
 * Outcomes are checked on the stored candidates and workflow instances, the parent's
 * notifications, and the view's shown results, forms and page cache.
 */
package kd.tdc.sucp.business.application.batchconfirm;

import static org.junit.Assert.assertEquals;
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

public class CandidateBatchNominateFormServiceTest extends BatchFormTestBase {

    /** The nominate form with one entry row per bill status (seq 1..n) and the sucp_candidate objects to submit. */
    private DynamicObject[] form(String... billStatuses) {
        DynamicObject bill = new HRBaseServiceHelper("sucp_batchnominate").generateEmptyDynamicObject();
        DynamicObject target = save("sucp_sucptarget", "name", "财务总监", "iscurrentversion", "1");
        DynamicObject ready = save("sucp_ready", "name", "1年内就绪");
        DynamicObject[] candidates = new DynamicObject[billStatuses.length];
        for (int i = 0; i < billStatuses.length; i++) {
            DynamicObject emp = save("hrpi_employee", "name", "员工" + i, "empnumber", "E" + i);
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            entry.set("seq", i + 1);
            // Unlike the add form, the talent file here has no org, and the sheet has no org
            // column.
            entry.set("talentfile", save("tdcs_talentfile", "employee", id(emp)));
            entry.set("target", id(target));
            entry.set("ready", id(ready));
            entry.set("opinion", "推荐" + i);
            entry.set("result", "优秀");
            candidates[i] = new HRBaseServiceHelper("sucp_candidate").generateEmptyDynamicObject();
            candidates[i].set("employee", id(emp));
            candidates[i].set("target", id(target));
            // The status chosen for each row is the case under test: "A" and "" are submitted,
            // while "C" is refused by the submit operation.
            candidates[i].set("billstatus", billStatuses[i]);
        }
        open(bill);
        return candidates;
    }

    private void run(OperateOption option, DynamicObject[] rows) {
        new CandidateBatchNominateFormService().callValidatorAfterDoOperation(
                new AfterDoOperationEventArgs(new FormOperate("batchnominate", new LocaleString("批量提名"), option)), "submit", rows, plugin);
    }

    @Test
    public void validRowsAreSubmittedAndFormCloses() {
        run(OperateOption.create(), form("A", ""));
        DynamicObject[] saved = rows("sucp_candidate");
        // Both accepted rows are stored in row order with billstatus "B".
        assertEquals(Arrays.asList("员工0:B", "员工1:B"), Arrays.stream(saved)
                .map(c -> c.getString("employee.name") + ":" + c.getString("billstatus")).collect(Collectors.toList()));
        // A workflow instance keyed to the second candidate's id shows that the row with an empty
        // status was also sent into the process.
        assertEquals(1, rows("wf_processinstance", new QFilter("businesskey", "=", saved[1].getString("id"))).length);
        assertEquals(Arrays.asList("提交成功。"), parent.getSuccessNotifications());
        assertEquals(Arrays.asList("refresh"), parent.getInvokedOperations());
        assertTrue(view.isClosed());
    }

    @Test
    public void guardAndAllFailed() {
        OperateOption cancel = OperateOption.create();
        // The value "0" stops the operation as well: no result is shown and nothing is done.
        cancel.setVariableValue("isopcancel", "0");
        run(cancel, form("A"));
        assertTrue(view.getShownOperationResults().isEmpty());
        assertNothingDone();

        // With every row refused, the result is shown under the operation key "submit" with one
        // error per row, and no confirm page opens.
        run(OperateOption.create(), form("C", "C"));
        assertEquals(2, view.getShownOperationResults().get("submit").getAllErrorOrValidateInfo().size());
        assertTrue(view.getShownForms().isEmpty());
        assertNothingDone();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void someRowsFailedOpenConfirmPageWithSheet() throws Exception {
        // One accepted row and one refused row give the counts 1 and 1, while the total label
        // states the two candidates.
        run(OperateOption.create(), form("A", "C"));
        assertEquals(Arrays.asList(1L), failPkIds());
        FormShowParameter page = view.getShownForms().get(0);
        assertEquals(Arrays.asList("共存在2个继任候选人，其中：", "1", "1", "操作确认", "batchnominate"), Arrays.asList(page.getCustomParam("allNumLbl"),
                page.getCustomParam("fitNumLbl"), page.getCustomParam("noFitNumLbl"), page.getCaption(), page.getCloseCallBack().getActionId()));
        assertSame(plugin, page.getCloseCallBack().getPlugin());
        List<String> head = ((List<HRExportHeadObject>) page.getCustomParam("headData")).stream().map(HRExportHeadObject::getKey).collect(Collectors.toList());
        assertEquals(Arrays.asList("ismatch", "failreason", "name", "number", "target", "ready", "opinion", "result"), head);
        List<Map<String, Object>> sheet = (List<Map<String, Object>>) page.getCustomParam("exportData");
        assertEquals(Arrays.asList("是", null, "员工0", "E0", "财务总监", "1年内就绪", "推荐0", "优秀"),
                head.stream().map(sheet.get(0)::get).collect(Collectors.toList()));
        // The refused row's reason is the submit operation's own message.
        assertEquals(Arrays.asList("否", "单据状态不允许提交。", "员工1"),
                Arrays.asList(sheet.get(1).get("ismatch"), sheet.get(1).get("failreason"), sheet.get(1).get("name")));
        assertNothingDone();
    }
}
