// Stand-in for the HR base layer (kd.hr.hbp), written from this project's calls.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDyObjectPropUtil {
    private HRDyObjectPropUtil() {
    }

    /**
     * 0 for a null object.
     */
    public static Long getId(DynamicObject dataEntity) {
        return dataEntity == null ? 0L : dataEntity.getLong("id");
    }
}
