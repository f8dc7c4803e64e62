/*
 * Bundles what a nomination-bill approval step needs into one argument: the bill entries, the
 * approval action, the opinion and result text, the administrative organisation and, optionally,
 * the bill numbers that trigger talent-pool additions. Every value is set once in the constructor
 * and read through getters only. The collection, objects and array are stored exactly as passed,
 * so the caller and this object share the same instances.
 */
package kd.tdc.sucp.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class NominateBillWithReasonParam {

    /**
     *  提名单分录; 对当前组织待转岗人员
     */
    private DynamicObjectCollection bills;

    /**
     * 审批动作
     */
    private DynamicObject dynamicObject;

    /**
     * 审批意见
     */
    private String opinion;
    
    /**
     * 审批结果
     */
    private String result;

    /**
     * 本次待转岗数据的行政组织
     */
    private DynamicObject adminOrg;

    /**
     * 本次关闭的提名单中；根据点击的按钮，来确定哪个提名单的添加人才池
     * 新增和调整岗位按钮，不需要，即null
     * 继续完善做不操作按钮，拥有数组，即为当次点击提交的提名单编号
     */
    private String[] billNos;

    /**
     * Order matters here: opinion and result are both Strings, so swapping them still compiles.
     * Pass null for billNos when the action is new-position or adjust-position.
     */
    public NominateBillWithReasonParam(DynamicObjectCollection bills, DynamicObject dynamicObject, String opinion,
                                       String result,DynamicObject adminOrg,String[] billNos) {
        this.bills = bills;
        this.dynamicObject = dynamicObject;
        this.opinion = opinion;
        this.result = result;
        this.adminOrg = adminOrg;
        this.billNos = billNos;
    }

    public DynamicObjectCollection getBills() {
        return bills;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public String getOpinion() {
        return opinion;
    }

    public String getResult() {
        return result;
    }

    public DynamicObject getAdminOrg() {
        return adminOrg;
    }

    public String[] getBillNos() {
        return billNos;
    }
}
