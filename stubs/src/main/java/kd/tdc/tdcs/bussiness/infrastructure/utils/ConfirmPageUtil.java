// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.bussiness.infrastructure.utils;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

public final class ConfirmPageUtil {
    private ConfirmPageUtil() {
    }

    /**
     * The batch confirmation page ("tdcs_batchconfirm"): the labels and counts, and the sheet
     * (head and rows) the user can export, as custom parameters; extra maps add more parameters.
     */
    @SafeVarargs
    public static FormShowParameter getBatchConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl,
                                                        String noFitNumLbl, String noFitLbl, String finalLbl,
                                                        String excelName, List<Map<String, Object>> exportData,
                                                        List<HRExportHeadObject> headData,
                                                        Map<String, Object>... customParams) {
        FormShowParameter page = new FormShowParameter();
        page.setFormId("tdcs_batchconfirm");
        page.setCustomParam("allNumLbl", allNumLbl);
        page.setCustomParam("fitNumLbl", fitNumLbl);
        page.setCustomParam("fitLbl", fitLbl);
        page.setCustomParam("noFitNumLbl", noFitNumLbl);
        page.setCustomParam("noFitLbl", noFitLbl);
        page.setCustomParam("finalLbl", finalLbl);
        page.setCustomParam("excelName", excelName);
        page.setCustomParam("exportData", exportData);
        page.setCustomParam("headData", headData);
        for (Map<String, Object> params : customParams) {
            params.forEach(page::setCustomParam);
        }
        return page;
    }
}
