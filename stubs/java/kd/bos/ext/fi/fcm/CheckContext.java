// Stand-in for the platform's period-close check context: the org, book type (sub-application) and period checked.
package kd.bos.ext.fi.fcm;

import java.util.Date;

public class CheckContext {

    private Long orgId;
    private String subBizAppId;
    private Long periodId;
    private Date periodStartDate;
    private Date periodEndDate;

    public CheckContext(Long orgId, String subBizAppId, Long periodId, Date periodStartDate, Date periodEndDate) {
        this.orgId = orgId;
        this.subBizAppId = subBizAppId;
        this.periodId = periodId;
        this.periodStartDate = periodStartDate;
        this.periodEndDate = periodEndDate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getSubBizAppId() {
        return subBizAppId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }
}
