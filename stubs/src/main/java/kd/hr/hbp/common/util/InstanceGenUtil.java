// Stand-in for the HR base layer (kd.hr.hbp), written from this project's calls.
package kd.hr.hbp.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InstanceGenUtil {
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    private InstanceGenUtil() {
    }

    /**
     * One instance per class, made with its no-argument constructor.
     */
    public static <T> T getSingletonInstance(Class<T> type) {
        return type.cast(INSTANCES.computeIfAbsent(type, k -> {
            try {
                return k.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }));
    }
}
