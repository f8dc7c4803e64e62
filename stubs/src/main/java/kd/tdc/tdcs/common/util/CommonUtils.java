// Stand-in for the shared talent module (kd.tdc.tdcs), written from this project's calls.
package kd.tdc.tdcs.common.util;

import java.util.Set;

public final class CommonUtils {
    private CommonUtils() {
    }

    public static boolean isSameElement(Set<Long> first, Set<Long> second) {
        return first.equals(second);
    }
}
