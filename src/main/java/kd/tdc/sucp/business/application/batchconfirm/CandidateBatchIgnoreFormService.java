/*
 * Handles the batch confirmation step for candidate nomination records selected in a list. When
 * every selected row passes validation for "batch_ignore", it asks the user to confirm first; in
 * every other case it defers to BatchConfirmBaseFormService. For partial failures it keeps the
 * base default handling, which uses the two Excel hooks here. createExcelHeadData supplies the
 * column keys and captions. createExcelExportData reloads the selected records and fills one map
 * per record under the same keys, marking each row as passable or not from the operation's
 * validation messages.
 */
package kd.tdc.sucp.business.application.batchconfirm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.sucp.business.application.service.CandidateApplicationService;
import kd.tdc.sucp.common.enums.NominateStatusEnum;
import kd.tdc.tdcs.bussiness.application.formservice.batchconfirm.BatchConfirmBaseFormService;

/**
 * @Description 提名确认-批量不受理服务
 */
public class CandidateBatchIgnoreFormService extends BatchConfirmBaseFormService {

    private static final Log LOGGER = LogFactory.getLog(CandidateBatchIgnoreFormService.class);

    /**
     * @Description 验证结果表示所有数据都校验成功后的处理
     * @Description 不受理操作先弹出确认框，其他操作交给父类处理
     */
    @Override
    protected boolean handleValidateResultForAllSuccess(OperationResult operationResult,
                                                        FormOperate operate,
                                                        AbstractFormPlugin formPlugin) {
        // Only "batch_ignore" gets the extra prompt; any other operate key reaching this hook,
        // including "batch_nominate", takes the parent's all-success handling unchanged.
        if (HRStringUtils.equals(operate.getOperateKey(), "batch_ignore")) {
            // 不受理后无法恢复，先让用户确认
            formPlugin.getView().showConfirm(
                    ResManager.loadKDString("该候选人不受理后将无法恢复，请确认是否继续？", "CandidateBatchIgnoreFormService_0", "tdc-sucp-business", new Object[0]),
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(operate.getOperateKey(), formPlugin));
            // Returning true reports the case as handled here; the user's answer comes back
            // through the ConfirmCallBackListener registered on formPlugin under the same operate
            // key.
            return true;
        }
        return super.handleValidateResultForAllSuccess(operationResult, operate, formPlugin);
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
        // A false return leaves the partly failed case to the base class default handling instead
        // of a custom prompt.
        return false;
    }

    /**
     * @Description 创建Excel文件头数据
     * @Param [operate]
     * @Return List<HRExportHeadObject>
     */
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        // The operate key decides which two leading status columns appear; a key other than
        // "batch_nominate" or "batch_ignore" gets neither, and the sheet starts at "name".
        String opKey = operate.getOperateKey();
        List<HRExportHeadObject> headDataList = new ArrayList<>(16);
        // 可提名
        if (opKey.equals("batch_nominate")) {
            headDataList.add(new HRExportHeadObject("ismatch", ResManager.loadKDString("是否可提名", "CandidateBatchIgnoreFormService_1", "tdc-sucp-business", new Object[0])));
            headDataList.add(new HRExportHeadObject("failreason", ResManager.loadKDString("不可提名的原因", "CandidateBatchIgnoreFormService_2", "tdc-sucp-business", new Object[0])));
        }
        // 可不受理
        if (opKey.equals("batch_ignore")) {
            headDataList.add(new HRExportHeadObject("ismatch", ResManager.loadKDString("是否可不受理", "CandidateBatchIgnoreFormService_3", "tdc-sucp-business", new Object[0])));
            headDataList.add(new HRExportHeadObject("failreason", ResManager.loadKDString("不可受理的原因", "CandidateBatchIgnoreFormService_4", "tdc-sucp-business", new Object[0])));
        }
        // These twelve columns are shared by every operation; each key must equal a map key
        // written in createExcelExportData, or that column stays blank.
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "CandidateBatchIgnoreFormService_5", "tdc-sucp-business", new Object[0])));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "CandidateBatchIgnoreFormService_6", "tdc-sucp-business", new Object[0])));
        headDataList.add(new HRExportHeadObject("billno", ResManager.loadKDString("单据编号", "CandidateBatchIgnoreFormService_7", "tdc-sucp-business", new Object[0])));
        headDataList.add(new HRExportHeadObject("org", ResManager.loadKDString("人才管理组织", "CandidateBatchIgnoreFormService_8", "tdc-sucp-business", new Object[0])));
        headDataList.add(new HRExportHeadObject("adminorg", ResManager.loadKDString("行政组织", "CandidateBatchIgnoreFormService_9", "tdc-sucp-business", new Object[0])));
        headDataList.add(new HRExportHeadObject("nominatestatus", ResManager.loadKDString("提名状态", "CandidateBatchIgnoreFormService_12", "tdc-sucp-business", new Object[0])));
        headDataList.add(new HRExportHeadObject("target", ResManager.loadKDString("推荐关键岗位", "CandidateBatchIgnoreFormService_13", "tdc-sucp-business", new Object[0])));
        headDataList.add(new HRExportHeadObject("ready", ResManager.loadKDString("推荐就绪程度", "CandidateBatchIgnoreFormService_14", "tdc-sucp-business", new Object[0])));
        headDataList.add(new HRExportHeadObject("recsource", ResManager.loadKDString("推荐来源", "CandidateBatchIgnoreFormService_15", "tdc-sucp-business", new Object[0])));
        headDataList.add(new HRExportHeadObject("recommandop", ResManager.loadKDString("推荐理由", "CandidateBatchIgnoreFormService_16", "tdc-sucp-business", new Object[0])));
        headDataList.add(new HRExportHeadObject("recname", ResManager.loadKDString("推荐人姓名", "CandidateBatchIgnoreFormService_17", "tdc-sucp-business", new Object[0])));
        headDataList.add(new HRExportHeadObject("recnumber", ResManager.loadKDString("推荐人工号", "CandidateBatchIgnoreFormService_18", "tdc-sucp-business", new Object[0])));
        headDataList.add(new HRExportHeadObject("createtime", ResManager.loadKDString("创建日期", "CandidateBatchIgnoreFormService_19", "tdc-sucp-business", new Object[0])));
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
        CandidateApplicationService candidateService = new CandidateApplicationService();
        // The cast requires the hosting view to be a list view, because the rows exported are the
        // list's current selection rather than the objects that were validated.
        IListView listView = (IListView) formPlugin.getView();
        // Primary keys arrive as objects and are normalised to Long through their string form, so
        // they fit both the "in" filter and the Long keys of the error map built later.
        List<Long> pkIds = listView.getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // The field list must cover every property the row builder reads, including the referenced
        // employee, referrer, org, adminorg, target, ready and recsource objects whose name or
        // number sub-fields are read.
        DynamicObject[] dynObjs = candidateService.qfilterQuerys("id,employee,target,ready,referrer,recsource,nominatestatus" +
                        ",recommandop,org,adminorg,billno,createtime",
                new QFilter[]{qFilter});
        return createExcelExportData(operationResult, dynObjs);
    }

    /**
     * @Description 整理获取到的Excel文件数据
     * @Param [operationResult, dynObjs]
     * @Return List<Map < String, Object>>
     */
    public List<Map<String, Object>> createExcelExportData(OperationResult operationResult,
                                                           DynamicObject[] dynObjs) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Messages are grouped by primary key; when one record has several, the merge function
        // joins them with the platform line separator, so messages "A" then "B" for id 100 end up
        // as "A", newline, "B" in one cell.
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream().collect(
                Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()),
                        IOperateInfo::getMessage,
                        (v1, v2) -> v1 + System.lineSeparator() + v2
                ));
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        for (DynamicObject dynObj : dynObjs) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            long billId = dynObj.getLong("id");
            // 拿到错误信息
            String errorMessage = errorInfo.get(billId);
            // ismatch and failreason are always written, even when the header omits them for other
            // operate keys; those map entries then have no column.
            excelRowData.put("ismatch", HRStringUtils.isEmpty(errorMessage)
                    ? ResManager.loadKDString("是", "CandidateBatchIgnoreFormService_20", "tdc-sucp-business", new Object[0])
                    : ResManager.loadKDString("否", "CandidateBatchIgnoreFormService_21", "tdc-sucp-business", new Object[0]));
            excelRowData.put("failreason", errorMessage);

            excelRowData.put("name", dynObj.getString("employee.name"));
            excelRowData.put("number", dynObj.getString("employee.empnumber"));
            excelRowData.put("billno", dynObj.getString("billno"));
            excelRowData.put("org", dynObj.getString("org.name"));
            excelRowData.put("adminorg", dynObj.getString("adminorg.name"));

            // The stored status code is turned into its enum description; a code with no matching
            // enum gives an empty cell rather than the raw code.
            NominateStatusEnum handleStatusEnum = NominateStatusEnum.getEnumByStatus(dynObj.getString("nominatestatus"));
            String handleStatus = Objects.isNull(handleStatusEnum) ? "" : handleStatusEnum.getDesc();
            excelRowData.put("nominatestatus", handleStatus);
            excelRowData.put("target", dynObj.getString("target.name"));
            excelRowData.put("ready", dynObj.getString("ready.name"));
            excelRowData.put("recsource", dynObj.getString("recsource.name"));
            excelRowData.put("recommandop", dynObj.getString("recommandop"));
            excelRowData.put("recname", dynObj.getString("referrer.name"));
            excelRowData.put("recnumber", dynObj.getString("referrer.number"));
            // createtime is rendered to the second, so a time of 9:05:07 prints as the date
            // followed by 09:05:07.
            excelRowData.put("createtime", HRDateTimeUtils.format(dynObj.getDate("createtime"), "yyyy-MM-dd HH:mm:ss"));
            exportData.add(excelRowData);
        }
        return exportData;
    }
}
