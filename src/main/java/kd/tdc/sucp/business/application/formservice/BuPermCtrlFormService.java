/*
 * Limits which records and F7 choices the current user sees to the organizations the permission
 * service grants for sucp_sucptarget. The limit is skipped when the config parameter
 * sucp_rm_bu_perm_ctrl is "1". Both public methods check isRemoveBuPermCtrl first. They then fetch
 * the user's permitted organizations and add an "in" filter only when the user lacks
 * all-organization permission.
 */
package kd.tdc.sucp.business.application.formservice;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.tdcs.bussiness.domain.cfgparam.service.CommCfgParamDomainService;

public class BuPermCtrlFormService {

    /**
     * 设置单据的org过滤
     *
     * @param e 事件
     * @param fieldKey 部门字段key
     * @param appId 应用id
     */
    public void setBuFilter(SetFilterEvent e, String fieldKey, String appId) {
        // 如果取消部门权限管控，则不纳入组织过滤
        if (isRemoveBuPermCtrl()) {
            // Returning here leaves the event's filters untouched, so every organization stays
            // visible.
            return;
        }
        HasPermOrgResult hasPermOrgResult =
            PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "34", appId,
                "sucp_sucptarget", "47150e89000000ac", true);
        // Users with all-organization permission get no filter; otherwise a grant of orgs 1 and 2
        // yields fieldKey in (1, 2).
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            e.getQFilters().add(new QFilter(fieldKey, "in", hasPermOrgResult.getHasPermOrgs()));
        }
    }

    public void setContainerKeyPositionF7Filter(BeforeFilterF7SelectEvent args, String appId) {
        // 如果取消部门权限管控，则不纳入组织过滤
        if (isRemoveBuPermCtrl()) {
            return;
        }

        // 设置组织过滤
        HasPermOrgResult hasPermOrgResult =
            PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "34", appId,
                "sucp_sucptarget", "47150e89000000ac", true);
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            // Unlike setBuFilter, the filtered field is always org rather than a caller-given key.
            args.addCustomQFilter(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
        }
    }

    /**
     * 是否取消部门权限管控
     * 
     * @return true-取消, 否则false
     */
    private boolean isRemoveBuPermCtrl() {
        // 是否取消部门权限管控
        CommCfgParamDomainService commCfgParamDomainService = new CommCfgParamDomainService();
        String rmBuPermCtrl = commCfgParamDomainService.getConfigParamByNumber("sucp_rm_bu_perm_ctrl");
        // Any other value, including null, keeps the control on.
        return "1".equals(rmBuPermCtrl);
    }

}
