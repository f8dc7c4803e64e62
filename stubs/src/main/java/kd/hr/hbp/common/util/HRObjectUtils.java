// Stand-in for the HR base layer (kd.hr.hbp), written from this project's calls.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.CloneUtils;

public final class HRObjectUtils {
    private HRObjectUtils() {
    }

    /**
     * An independent deep copy of a data object, ids kept.
     */
    public static Object clone(Object dataEntity) {
        return new CloneUtils(false, false).clone(dataEntity);
    }

    public static boolean isEmpty(Object obj) {
        return obj == null || obj.toString().isEmpty();
    }
}
