// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Answers from the grants in stand-in entity "perm_grant" (user, entitynum, permitem, org,
 * isallorg): one row per organisation a user holds a permission item of an entity in. With
 * includeSubOrg a grant covers the organisation's sub-organisations in "bos_adminorg" (parent).
 */
public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return !grants(userId, entityNumber, permItemId).isEmpty();
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNumber,
                                                  String permItemId, boolean includeSubOrg) {
        List<DynamicObject> grants = grants(userId, entityNumber, permItemId);
        List<Long> orgs = grants.stream().map(g -> g.getLong("org.id")).filter(id -> id != 0L).distinct()
                .collect(Collectors.toList());
        for (int i = 0; includeSubOrg && i < orgs.size(); i++) {
            InMemoryStore.query("bos_adminorg", new QFilter[]{new QFilter("parent", "=", orgs.get(i))}, null).stream()
                    .map(org -> org.getLong("id")).filter(id -> !orgs.contains(id)).forEach(orgs::add);
        }
        return new HasPermOrgResult(grants.stream().anyMatch(g -> g.getBoolean("isallorg")), orgs);
    }

    private static List<DynamicObject> grants(long userId, String entityNumber, String permItemId) {
        return InMemoryStore.query("perm_grant", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("entitynum", "=", entityNumber), new QFilter("permitem", "=", permItemId)}, null);
    }
}
