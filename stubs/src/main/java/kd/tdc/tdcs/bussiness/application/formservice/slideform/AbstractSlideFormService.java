// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.bussiness.application.formservice.slideform;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.tdc.tdcs.common.slideform.SlideFormInfo;

/**
 * Opens a form as a panel sliding in over the view; subclasses adjust its style.
 */
public abstract class AbstractSlideFormService {
    protected SlideFormInfo slideFormInfo;

    protected void initSlideFormInfo(String formId) {
        slideFormInfo = new SlideFormInfo();
    }

    /**
     * Shows the form on the view with the slide style's width.
     */
    public void showSlideForm(IFormView view, String formId) {
        initSlideFormInfo(formId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("width", slideFormInfo.getStyle().getWidth());
        view.showForm(parameter);
    }
}
