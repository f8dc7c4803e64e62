// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.db.tx;

public class TXHandle {
    private boolean closed;

    TXHandle() {
    }

    public void markRollback() {
        TX.markRollback();
    }

    public void close() {
        if (!closed) {
            closed = true;
            TX.close();
        }
    }
}
