// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /**
     * The elements of the first array, then of the second, in an array of the inputs' type; a null
     * array counts as empty.
     */
    public static Object[] addAll(Object[] first, Object[] second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? null : second.clone()) : first.clone();
        }
        Object[] all = (Object[]) Array.newInstance(first.getClass().getComponentType(), first.length + second.length);
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
