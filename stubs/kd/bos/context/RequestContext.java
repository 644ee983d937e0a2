// Stand-in for the platform's request context: who and where the current request runs, per thread.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private final String tenantId;
    private final String accountId;
    private final long currUserId;
    private final String userName;
    private final String lang;

    public RequestContext(String tenantId, String accountId, long currUserId, String userName, String lang) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.currUserId = currUserId;
        this.userName = userName;
        this.lang = lang;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public String getLang() {
        return lang;
    }
}
