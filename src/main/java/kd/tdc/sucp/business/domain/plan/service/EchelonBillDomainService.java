/*
 * Wraps one HRBaseServiceHelper bound to the sucp_echelonbill entity so callers can create, read,
 * save, update, count, number and delete those bills. Every method delegates to that single static
 * helper, which all instances share; the class keeps no other state. Only query(String, QFilter[])
 * reshapes results, and countUnSubmitEchelon and getBillNo are the only methods that add their own
 * logic.
 */
package kd.tdc.sucp.business.domain.plan.service;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tdcs.bussiness.application.service.PermissionApplicationService;

public class EchelonBillDomainService {

    /**
     * Static and bound to one entity name, so every instance and caller goes through the same
     * helper.
     */
    private static final HRBaseServiceHelper echelonBillServiceHelper = new HRBaseServiceHelper("sucp_echelonbill");

    public DynamicObject generateEmptyDynamicObject(){
        return echelonBillServiceHelper.generateEmptyDynamicObject();
    }

    public DynamicObject[] batchSaveNominateBill(DynamicObjectCollection dynamicObjectCollection){
        // The helper's result is cast to DynamicObject[], so it must return that array type for a
        // collection or the call throws ClassCastException.
        return (DynamicObject[]) echelonBillServiceHelper.save(dynamicObjectCollection);
    }

    public DynamicObjectCollection query(String selectProperties,QFilter[] filters){
        // Rows come back newest first, ordered by createtime descending.
        DynamicObject[] dys = echelonBillServiceHelper.query(selectProperties, filters,"createtime desc");
        // A null or empty result becomes a fresh empty collection, so callers never get null.
        // Otherwise the rows are copied into a new collection in the same order.
        return (dys == null || dys.length == 0) ? new DynamicObjectCollection() :
                Arrays.stream(dys).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    public DynamicObject[] query(QFilter[] filters){
        // Loads whole objects for the filters rather than selected properties, and asks for no
        // ordering.
        return echelonBillServiceHelper.loadDynamicObjectArray(filters);
    }

    public DynamicObject[] save(DynamicObjectCollection collection){
        return (DynamicObject[]) echelonBillServiceHelper.save(collection);
    }

    public Object[] update(DynamicObject[] dynamicObjects) {
        return echelonBillServiceHelper.update(dynamicObjects);
    }

    public Integer countUnSubmitEchelon(Long targetId) {
        // Only bills whose billstatus is A or G for this target are counted.
        QFilter statusFilter = new QFilter("billstatus", "in", Lists.newArrayList("A","G"));
        QFilter targetFilter = new QFilter("target", "=", targetId);
        // The app id is looked up on every call and passed with the entity name to build a
        // data-rule filter, so the count is also limited by that rule.
        String appId = AppMetadataCache.getAppInfo("sucp").getId();
        QFilter dataRuleFilter = PermissionApplicationService.getDataRule(appId, "sucp_echelonbill", "47150e89000000ac");
        return echelonBillServiceHelper.count("sucp_echelonbill", new QFilter[]{statusFilter, targetFilter, dataRuleFilter});
    }

    public String getBillNo(){
        // A new object is built only to look up the code rule and generate a number. It is not
        // saved here, so the caller must use the returned number on its own bill.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sucp_echelonbill");
        // 获取编码规则
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(), dynamicObject, null);
        // 生成编号
        return CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
    }

    public void delete(Object[] billIds){
        echelonBillServiceHelper.delete(billIds);
    }

    public void delete(Long billId){
        echelonBillServiceHelper.deleteOne(billId);
    }

    public DynamicObject getEchelonById(Long echelonBillId){
        return echelonBillServiceHelper.queryOne(echelonBillId);
    }

    public DynamicObject saveOne(DynamicObject dynamicObject) {
        return (DynamicObject) echelonBillServiceHelper.saveOne(dynamicObject);
    }

    public DynamicObject queryOne(Long billId) {
        return echelonBillServiceHelper.queryOne(billId);
    }

    public DynamicObject load(Long billId) {
        return echelonBillServiceHelper.loadSingle(billId);
    }

    public void updateOne(DynamicObject dynamicObject) {
        echelonBillServiceHelper.updateOne(dynamicObject);
    }

    public DynamicObject[] qfilterQuerys(String selectProperties, QFilter[] filters) {
        // Unlike query(String, QFilter[]), this applies no ordering and returns the helper's array
        // unchanged, which may be empty.
        return echelonBillServiceHelper.query(selectProperties, filters);
    }
}
