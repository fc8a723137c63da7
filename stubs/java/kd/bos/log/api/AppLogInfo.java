// Stand-in for the platform's application operation-log entry.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {

    private String bizAppID;
    private String bizObjID;
    private String opDescription;
    private String opName;
    private Date opTime;
    private long orgID;
    private Long userID;
    private String clientIP;
    private String clientType;

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public long getOrgID() {
        return orgID;
    }

    public void setOrgID(long orgID) {
        this.orgID = orgID;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }
}
