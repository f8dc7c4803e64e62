// Stand-in for the HR base layer (kd.hr.hbp), written from this project's calls.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * The remote HR services this code calls, answered from the store: permitted admin orgs (hrcs)
 * from the "perm_grant" rows, and the org tree (haos, homs) from stand-in entity "bos_adminorg"
 * (name, parent; the root has no parent).
 */
public final class HRMServiceHelper {
    private HRMServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        if ("getAuthorizedAdminOrgsF7".equals(methodName)) {
            HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs((Long) args[0], "", (String) args[1],
                    (String) args[2], (String) args[3], true);
            return new AuthorizedOrgResult(orgs.hasAllOrgPerm(), orgs.getHasPermOrgs());
        }
        if ("querySubOrgToList".equals(methodName)) {
            List<Map<String, Object>> orgs = new ArrayList<>();
            ((List<Long>) args[0]).forEach(orgId -> addSubOrgs(orgId, (Integer) args[2], orgs));
            return orgs;
        }
        throw new KDBizException("service not available: " + appId + "." + serviceName + "." + methodName);
    }

    public static Object invokeODCService(String appId, String serviceName, String methodName, Object[] args) {
        if ("getOrgInfoByOrgVid".equals(methodName)) {
            DynamicObject org = InMemoryStore.load((Long) args[0]);
            return org == null ? null : orgInfo(org);
        }
        throw new KDBizException("service not available: " + appId + "." + serviceName + "." + methodName);
    }

    /**
     * The org and its sub-orgs down to the given number of levels.
     */
    private static void addSubOrgs(long orgId, int levels, List<Map<String, Object>> orgs) {
        DynamicObject org = InMemoryStore.load(orgId);
        if (org == null) {
            return;
        }
        orgs.add(orgInfo(org));
        if (levels > 0) {
            InMemoryStore.query("bos_adminorg", new QFilter[]{new QFilter("parent", "=", orgId)}, null)
                    .forEach(child -> addSubOrgs(child.getLong("id"), levels - 1, orgs));
        }
    }

    private static Map<String, Object> orgInfo(DynamicObject org) {
        Map<String, Object> info = new HashMap<>();
        info.put("orgId", org.getLong("id"));
        info.put("parentOrgId", org.getLong("parent.id"));
        info.put("orgName", org.getString("name"));
        return info;
    }
}
