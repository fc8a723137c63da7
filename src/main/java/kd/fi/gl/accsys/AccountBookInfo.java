/*
 * Holds a snapshot of one gl_accountbook record: its reference ids, its book type number and its
 * flags. Each loading constructor runs one BusinessDataServiceHelper.loadSingle query and copies
 * the result into the fields through initVal. If nothing matches, the constructor returns before
 * initVal, so every long stays 0, every boolean false and every string null, and callers can
 * detect a missing book by getId() == 0. Equality and hashing use only id. The setters change this
 * object alone and write nothing back.
 */
package kd.fi.gl.accsys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 核算账簿信息
 */
public class AccountBookInfo implements Serializable {

    private static final long serialVersionUID = -451463358628060096L;

    // 核算账簿查询字段
    private long id;
    private long org;
    private long bookstype;
    private String bookstypeNum;
    private long basecurrency;
    private long periodtype;
    private long startperiod;
    private long curperiod;
    private long exratetable;
    private long accounttable;
    private long cashinitperiod;
    private long accountingsys;
    private boolean isendinit;
    private String enable;
    private boolean isbizunit;
    private long yearprofitacct;
    private boolean isendinitcashflow;

    /**
     * Column list shared by the three loading constructors; initVal reads back every entry here,
     * reference entries through their ".id" path, so a field added to initVal also belongs in this
     * list.
     */
    private static final String selectFields = "org,bookstype,bookstype.number,basecurrency,periodtype,startperiod," +
            "curperiod,exratetable,accounttable,cashinitperiod,isendinit,enable,isbizunit,accountingsys,yearprofitacct,isendinitcashflow";

    /**
     * Leaves every field at its default (ids 0, flags false, strings null), for callers that fill
     * the object through the setters.
     */
    public AccountBookInfo() {
    }

    /**
     * Both filters go into one array, so the book has to match the org number and the book type
     * number together; with no match the fields keep their defaults.
     */
    public AccountBookInfo(String orgNum, String booktypeNum) {
        QFilter qorg = new QFilter("org.number", "=", orgNum);
        QFilter qbooktype = new QFilter("bookstype.number", "=", booktypeNum);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("gl_accountbook", selectFields, new QFilter[]{qorg, qbooktype});
        if (obj == null) {
            return;
        }
        initVal(obj);
    }

    /**
     * Same lookup as the number-based constructor, but it matches on the org and book type primary
     * keys.
     */
    public AccountBookInfo(long orgId, long bookTypeId) {
        QFilter qorg = new QFilter("org", "=", orgId);
        QFilter qbooktype = new QFilter("bookstype", "=", bookTypeId);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("gl_accountbook", selectFields, new QFilter[]{qorg, qbooktype});
        if (obj == null) {
            return;
        }
        initVal(obj);
    }

    /**
     * 数据对象DynamicObject初始化
     *
     * @param obj 核算账簿
     */
    private void initVal(DynamicObject obj) {
        // Reference properties are reduced to their ids through dotted paths, so the object keeps
        // plain values rather than holding the DynamicObject.
        this.id = obj.getLong("id");
        this.org = obj.getLong("org.id");
        this.bookstype = obj.getLong("bookstype.id");
        this.bookstypeNum = obj.getString("bookstype.number");
        this.accounttable = obj.getLong("accounttable.id");
        this.basecurrency = obj.getLong("basecurrency.id");
        this.periodtype = obj.getLong("periodtype.id");
        this.startperiod = obj.getLong("startperiod.id");
        this.curperiod = obj.getLong("curperiod.id");
        this.exratetable = obj.getLong("exratetable.id");
        this.cashinitperiod = obj.getLong("cashinitperiod.id");
        this.accountingsys = obj.getLong("accountingsys.id");
        this.isendinit = obj.getBoolean("isendinit");
        this.isbizunit = obj.getBoolean("isbizunit");
        this.enable = obj.getString("enable");
        this.yearprofitacct = obj.getLong("yearprofitacct.id");
        this.isendinitcashflow = obj.getBoolean("isendinitcashflow");
    }

    /**
     * Loads by the book's own primary key; an unknown bookId leaves all fields at their defaults.
     */
    public AccountBookInfo(long bookId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(bookId, "gl_accountbook", selectFields);
        if (obj == null) {
            return;
        }
        initVal(obj);
    }

    public long getId() {
        return id;
    }

    public long getOrgId() {
        return org;
    }

    public long getBookTypeId() {
        return bookstype;
    }

    public String getBookTypeNum() {
        return bookstypeNum;
    }

    public long getBaseCurrencyId() {
        return basecurrency;
    }

    public long getPeriodTypeId() {
        return periodtype;
    }

    public long getStartPeriodId() {
        return startperiod;
    }

    /**
     * Changes only this object's copy of the current period; the stored book is not updated.
     */
    public void setCurPeriodId(long period) {
        this.curperiod = period;
    }

    public long getCurPeriodId() {
        return curperiod;
    }

    /**
     * 根据当前打开期间，获取当前期间，优先取当前打开期间
     *
     * @param openedPeriodId 唯一打开的期间
     * @return 当前期间
     */
    public long getCurPeriodId(long openedPeriodId) {
        // Any positive id wins, and 0 or a negative id falls back to the stored period:
        // getCurPeriodId(0) returns curperiod, getCurPeriodId(1001) returns 1001.
        if (openedPeriodId > 0) {
            return openedPeriodId;
        }
        return curperiod;
    }

    public long getExrateTableId() {
        return exratetable;
    }

    public long getAccountTableId() {
        return accounttable;
    }

    public long getCashinitPeriodId() {
        return cashinitperiod;
    }

    public long getAccountingsysId() {
        return accountingsys;
    }

    public boolean isIsendinit() {
        return isendinit;
    }

    public String getEnable() {
        return enable;
    }

    public boolean isIsbizunit() {
        return isbizunit;
    }

    public long getYearProfitAcct() {
        return yearprofitacct;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public void setBookstype(long bookstype) {
        this.bookstype = bookstype;
    }

    public void setBookstypeNum(String bookstypeNum) {
        this.bookstypeNum = bookstypeNum;
    }

    public void setBasecurrency(long basecurrency) {
        this.basecurrency = basecurrency;
    }

    public void setPeriodtype(long periodtype) {
        this.periodtype = periodtype;
    }

    public void setStartperiod(long startperiod) {
        this.startperiod = startperiod;
    }

    public void setExratetable(long exratetable) {
        this.exratetable = exratetable;
    }

    public void setAccounttable(long accounttable) {
        this.accounttable = accounttable;
    }

    public void setCashinitperiod(long cashinitperiod) {
        this.cashinitperiod = cashinitperiod;
    }

    public void setAccountingsys(long accountingsys) {
        this.accountingsys = accountingsys;
    }

    public void setIsendinit(boolean isendinit) {
        this.isendinit = isendinit;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public void setIsbizunit(boolean isbizunit) {
        this.isbizunit = isbizunit;
    }

    public void setYearprofitacct(long yearprofitacct) {
        this.yearprofitacct = yearprofitacct;
    }

    public boolean isIsendinitcashflow() {
        return isendinitcashflow;
    }

    public void setIsendinitcashflow(boolean isendinitcashflow) {
        this.isendinitcashflow = isendinitcashflow;
    }

    @Override
    public int hashCode() {
        // Hashes on id alone to stay consistent with equals, so two books that were not found (id
        // 0) collide and compare equal.
        return Long.hashCode(id);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares ids only, so other fields may differ; null or a different type gives false,
        // while subclasses pass the instanceof test.
        if (obj instanceof AccountBookInfo) {
            return this.id == ((AccountBookInfo) obj).getId();
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Lists every field, including the book type number.
        return "AccountBookInfo [id=" + id + ", org=" + org + ", bookstype=" + bookstype + ", bookstypeNum=" + bookstypeNum + ", basecurrency="
                + basecurrency + ", periodtype=" + periodtype + ", startperiod=" + startperiod + ", curperiod=" + curperiod + ", exratetable="
                + exratetable + ", accounttable=" + accounttable + ", cashinitperiod=" + cashinitperiod + ", accountingsys=" + accountingsys
                + ", isendinit=" + isendinit + ", enable=" + enable + ", isbizunit=" + isbizunit + ", yearprofitacct=" + yearprofitacct
                + ", isendinitcashflow=" + isendinitcashflow + "]";
    }
}
