/*
 * Slide-out form service whose initialization defers entirely to AbstractSlideFormService, so its
 * style keeps the base defaults with no width override.
 */
package kd.tdc.sucp.business.application.formservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tdc.tdcs.bussiness.application.formservice.slideform.AbstractSlideFormService;

public class EcheUnSubmitSlideForm extends AbstractSlideFormService {
    private final static Log LOG = LogFactory.getLog(EcheUnSubmitSlideForm.class);

    @Override
    protected void initSlideFormInfo(String formId) {
        super.initSlideFormInfo(formId);
    }
}
