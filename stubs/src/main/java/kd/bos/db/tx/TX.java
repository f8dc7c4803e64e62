// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.db.tx;

import kd.bos.dataentity.entity.InMemoryStore;

/**
 * Transactions over the in-memory store: the outermost one takes a snapshot and restores it when
 * any handle was marked for rollback.
 */
public final class TX {
    private static int depth;
    private static Object snapshot;
    private static boolean rollback;

    private TX() {
    }

    public static synchronized TXHandle required() {
        if (depth++ == 0) {
            snapshot = InMemoryStore.snapshot();
            rollback = false;
        }
        return new TXHandle();
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized void close() {
        if (--depth == 0 && rollback) {
            InMemoryStore.restore(snapshot);
        }
    }
}
