// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.bussiness.application.formservice.batchconfirm;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.tdcs.bussiness.infrastructure.utils.ConfirmPageUtil;

/**
 * Batch operations with a trial run: the operation first runs with isopcancel "1" (check only).
 * When every object passes it runs for real; when all fail the errors are shown; when some fail
 * their primary keys are cached under "failpkid" and a confirmation page lists every object with
 * its messages. Subclasses take over a case by returning true from its hook.
 */
public abstract class BatchConfirmBaseFormService {

    public void callValidatorAfterDoOperation(AfterDoOperationEventArgs args, String saveOpKey,
                                              DynamicObject[] dynamicObjectArray, AbstractFormPlugin formPlugin) {
        FormOperate operate = (FormOperate) args.getSource();
        String isOpCancel = operate.getOption().getVariableValue("isopcancel", null);
        if (isOpCancel != null && !isOpCancel.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("isopcancel", "1");
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        OperationResult result = OperationServiceHelper.executeOperate(saveOpKey,
                dynamicObjectArray[0].getDynamicObjectType().getName(), dynamicObjectArray, option);
        handleFormValidateResult(result, operate, saveOpKey, option, formPlugin, dynamicObjectArray);
    }

    public void handleFormValidateResult(OperationResult operationResult, FormOperate operate, String saveOpKey,
                                         OperateOption saveOption, AbstractFormPlugin formPlugin,
                                         DynamicObject[] dynamicObjectArray) {
        IFormView view = formPlugin.getView();
        view.getPageCache().remove("failpkid");
        Set<Integer> failIndexes = operationResult.getValidateResult().getErrorDataIndexs();
        int allRowsSize = dynamicObjectArray.length;
        int failSize = failIndexes.size();
        if (failSize == 0) {
            if (!handleValidateResultForAllSuccess(operationResult, operate, formPlugin)) {
                saveOption.setVariableValue("isopcancel", "0");
                OperationServiceHelper.executeOperate(saveOpKey,
                        dynamicObjectArray[0].getDynamicObjectType().getName(), dynamicObjectArray, saveOption);
            }
            return;
        }
        if (failSize == allRowsSize) {
            if (!handleValidateResultForAllFail(operationResult, operate, formPlugin)) {
                showValidateErrorMessage(operationResult, formPlugin);
            }
            return;
        }
        List<Long> failPkIds = operationResult.getAllErrorOrValidateInfo().stream()
                .map(info -> Long.valueOf(info.getPkValue().toString())).distinct().collect(Collectors.toList());
        view.getPageCache().put("failpkid", SerializationUtils.serializeToBase64(failPkIds));
        if (!handleValidateResultForSomeFail(operationResult, operate, allRowsSize, failSize, formPlugin)) {
            FormShowParameter page = ConfirmPageUtil.getBatchConfirmPage("共选中数据：" + allRowsSize,
                    String.valueOf(allRowsSize - failSize), "符合条件，可操作的数据：", String.valueOf(failSize),
                    "不符合条件，将自动为您跳过的数据：", "确定要继续吗？",
                    operate.getOperateName().getLocaleValue() + "操作确认数据",
                    createExcelExportData(operationResult, operate, formPlugin), createExcelHeadData(operate));
            view.showForm(page);
        }
    }

    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
                                                        AbstractFormPlugin formPlugin) {
        return false;
    }

    protected boolean handleValidateResultForAllFail(OperationResult operationResult, FormOperate operate,
                                                     AbstractFormPlugin formPlugin) {
        return false;
    }

    protected abstract boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
                                                               int allRowsSize, int failSize,
                                                               AbstractFormPlugin formPlugin);

    /**
     * Shows the whole result under the key of the first validator that failed.
     */
    protected void showValidateErrorMessage(OperationResult operationResult, AbstractFormPlugin formPlugin) {
        List<IOperateInfo> infos = operationResult.getAllErrorOrValidateInfo();
        if (!infos.isEmpty()) {
            formPlugin.getView().showOperationResult(operationResult,
                    operationResult.getValidateResult().getValidateErrors().get(0).getValidatorKey());
        }
    }

    protected abstract List<HRExportHeadObject> createExcelHeadData(FormOperate operate);

    protected abstract List<Map<String, Object>> createExcelExportData(OperationResult operationResult,
                                                                       FormOperate operate,
                                                                       AbstractFormPlugin formPlugin);
}
