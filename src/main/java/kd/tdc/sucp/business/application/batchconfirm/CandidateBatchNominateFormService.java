/*
 * Runs batch candidate nomination in two passes. First, callValidatorAfterDoOperation executes the
 * save operation with isopcancel "1". Then handleFormValidateResult sorts the outcome by how many
 * rows failed. If none failed, the same operation runs again with isopcancel "0" and the form
 * closes and refreshes its parent. If all failed, the errors are shown. If some failed, their
 * indexes are cached under "failpkid" and a confirmation page opens. That page's export sheet
 * comes from createExcelHeadData and createExcelExportData, whose column keys must match, and
 * failure messages are joined to entry rows by data index.
 */
package kd.tdc.sucp.business.application.batchconfirm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.bussiness.application.formservice.batchconfirm.BatchConfirmBaseFormService;
import kd.tdc.tdcs.bussiness.infrastructure.utils.ConfirmPageUtil;

/**
 * 候选人批量提名服务类
 *
 */
public class CandidateBatchNominateFormService extends BatchConfirmBaseFormService {

    private static final Log LOGGER = LogFactory.getLog(CandidateBatchNominateFormService.class);

    /**
     * 处理预校验结果
     * 全部成功时执行提交并关闭表单，全部失败时显示错误信息，
     * 部分失败时缓存失败数据下标并显示批量确认页
     * @param param
     *      操作结果          operationResult
     *      操作对象          operate
     *      提交的opkey       saveOpKey
     *      提交的option      saveOption
     *      formPlugin       表单插件
     *      数据             dynamicObjectArray
     */
    public void handleFormValidateResult(HandleFormValidateParam param) {
        OperationResult operationResult = param.getOperationResult();
        FormOperate operate = param.getOperate();
        String saveOpKey = param.getSaveOpKey();
        OperateOption saveOption = param.getSaveOption();
        AbstractFormPlugin formPlugin = param.getFormPlugin();
        DynamicObject[] dynamicObjectArray = param.getDynamicObjectArray();
        IFormView formView = formPlugin.getView();
        // allRowsSize counts every submitted object. It is compared with the failure count below
        // to tell the all-fail case from the partial one.
        int allRowsSize = dynamicObjectArray.length;
        // Cleared first so failure indexes from an earlier attempt never survive into an
        // all-success or all-fail outcome; only the partial branch writes the key back.
        formView.getPageCache().remove("failpkid");
        // 校验失败的数据下标
        Set<Integer> validateErrors = operationResult.getValidateResult().getErrorDataIndexs();
        // The values are the positions of failing objects in dynamicObjectArray, not their ids,
        // despite the cache key. A null or empty index set leaves the list empty, so failSize is
        // 0.
        List<Long> failPkId = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(validateErrors)) {
            failPkId = validateErrors.stream().map(Long::valueOf).collect(Collectors.toList());
        }
        int failSize = failPkId.size();
        // 全部成功
        if (failSize == 0) {
            // The inherited hook may take over the all-success case. Only when it returns false is
            // the operation executed again, on the same option object the first pass built, with
            // isopcancel switched from "1" to "0". The form is closed either way.
            if (!handleValidateResultForAllSuccess(operationResult, operate, formPlugin)) {
                // 执行校验及提交
                saveOption.setVariableValue("isopcancel", "0");
                saveOption.setVariableValue("ishasright", "true");
                saveOption.setVariableValue("skipCheckDataPermission", "true");
                OperationServiceHelper.executeOperate(saveOpKey,
                        dynamicObjectArray[0].getDynamicObjectType().getName(),
                        dynamicObjectArray, saveOption);
            }
            // 关闭表单并刷新列表
            closeForm(formView);
            return;
        }
        // 全部失败
        if (failSize == allRowsSize) {
            // Every row failed, so nothing is submitted. Unless the inherited hook handles it, the
            // override below shows the collected errors.
            if (!handleValidateResultForAllFail(operationResult, operate, formPlugin)) {
                this.showValidateErrorMessage(operationResult, formPlugin);
            }
            return;
        }
        // 部分失败
        String failPkIdString = SerializationUtils.serializeToBase64(failPkId);
        formView.getPageCache().put("failpkid", failPkIdString);
        // The override in this class always returns false, so the default confirmation page is
        // always shown in the partial case.
        if (!handleValidateResultForSomeFail(operationResult, operate, allRowsSize, failSize, formPlugin)) {
            showBatchConfirmPageDefault(operationResult, operate, allRowsSize, failSize, formPlugin);
        }
    }

    /**
     * 关闭表单触发列表数据刷新
     * @param formView 表单视图
     */
    private void closeForm(IFormView formView) {
        // The notification and refresh are queued on the parent view. sendFormAction hands them to
        // the parent before this view is closed.
        formView.getParentView().showSuccessNotification(ResManager.loadKDString(
                "提交成功。",
                "CandidateBatchNominateFormService_15", "tdc-sucp-formplugin"));
        formView.getParentView().invokeOperation("refresh");
        formView.sendFormAction(formView.getParentView());
        formView.close();
    }

    /**
     * 校验报错的时候，显示所有的报错信息
     *
     * @param operationResult 操作结果
     */
    @Override
    protected void showValidateErrorMessage(OperationResult operationResult, AbstractFormPlugin formPlugin) {
        IFormView listView = formPlugin.getView();
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // With no error or validation info at all there is nothing to display, so the method
        // returns silently.
        if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
            return;
        }
        // The whole result is shown, keyed by the validator key of the first validation error.
        listView.showOperationResult(operationResult,
                operationResult.getValidateResult().getValidateErrors().get(0).getValidatorKey());
    }

    /**
     * 部分失败时显示批量确认页
     * allRowsSize-候选人总数
     * failSize-不符合条件的数量
     * @param operationResult
     * @param operate
     * @param allRowsSize
     * @param failSize
     * @param formPlugin
     */
    private void showBatchConfirmPageDefault(OperationResult operationResult, FormOperate operate,
                                             int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        String opName = operate.getOperateName().getLocaleValue();
        // 提示信息-全部
        String allNumLbl = ResManager.loadKDString("共存在{0}个继任候选人，其中：",
                "CandidateBatchNominateFormService_1", "tdc-sucp-business" ,allRowsSize);
        // The fitting count is derived rather than counted. For example, 5 rows with 2 failures
        // give "3" fitting and "2" not fitting.
        String fitNumLbl = (allRowsSize - failSize) + "";
        String fitLbl = ResManager.loadKDString("人符合条件，可提交流程，",
                "CandidateBatchNominateFormService_2", "tdc-sucp-business");
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("人不符合条件，将自动为您排除",
                "CandidateBatchNominateFormService_3", "tdc-sucp-business");
        // The export file name embeds the operation's localized name.
        String excelName = ResManager.loadKDString("{0}操作确认数据",
                "CandidateBatchNominateFormService_4", "tdc-sucp-business", opName);
        String finalLbl = ResManager.loadKDString("点击确认将会提交单据，该操作不可撤销，确定要继续吗？",
                "CandidateBatchNominateFormService_5", "tdc-sucp-business");
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl,
                noFitNumLbl, noFitLbl , finalLbl, excelName, exportDataList, headDataList);
        // The callback carries the triggering operation's key, so the plugin can tell which
        // operation the confirmation page was closed for.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, operate.getOperateKey()));
        confirmPage.setCaption(ResManager.loadKDString("操作确认",
                "CandidateBatchNominateFormService_6", "tdc-sucp-business"));
        formPlugin.getView().showForm(confirmPage);
    }

    /**
     * 创建导出数据的表头
     * @param operate 操作
     * @return 表头数据
     */
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        // Each head key names a column and must equal a key written into every row map by
        // createExcelExportData; a mismatch leaves that column empty.
        List<HRExportHeadObject> headDataList = new ArrayList<>(16);
        headDataList.add(new HRExportHeadObject("ismatch", ResManager.loadKDString("是否可提名",
                "CandidateBatchNominateFormService_7", "tdc-sucp-business")));
        headDataList.add(new HRExportHeadObject("failreason", ResManager.loadKDString("不可提名的原因",
                "CandidateBatchNominateFormService_8", "tdc-sucp-business")));
        headDataList.add(
                new HRExportHeadObject("name", ResManager.loadKDString("姓名",
                        "CandidateBatchNominateFormService_9", "tdc-sucp-business")));
        headDataList.add(
                new HRExportHeadObject("number", ResManager.loadKDString("工号",
                        "CandidateBatchNominateFormService_10", "tdc-sucp-business")));
        headDataList.add(
                new HRExportHeadObject("target", ResManager.loadKDString("关键岗位",
                        "CandidateBatchNominateFormService_11", "tdc-sucp-business")));
        headDataList.add(
                new HRExportHeadObject("ready", ResManager.loadKDString("就绪程度",
                        "CandidateBatchNominateFormService_12", "tdc-sucp-business")));
        headDataList.add(
                new HRExportHeadObject("opinion", ResManager.loadKDString("推荐意见",
                        "CandidateBatchNominateFormService_13", "tdc-sucp-business")));
        headDataList.add(
                new HRExportHeadObject("result", ResManager.loadKDString("评估结果",
                        "CandidateBatchNominateFormService_14", "tdc-sucp-business")));
        return headDataList;
    }

    /**
     * Entry point after the form operation. It runs the save operation over all objects with
     * isopcancel "1", source "2" and the permission-skipping flags, then passes the result, the
     * operation and that same option object to handleFormValidateResult.
     */
    @Override
    public void callValidatorAfterDoOperation(AfterDoOperationEventArgs args, String saveOpKey,
                                              DynamicObject[] dynamicObjectArray, AbstractFormPlugin formPlugin) {
        FormOperate operate = (FormOperate) args.getSource();
        String isOpCancel = operate.getOption().getVariableValue("isopcancel", null);
        // The flow starts only when the triggering operation carries no isopcancel value; an
        // operation that already sets one skips all of it.
        if (HRStringUtils.isEmpty(isOpCancel)) {
            // 校验保存操作-内置操作为提交
            OperateOption saveOption = OperateOption.create();
            saveOption.setVariableValue("isopcancel", "1");
            saveOption.setVariableValue("source", "2");
            saveOption.setVariableValue("ishasright", "true");
            saveOption.setVariableValue("skipCheckDataPermission", "true");
            // Index 0 only supplies the entity name for the whole array, so the array must hold at
            // least one object.
            OperationResult preOpResult = OperationServiceHelper.executeOperate(saveOpKey, dynamicObjectArray[0].getDynamicObjectType().getName(), dynamicObjectArray,
                    saveOption);
            handleFormValidateResult(new HandleFormValidateParam(preOpResult, operate, saveOpKey, saveOption, formPlugin, dynamicObjectArray));
        }
    }

    /**
     * 部分失败处理逻辑
     * @param operationResult operationResult
     * @param operate 操作
     * @param allRowsSize 所有数据条数
     * @param failSize 失败数据条数
     * @param formPlugin formPlugin
     * @return 返回false，通用处理逻辑
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
                                                      int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        // Returning false hands the partial-failure case to showBatchConfirmPageDefault.
        return false;
    }

    /**
     * 创建给予父类执行显示的导出数据
     * @param operationResult 校验结果
     * @param operate 操作
     * @return 导出数据
     */
    @Override
    protected  List<Map<String, Object>> createExcelExportData(OperationResult operationResult,
                                                               FormOperate operate, AbstractFormPlugin formPlugin) {
        DynamicObjectCollection dys = formPlugin.getView().getModel().getEntryEntity("entryentity");
        List<IOperateInfo> validateErrors = operationResult.getAllErrorOrValidateInfo();
        // Assumes every info is an OperateErrorInfo, since the data entity index is read from that
        // type.
        List<OperateErrorInfo> errors = validateErrors.stream().map(impl -> (OperateErrorInfo) impl).collect(Collectors.toList());
        // Messages are grouped by data entity index. Several messages for one row are joined with
        // line separators instead of raising a duplicate-key error.
        Map<Long, String> errorInfo = errors.stream().collect(Collectors.toMap(opInfo -> (long) opInfo.getDataEntityIndex(), IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        for (DynamicObject dy : dys) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            // Entry seq is 1-based while data entity indexes are 0-based, so seq 3 looks up index
            // 2.
            long seq = dy.getLong("seq") - 1;
            String errorMessage = errorInfo.get(seq);
            // A row with any message is marked "否" and the message becomes its failure reason.
            // Otherwise it is marked "是" and the reason stays null.
            excelRowData.put("ismatch", HRStringUtils.isNotEmpty(errorMessage)
                    ? ResManager.loadKDString("否", "CandidateBatchNominateFormService_16", "tdc-sucp-business")
                    : ResManager.loadKDString("是", "CandidateBatchNominateFormService_17", "tdc-sucp-business"));
            excelRowData.put("failreason", errorMessage);
            // Names and numbers are read through the talent file's employee reference. target and
            // ready export their names, while opinion and result are exported as plain strings.
            excelRowData.put("name", dy.getString("talentfile.employee.name"));
            excelRowData.put("number", dy.getString("talentfile.employee.empnumber"));
            excelRowData.put("target", dy.getString("target.name"));
            excelRowData.put("ready", dy.getString("ready.name"));
            excelRowData.put("opinion", dy.getString("opinion"));
            excelRowData.put("result", dy.getString("result"));
            exportData.add(excelRowData);
        }
        return exportData;
    }
}
