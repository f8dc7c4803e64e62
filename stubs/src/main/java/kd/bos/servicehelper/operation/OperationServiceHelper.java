// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * The platform's own part of the operations "save", "submit" and "terminate". The entities'
 * validators live in operation plugins outside this code, so none run here: a result carries
 * errors only when the operation itself refuses an object. Any other operation passes every object
 * and stores nothing. With option isopcancel "1" the operation only checks and stores nothing.
 */
public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    /**
     * "save" stores the objects. "submit" accepts only objects whose billstatus is empty, A (saved)
     * or G (rejected), then stores them as B (submitted) and starts a workflow instance for each.
     */
    public static OperationResult executeOperate(String operateKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        boolean submit = "submit".equals(operateKey);
        for (int i = 0; i < dataEntities.length; i++) {
            String status = dataEntities[i].getString("billstatus");
            if (submit && status != null && !status.isEmpty() && !"A".equals(status) && !"G".equals(status)) {
                result.addErrorInfo(new OperateErrorInfo(operateKey, "单据状态不允许提交。", i, dataEntities[i].getPkValue()));
            }
        }
        if (!result.isSuccess() || !submit && !"save".equals(operateKey) || option != null && "1".equals(option.getVariableValue("isopcancel", null))) {
            return result;
        }
        for (DynamicObject dataEntity : dataEntities) {
            if (submit) {
                dataEntity.set("billstatus", "B");
            }
            InMemoryStore.save(entityNumber, dataEntity);
            if (submit) {
                DynamicObject instance = BusinessDataServiceHelper.newDynamicObject("wf_processinstance");
                instance.set("businesskey", dataEntity.getString("id"));
                instance.set("entitynumber", entityNumber);
                instance.set("state", "running");
                InMemoryStore.save("wf_processinstance", instance);
            }
        }
        return result;
    }

    /**
     * "terminate" ends the bills (billstatus E) and abandons their workflows; other operations run
     * on the stored objects. A missing id is an error and nothing is changed.
     */
    public static OperationResult executeOperate(String operateKey, String entityNumber, Object[] pkIds,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject[] dataEntities = new DynamicObject[pkIds.length];
        for (int i = 0; i < pkIds.length; i++) {
            dataEntities[i] = InMemoryStore.load(Long.parseLong(pkIds[i].toString()));
            if (dataEntities[i] == null) {
                result.addErrorInfo(new OperateErrorInfo(operateKey, "数据不存在。", i, pkIds[i]));
            }
        }
        if (!result.isSuccess()) {
            return result;
        }
        if (!"terminate".equals(operateKey)) {
            return executeOperate(operateKey, entityNumber, dataEntities, option);
        }
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("billstatus", "E");
            InMemoryStore.save(entityNumber, dataEntity);
            WorkflowServiceHelper.abandonByBusienssKey(dataEntity.getString("id"));
        }
        return result;
    }
}
