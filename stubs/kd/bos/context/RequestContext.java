// Stand-in for the platform's RequestContext: the current request of this thread, set by whoever calls the service.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private final String accountId;
    private final String userId;
    private final long orgId;
    private final String client;
    private final String loginIP;

    public RequestContext(String accountId, String userId, long orgId, String client, String loginIP) {
        this.accountId = accountId;
        this.userId = userId;
        this.orgId = orgId;
        this.client = client;
        this.loginIP = loginIP;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }
}
