/*
 * Holds one gl_acccurrent row as read by the constructor. Keys, amount, dates and texts are final,
 * so only the local and foreign balances, the status and the assist values can change afterwards,
 * and only through their setters. The constructor reads every final field once from the row. The
 * assist values are not taken from the row and stay null until setAssgrpVals is called.
 */
package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One current-account item (a gl_acccurrent row): its keys, its open balance and its write-off status
 * ("0" open, "1" partly written off, "2" written off).
 */
public class ReciprocalRecord {

    private final Long id;
    private final Long masterId;
    private final Long org;
    private final Long bookType;
    private final Long account;
    private final Long assgrp;
    private final Long currency;
    private final Long localCurrency;
    private final Long voucherId;
    private final BigDecimal amount;
    /**
     * The two balances are the only mutable amounts. Only the local amount is kept, not the
     * foreign one, so the foreign side is known here only as a balance.
     */
    private BigDecimal amountBal;
    private BigDecimal amountBalFor;
    private final Date bizDate;
    private final Date expireDate;
    private final String description;
    private final String bizNum;
    /**
     * Stored as read from the row; neither the constructor nor setStatus checks it against the
     * three codes.
     */
    private String status;
    /**
     * Not filled by the constructor; getAssgrpVals returns null until a caller sets it.
     */
    private Map<String, Object> assgrpVals;

    /** From a gl_acccurrent row read with the properties of the same names. */
    public ReciprocalRecord(DynamicObject row) {
        // The row must carry every property named here, because each one is read in the
        // constructor.
        id = row.getLong("id");
        masterId = row.getLong("masterid");
        org = row.getLong("org");
        bookType = row.getLong("booktype");
        account = row.getLong("account");
        assgrp = row.getLong("assgrp");
        currency = row.getLong("currency");
        localCurrency = row.getLong("localcurrency");
        voucherId = row.getLong("voucherid");
        amount = row.getBigDecimal("amount");
        amountBal = row.getBigDecimal("amountbal");
        amountBalFor = row.getBigDecimal("amountbalfor");
        bizDate = row.getDate("bizdate");
        expireDate = row.getDate("expiredate");
        description = row.getString("description");
        bizNum = row.getString("biznum");
        status = row.getString("status");
    }

    public Long getId() {
        return id;
    }

    public Long getMasterId() {
        return masterId;
    }

    public Long getOrg() {
        return org;
    }

    public Long getBookType() {
        return bookType;
    }

    public Long getAccount() {
        return account;
    }

    public Long getAssgrp() {
        return assgrp;
    }

    public Long getCurrency() {
        return currency;
    }

    public Long getLocalCurrency() {
        return localCurrency;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getAmountBal() {
        return amountBal;
    }

    /**
     * No check against amount or sign, and status is not updated here, so a caller that changes a
     * balance sets the matching status itself.
     */
    public void setAmountBal(BigDecimal amountBal) {
        this.amountBal = amountBal;
    }

    public BigDecimal getAmountBalFor() {
        return amountBalFor;
    }

    public void setAmountBalFor(BigDecimal amountBalFor) {
        this.amountBalFor = amountBalFor;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public String getDescription() {
        return description;
    }

    public String getBizNum() {
        return bizNum;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Any string is accepted; no transition between open, partly written off and written off is
     * enforced.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /** The assist-dimension values of the record's assist group, by dimension. */
    public Map<String, Object> getAssgrpVals() {
        return assgrpVals;
    }

    /**
     * Keeps the caller's map itself, so later changes the caller makes to that map show through
     * getAssgrpVals.
     */
    public void setAssgrpVals(Map<String, Object> assgrpVals) {
        this.assgrpVals = assgrpVals;
    }
}
