// 苍穹平台（Cosmic）的替身：请求上下文，当前用户由调用方设置。
package kd.bos.context;

public class RequestContext {

    /**
     * A single instance is shared by every thread here, so the user set by one caller is seen by
     * all; the platform keeps a separate context for each request.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
