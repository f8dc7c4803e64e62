// Stand-in for the platform (kd.bos), written from this project's calls.
package kd.bos.context;

/**
 * The context of the current request: who is signed in.
 */
public final class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();
    private long currUserId = 1L;

    private RequestContext() {
    }

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
