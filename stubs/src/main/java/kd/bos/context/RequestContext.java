// Stand-in for the host platform's request context: whoever starts the work sets it.
package kd.bos.context;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext();
    private long orgId;

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
