/*
 * Adds successor candidates from a nomination form's detail entries in two passes.
 * callValidatorAfterDoOperation first runs the save operation as a trial with isopcancel "1". It
 * then passes that result to handleFormValidateResult, which counts the failed rows. With no
 * failures the save runs for real and the form closes; with all rows failed the validation errors
 * are shown. A partial failure caches the failed row indexes in the page cache and opens a batch
 * confirmation page. That page's spreadsheet comes from createExcelHeadData and
 * createExcelExportData, which pair each entry row with its messages by row index.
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
 * @Description 提名申请单-批量添加候选人服务
 */
public class CandidateBatchNewFormService extends BatchConfirmBaseFormService {

	private static final Log LOGGER = LogFactory.getLog(CandidateBatchNewFormService.class);

	/**
	 * 校验执行结果处理
	 * 从操作结果的校验结果中获取失败行索引
	 */
	public void handleFormValidateResult(HandleFormValidateParam param) {
		OperationResult operationResult = param.getOperationResult();
		FormOperate operate = param.getOperate();
		String saveOpKey = param.getSaveOpKey();
		OperateOption saveOption = param.getSaveOption();
		AbstractFormPlugin formPlugin = param.getFormPlugin();
		DynamicObject[] dynamicObjectArray = param.getDynamicObjectArray();

		// 获取基础数据
		IFormView formView = formPlugin.getView();
		// allRowsSize is the number of objects sent to the trial save; comparing failSize with it
		// separates the all-failed case from the partly failed one.
		int allRowsSize = dynamicObjectArray.length;

		// 获取失败信息
		formView.getPageCache().remove("failpkid");
		// Failed rows arrive as zero-based indexes into dynamicObjectArray; because they form a
		// set, a row counts once however many validators reject it.
		Set<Integer> validateErrors = operationResult.getValidateResult().getErrorDataIndexs();
		// 失败信息整理
		List<Long> failPkId = new ArrayList<>(10);
		if (!CollectionUtils.isEmpty(validateErrors)) {
			// The indexes are widened to Long; the values later cached under "failpkid" are these
			// row positions, not primary keys.
			failPkId = validateErrors.stream().map(Long::valueOf).collect(Collectors.toList());
		}
		int failSize = failPkId.size();
		// With 5 rows, an empty error set gives failSize 0 and the save path; indexes {1, 3} give
		// failSize 2, which is neither 0 nor 5, so the partial path runs.
		if (failSize == 0){
			// When the hook returns false, the option object from the trial pass is reused with
			// isopcancel switched to "0".
			if (!handleValidateResultForAllSuccess(operationResult, operate, formPlugin)){
				// 正式执行保存操作，操作选项isopcancel = 0
				saveOption.setVariableValue("isopcancel", "0");
				saveOption.setVariableValue("ishasright", "true");
				saveOption.setVariableValue("skipCheckDataPermission", "true");
				// Element 0 only supplies the entity name, so dynamicObjectArray must be non-empty
				// and all of its objects must share that type.
				OperationServiceHelper.executeOperate(saveOpKey, dynamicObjectArray[0].getDynamicObjectType().getName(),
						dynamicObjectArray, saveOption);
			}
			// 添加成功
			// 关闭本界面
			closeForm(formView);
			// The form closes whatever the hook returned, so a hook that handles the all-success
			// case itself still ends with the success notice and the closed form.
			return;
		}

		// 如果处理失败数量与总数量相等，表示所有数据都处理失败
		if (failSize == allRowsSize){
			if (!handleValidateResultForAllFail(operationResult, operate, formPlugin)){
				showValidateErrorMessage(operationResult, formPlugin);
			}
			return;
		}

		// 序列化失败数据ID
		String failPkIdString = SerializationUtils.serializeToBase64(failPkId);
		// The list is stored only on the partial path; the removal at the start keeps a list from
		// an earlier run from outliving it.
		formView.getPageCache().put("failpkid", failPkIdString);

		// 处理部分失败
		if (!handleValidateResultForSomeFail(operationResult, operate, allRowsSize, failSize, formPlugin)){
			// 默认处理
			showBatchConfirmPageDefault(operationResult, operate, allRowsSize, failSize, formPlugin);
		}
	}

	/**
	 * @Description 展示校验错误信息
	 * @Param [operationResult, formPlugin]
	 * @Return void
	 */
	protected void showValidateErrorMessage(OperationResult operationResult, AbstractFormPlugin formPlugin){
		IFormView formView = formPlugin.getView();
		List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
		// 错误信息为空不处理
		if (CollectionUtils.isEmpty(allErrorOrValidateInfo)){
			// With no messages there is nothing to show, and the validator key lookup below is
			// never reached.
			return;
		}
		formView.showOperationResult(operationResult,  operationResult.getValidateResult().getValidateErrors().get(0).getValidatorKey());
	}

	/**
	 * @Description 显示批量操作确认界面
	 * @Param [operationResult, operate, allRowsSize, failSize, formPlugin]
	 * @Return void
	 */
	private void showBatchConfirmPageDefault(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
		// 操作名称
		String opName = operate.getOperateName().getLocaleValue();
		// 全部数据数量
		String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "CandidateBatchNewFormService_1", "tdc-sucp-business", allRowsSize);
		// 可用数据
		String fitNumLbl = allRowsSize - failSize + "";
		// The counts are plain strings; fitNumLbl is allRowsSize minus failSize, so 5 rows with 2
		// failures show 3 here and 2 as noFitNumLbl.
		String fitLbl = ResManager.loadKDString("符合条件，可操作的数据：", "CandidateBatchNewFormService_2", "tdc-sucp-business", new Object[0]);
		// 不可用数据
		String noFitNumLbl = failSize + "";
		String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "CandidateBatchNewFormService_3", "tdc-sucp-business", new Object[0]);
		// 导出文件名
		String excelName = ResManager.loadKDString("{0}操作确认数据", "CandidateBatchNewFormService_4", "tdc-sucp-business", opName);
		// 询问是否继续
		String finalLbl = ResManager.loadKDString("确定要继续吗？", "CandidateBatchNewFormService_5", "tdc-sucp-business", new Object[0]);
		// 获取文件头数据
		List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
		// 获取文件数据
		List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
		// The header list and row maps built by the two hooks go in together with the labels; the
		// trailing empty Map array adds no extra data.
		FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl,
				finalLbl, excelName, exportDataList, headDataList, new Map[0]);
		// The close callback is registered on formPlugin under the operate key, so the user's
		// choice on the confirmation page returns to the plugin under that key.
		confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, operate.getOperateKey()));
		confirmPage.setCaption(ResManager.loadKDString("操作确认", "CandidateBatchNewFormService_6", "tdc-sucp-business", new Object[0]));
		formPlugin.getView().showForm(confirmPage);
	}

	/**
	 * @Description 验证结果表示校验部分成功，部分失败的处理
	 * @Description 返回false，使用默认处理
	 */
	@Override
	protected boolean handleValidateResultForSomeFail(OperationResult operationResult,
													  FormOperate operate,
													  int allRowsSize,
													  int failSize,
													  AbstractFormPlugin formPlugin) {
		// A false return sends partial failures to showBatchConfirmPageDefault from
		// handleFormValidateResult.
		return false;
	}

	/**
	 * @Description 创建Excel文件头数据
	 * @Param [operate]
	 * @Return List<HRExportHeadObject>
	 */
	@Override
	protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
		// Header keys must match the per-row map keys written in createExcelExportData; here a
		// single "referrer" column takes the place of the recname and recnumber pair used in the
		// ignore export.
		List<HRExportHeadObject> headDataList = new ArrayList<>(16);
		headDataList.add(new HRExportHeadObject("ismatch", ResManager.loadKDString("是否可添加", "CandidateBatchNewFormService_7", "tdc-sucp-business", new Object[0])));
		headDataList.add(new HRExportHeadObject("failreason", ResManager.loadKDString("不可添加的原因", "CandidateBatchNewFormService_8", "tdc-sucp-business", new Object[0])));
		headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("继任候选人", "CandidateBatchNewFormService_9", "tdc-sucp-business", new Object[0])));
		headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "CandidateBatchNewFormService_10", "tdc-sucp-business", new Object[0])));
		headDataList.add(new HRExportHeadObject("org", ResManager.loadKDString("人才管理组织", "CandidateBatchNewFormService_11", "tdc-sucp-business", new Object[0])));
		headDataList.add(new HRExportHeadObject("target", ResManager.loadKDString("推荐岗位", "CandidateBatchNewFormService_12", "tdc-sucp-business", new Object[0])));
		headDataList.add(new HRExportHeadObject("ready", ResManager.loadKDString("就绪程度", "CandidateBatchNewFormService_13", "tdc-sucp-business", new Object[0])));
		headDataList.add(new HRExportHeadObject("referrer", ResManager.loadKDString("推荐人", "CandidateBatchNewFormService_14", "tdc-sucp-business", new Object[0])));
		headDataList.add(new HRExportHeadObject("recsource", ResManager.loadKDString("推荐来源", "CandidateBatchNewFormService_15", "tdc-sucp-business", new Object[0])));
		headDataList.add(new HRExportHeadObject("recommandop", ResManager.loadKDString("推荐意见", "CandidateBatchNewFormService_16", "tdc-sucp-business", new Object[0])));
		return headDataList;
	}

	/**
	 * @Description 获取Excel文件数据
	 * @Return List<Map < String, Object>>
	 */
	@Override
	protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult,
													  FormOperate operate,
													  AbstractFormPlugin formPlugin) {
		// 获取添加明细单据体数据
		DynamicObjectCollection dys = formPlugin.getView().getModel().getEntryEntity("entryentity");

		// 拿到错误信息
		List<IOperateInfo> validateErrors = operationResult.getAllErrorOrValidateInfo();
		// Each message is cast to OperateErrorInfo so that getDataEntityIndex can be read from it
		// as the row key.
		List<OperateErrorInfo> errors = validateErrors.stream().map(info -> (OperateErrorInfo)info).collect(Collectors.toList());
		// Messages for the same row index are joined with a line separator, so two messages on
		// index 2 fill one cell with both lines.
		Map<Long, String> errorInfo = errors.stream().collect(
				Collectors.toMap(opInfo -> (long) opInfo.getDataEntityIndex(),
						IOperateInfo::getMessage,
						(v1, v2) -> v1 + System.lineSeparator() + v2
				));
		List<Map<String, Object>> exportData = new ArrayList<>(10);
		for (DynamicObject dy : dys) {
			Map<String, Object> excelRowData = new HashMap<>(16);
			// seq counts entries from 1 while data entity indexes start at 0, so seq 3 looks up
			// index 2; this pairing holds only while dynamicObjectArray lists the entries in seq
			// order.
			Long seq = dy.getLong("seq") - 1;
			String errorMessage = errorInfo.get(seq);
			excelRowData.put("ismatch", HRStringUtils.isNotEmpty(errorMessage) ?
					ResManager.loadKDString("否", "CandidateBatchNewFormService_17", "tdc-sucp-business", new Object[0]) :
					ResManager.loadKDString("是", "CandidateBatchNewFormService_18", "tdc-sucp-business", new Object[0]));
			excelRowData.put("failreason", errorMessage);
			// Candidate name, number and organisation are read through the entry's talentfile
			// reference, not from fields on the entry itself.
			excelRowData.put("name", dy.getString("talentfile.employee.name"));
			excelRowData.put("number", dy.getString("talentfile.employee.empnumber"));
			excelRowData.put("org", dy.getString("talentfile.org.name"));
			excelRowData.put("target", dy.getString("target.name"));
			excelRowData.put("ready", dy.getString("ready.name"));
			excelRowData.put("referrer", dy.getString("referrer.name"));
			excelRowData.put("recsource", dy.getString("recsource.name"));
			excelRowData.put("recommandop", dy.getString("recommandop"));
			exportData.add(excelRowData);
		}
		return exportData;
	}

	/**
	 * @Description 操作执行后调用校验，并处理校验结果
	 * @Param [args, saveOpKey, dynamicObjectArray, formPlugin]
	 * @Return void
	 */
	public void callValidatorAfterDoOperation(AfterDoOperationEventArgs args,
											  String saveOpKey,
											  DynamicObject[] dynamicObjectArray,
											  AbstractFormPlugin formPlugin) {
		FormOperate operate = (FormOperate) args.getSource();
		// isopcancel为空时，先以isopcancel = 1执行一次操作做校验，再处理校验结果
		String isOpCancel = operate.getOption().getVariableValue("isopcancel", null);
		if (HRStringUtils.isEmpty(isOpCancel)){
			// This option object is passed on inside the param, so the later real save inherits
			// the permission variables set here.
			OperateOption saveOption = OperateOption.create();
			saveOption.setVariableValue("isopcancel", "1");
			saveOption.setVariableValue("ishasright", "true");
			saveOption.setVariableValue("skipCheckDataPermission", "true");
			OperationResult preOpResult = OperationServiceHelper.executeOperate(saveOpKey, dynamicObjectArray[0].getDynamicObjectType().getName(),
					dynamicObjectArray, saveOption);
			handleFormValidateResult(new HandleFormValidateParam(preOpResult, operate, saveOpKey, saveOption, formPlugin, dynamicObjectArray));
		}
	}

	private void closeForm(IFormView formView){
		// The success notice and the "refresh" operation target the parent view; both of them, and
		// sendFormAction, come before close() while this view still exists.
		formView.getParentView().showSuccessNotification(ResManager.loadKDString("添加成功。", "CandidateBatchNewFormService_19", "tdc-sucp-formplugin", new Object[0]));
		formView.getParentView().invokeOperation("refresh");
		formView.sendFormAction(formView.getParentView());
		formView.close();
	}

}
