// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids unique across all entities of the store.
 */
public final class IDService {
    private static final IDService INSTANCE = new IDService();
    private final AtomicLong next = new AtomicLong(100000000L);

    private IDService() {
    }

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return next.incrementAndGet();
    }
}
