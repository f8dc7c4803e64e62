// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.bussiness.application.service;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class PermissionApplicationService {
    private PermissionApplicationService() {
    }

    /**
     * The current user's data rule on an entity: its rows whose "org" is one the user holds the
     * permission item in, or null (no restriction) with all-organisation permission.
     */
    public static QFilter getDataRule(String appId, String entityNumber, String permItemId) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "",
                appId, entityNumber, permItemId, true);
        return orgs.hasAllOrgPerm() ? null : new QFilter("org", "in", orgs.getHasPermOrgs());
    }
}
