/*
 * Is a mutable bean for one balance being carried over: six boxed dimension ids and a message.
 * Every field is null until its setter runs.
 */
package kd.fi.gl.balancecarryover;

/**
 * One balance being carried over, by its dimensions: org, book type, account (master id), assist group,
 * currency and measure unit. Passed to the voucher save as JSON.
 */
public class BalanceCarryOverContext {
    /**
     * The ids are Long, not long, so an unset dimension reads as null, and unboxing it into a long
     * throws NullPointerException.
     */
    private Long orgId;
    private Long bookTypeId;
    private Long accountMasterId;
    private Long assgrpId;
    private Long currencyId;
    /**
     * Setters store whatever they are given, including null; nothing here checks that the ids
     * belong together.
     */
    private Long measureunit;
    // 源余额与目标科目辅助核算的差异说明
    private String assistDifferentMsg;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getAccountMasterId() {
        return accountMasterId;
    }

    public void setAccountMasterId(Long accountMasterId) {
        this.accountMasterId = accountMasterId;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getMeasureunit() {
        return measureunit;
    }

    public void setMeasureunit(Long measureunit) {
        this.measureunit = measureunit;
    }

    public String getAssistDifferentMsg() {
        return assistDifferentMsg;
    }

    public void setAssistDifferentMsg(String assistDifferentMsg) {
        this.assistDifferentMsg = assistDifferentMsg;
    }
}
