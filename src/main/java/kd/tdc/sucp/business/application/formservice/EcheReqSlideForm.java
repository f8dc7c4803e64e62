/*
 * Shows a slide-out form 500px wide and otherwise relies on the base slide-form initialization.
 */
package kd.tdc.sucp.business.application.formservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tdc.tdcs.bussiness.application.formservice.slideform.AbstractSlideFormService;
import kd.tdc.tdcs.common.slideform.SlideFormStyle;

public class EcheReqSlideForm extends AbstractSlideFormService {
    private final static Log LOG = LogFactory.getLog(EcheReqSlideForm.class);

    private static final String WIDTH = "500px";

    @Override
    protected void initSlideFormInfo(String formId) {
        super.initSlideFormInfo(formId);
        // The style is read after super.initSlideFormInfo has filled slideFormInfo, changed, then
        // stored back.
        SlideFormStyle style = slideFormInfo.getStyle();
        style.setWidth(WIDTH);
        slideFormInfo.setStyle(style);
    }
}
