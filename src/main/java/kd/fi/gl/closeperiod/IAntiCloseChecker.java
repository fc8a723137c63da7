package kd.fi.gl.closeperiod;

/**
 * 业务系统反结账前置校验
 */
public interface IAntiCloseChecker {

    /**
     * Whether the checker applies to the business app's sub app (book type) and org.
     */
    boolean enable(String bizAppCode, String subBizAppCode, Long orgId);

    /**
     * Checks whether the business book of the org may anti-close the period.
     */
    AnitCloseCheckResult check(String bizFormId, String bizAppId, String bookTypeField, long orgId, String bizBookType, long periodId);
}
