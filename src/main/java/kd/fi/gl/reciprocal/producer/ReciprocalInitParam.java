/*
 * Holds the settings for one end-period reciprocal initialisation. The first constructor sets the
 * per-batch fields that ReciprocalInitEndInitTask reads: org, book type, local currency, account
 * table, filters and voucher ids. The second sets the account book and success rows that
 * ReciprocalInitProducer.run walks through. Fields that the chosen constructor does not set stay
 * null until a setter assigns them.
 */
package kd.fi.gl.reciprocal.producer;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccountBookInfo;

public class ReciprocalInitParam {
  private Long org;
  private Long bookType;
  private Long period;
  private Long localCurrency;
  private Long acctTable;
  private Long accountid;
  private DynamicObject reciprocalInitState;
  /**
   * Declared as a Collection even though the constructor takes a List, so the setter can accept
   * any collection of filters.
   */
  private Collection<QFilter> lstFilters;

  /**
   * The worker task passes these ids to the save and logs their count, so a worker needs this to
   * be non-null.
   */
  private List<Long> voucherIds;

  private AccountBookInfo accountBookInfo;
  /**
   * The producer reads the "account" object and the period id from each row, so every row must
   * carry both.
   */
  private List<DynamicObject> successRowList;

  /**
   * The lists are stored as given, with no copy, so later changes made by the caller show through
   * here.
   */
  public ReciprocalInitParam(Long org, Long bookType, Long period, Long localCurrency,
      Long acctTable, Long accountid, DynamicObject reciprocalInitState, List<QFilter> lstFilters,List<Long> voucherIds) {
    this.org = org;
    this.bookType = bookType;
    this.period = period;
    this.localCurrency = localCurrency;
    this.acctTable = acctTable;
    this.accountid = accountid;
    this.reciprocalInitState = reciprocalInitState;
    this.lstFilters = lstFilters;

    this.voucherIds =voucherIds;
  }

  /**
   * This form leaves org, book type, voucher ids and the other per-batch fields null.
   */
  public ReciprocalInitParam(AccountBookInfo accountBookInfo, List<DynamicObject> successRowList) {
    this.accountBookInfo = accountBookInfo;
    this.successRowList = successRowList;
  }

  public Long getOrg() {
    return org;
  }

  public void setOrg(Long org) {
    this.org = org;
  }

  public Long getBookType() {
    return bookType;
  }

  public void setBookType(Long bookType) {
    this.bookType = bookType;
  }

  public Long getPeriod() {
    return period;
  }

  public void setPeriod(Long period) {
    this.period = period;
  }

  public Long getLocalCurrency() {
    return localCurrency;
  }

  public void setLocalCurrency(Long localCurrency) {
    this.localCurrency = localCurrency;
  }

  public Long getAcctTable() {
    return acctTable;
  }

  public void setAcctTable(Long acctTable) {
    this.acctTable = acctTable;
  }

  public Long getAccountid() {
    return accountid;
  }

  public void setAccountid(Long accountid) {
    this.accountid = accountid;
  }

  public DynamicObject getReciprocalInitState() {
    return reciprocalInitState;
  }

  public void setReciprocalInitState(
      DynamicObject reciprocalInitState) {
    this.reciprocalInitState = reciprocalInitState;
  }

  public Collection<QFilter> getLstFilters() {
    return lstFilters;
  }

  public void setLstFilters(Collection<QFilter> lstFilters) {
    this.lstFilters = lstFilters;
  }

  public List<Long> getVoucherIds() {
    return voucherIds;
  }

  public void setVoucherIds(List<Long> voucherIds) {
    this.voucherIds = voucherIds;
  }

  public AccountBookInfo getAccountBookInfo() {
    return accountBookInfo;
  }

  public void setAccountBookInfo(AccountBookInfo accountBookInfo) {
    this.accountBookInfo = accountBookInfo;
  }

  public List<DynamicObject> getSuccessRowList() {
    return successRowList;
  }

  public void setSuccessRowList(
      List<DynamicObject> successRowList) {
    this.successRowList = successRowList;
  }
}
