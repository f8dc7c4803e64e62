// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.bussiness.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.InMemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * System parameters are rows of stand-in entity "sys_param" (app, key, value).
 */
public final class ExternalService {
    private ExternalService() {
    }

    /**
     * Null when the parameter is not set.
     */
    public static Object getSystemParam(String appNumber, String key) {
        return InMemoryStore.query("sys_param", new QFilter[]{new QFilter("app", "=", appNumber),
                new QFilter("key", "=", key)}, null).stream().findFirst().map(p -> p.get("value")).orElse(null);
    }
}
