/*
 * Checks that each slide-form service opens exactly one form, with the requested form id, into a
 * fresh FormView, and that the history and request panels pass a "500px" width custom parameter.
 * open() holds the shared assertions, and the unsubmit panel is checked only by those.
 */
package kd.tdc.sucp.business.application.formservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.tdc.sucp.business.SucpTestBase;
import kd.tdc.tdcs.bussiness.application.formservice.slideform.AbstractSlideFormService;

public class SlideFormTest extends SucpTestBase {

    private static FormShowParameter open(AbstractSlideFormService service, String formId) {
        FormView view = new FormView();
        service.showSlideForm(view, formId);
        assertEquals(1, view.getShownForms().size());
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals(formId, shown.getFormId());
        return shown;
    }

    @Test
    public void historyAndRequestPanelsAre500pxWide() {
        assertEquals("500px", open(new EcheHisSlideForm(), "sucp_echelonhis").getCustomParam("width"));
        assertEquals("500px", open(new EcheReqSlideForm(), "sucp_echelonreq").getCustomParam("width"));
        open(new EcheUnSubmitSlideForm(), "sucp_unsubmit");
    }
}
