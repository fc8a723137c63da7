package kd.bos.context;

// Stand-in for the platform's request context: the current tenant (settable by the launcher and tests), user and client.
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private String tenantId = "local";
    private String userId = "1";
    private String client = "local";
    private String loginIP = "127.0.0.1";

    public static RequestContext get() {
        return CURRENT;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }
}
