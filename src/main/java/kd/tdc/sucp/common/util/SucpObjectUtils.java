/*
 * Converts untyped values (ids from remote maps, flattened query columns) to Long, String and
 * double.
 */
package kd.tdc.sucp.common.util;

public final class SucpObjectUtils {

    private SucpObjectUtils() {
    }

    /**
     * A number gives its long value, text is parsed, and null or blank gives 0.
     */
    public static Long getLongValOfObject(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        if (obj == null || obj.toString().trim().isEmpty()) {
            return 0L;
        }
        return Long.valueOf(obj.toString().trim());
    }

    /**
     * Null gives "".
     */
    public static String getStringValOfObject(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /**
     * A number gives its double value, text is parsed, and null or blank gives 0.
     */
    public static double getDoubleValOfObject(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        if (obj == null || obj.toString().trim().isEmpty()) {
            return 0D;
        }
        return Double.parseDouble(obj.toString().trim());
    }
}
