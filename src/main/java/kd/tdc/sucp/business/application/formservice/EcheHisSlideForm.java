/*
 * Opens a slide-out form at a fixed 500px width and keeps all other settings from
 * AbstractSlideFormService.
 */
package kd.tdc.sucp.business.application.formservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tdc.tdcs.bussiness.application.formservice.slideform.AbstractSlideFormService;
import kd.tdc.tdcs.common.slideform.SlideFormStyle;

public class EcheHisSlideForm extends AbstractSlideFormService {

    private final static Log LOG = LogFactory.getLog(EcheHisSlideForm.class);

    private static final String WIDTH = "500px";

    @Override
    protected void initSlideFormInfo(String formId) {
        super.initSlideFormInfo(formId);
        // The base call must run first so slideFormInfo and its style exist before the width is
        // replaced.
        SlideFormStyle style = slideFormInfo.getStyle();
        style.setWidth(WIDTH);
        slideFormInfo.setStyle(style);
    }
}
