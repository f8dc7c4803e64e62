/*
 * Carries the six inputs of the candidate nomination form service's validate-result handling as
 * one immutable bundle. The constructor stores each reference as given and the getters return
 * those same references, so callers share the option object and the array.
 */
package kd.tdc.sucp.business.application.batchconfirm;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 提交与校验方法参数类
 *
 */
public class HandleFormValidateParam {
    /**
     * 操作结果
     */
    private OperationResult operationResult;

    /**
     * 操作对象
     */
    private FormOperate operate;

    /**
     * 提交的opkey
     */
    private String saveOpKey;

    /**
     * 提交的option
     */
    private OperateOption saveOption;

    /**
     * 表单插件
     */
    private AbstractFormPlugin formPlugin;

    /**
     * 数据
     */
    private DynamicObject[] dynamicObjectArray;

    /**
     * No argument is checked or copied, so a later change to saveOption or the array is seen
     * through the getters.
     */
    public HandleFormValidateParam(OperationResult operationResult, FormOperate operate, String saveOpKey, OperateOption saveOption, AbstractFormPlugin formPlugin, DynamicObject[] dynamicObjectArray) {
        this.operationResult = operationResult;
        this.operate = operate;
        this.saveOpKey = saveOpKey;
        this.saveOption = saveOption;
        this.formPlugin = formPlugin;
        this.dynamicObjectArray = dynamicObjectArray;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public FormOperate getOperate() {
        return operate;
    }

    public String getSaveOpKey() {
        return saveOpKey;
    }

    /**
     * Returns the same option object the first pass ran with, so a change made through it applies
     * to any later execution that uses it.
     */
    public OperateOption getSaveOption() {
        return saveOption;
    }

    public AbstractFormPlugin getFormPlugin() {
        return formPlugin;
    }

    public DynamicObject[] getDynamicObjectArray() {
        return dynamicObjectArray;
    }
}
