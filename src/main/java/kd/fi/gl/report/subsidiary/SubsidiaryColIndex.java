/*
 * Looks up the column positions of a row layout, both for a fixed set of column names and for a
 * caller-supplied list of extra names, and keeps them as ints that callers can use to read row
 * values by index. The static factory of asks the RowMeta for every position first and then writes
 * them all into one instance through fluent setters that each return that same instance. The
 * getters only hand the stored positions back. Each value is kept exactly as getFieldIndex returns
 * it, with no check, so whatever that call gives for an absent column is what callers receive.
 */
package kd.fi.gl.report.subsidiary;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;

/**
 * 明细账索引
 *
 */
public class SubsidiaryColIndex {

    /**
     * Each int field holds the position reported for one column name; it is 0 until assigned, and
     * of assigns all thirty of them.
     */
    private int accountid;
    private int accountname;
    private int accountnumber;
    private int accountdc;
    private int orgid;
    private int orgname;
    private int bizdate;
    private int datefield;
    private int voucherdesc;
    private int voucherid;
    private int fentryid;
    private int vouchernumber;
    private int period;
    private int localrate;
    private int measureunit;
    private int currencycolumn;
    private int basecurrency;
    private int dc;

    /**
     * Twelve positions in three groups, end, credit and debit, each with the same four suffixes:
     * for, local, qty and price.
     */
    private int endfor;
    private int endlocal;
    private int endqty;
    private int endprice;
    private int creditfor;
    private int creditlocal;
    private int creditqty;
    private int creditprice;
    private int debitfor;
    private int debitlocal;
    private int debitqty;
    private int debitprice;

    /**
     * Positions of the caller's extra columns, in the same order as the names given to of, so
     * entry i belongs to name i; null until flexIndexes is called.
     */
    private List<Integer> flexIndexes;

    /**
     * Private, so the only way to get an instance is through of, although the public fluent
     * setters can still change positions afterwards.
     */
    private SubsidiaryColIndex() {}

    /**
     * Every name is resolved against the same rowMeta; for example, a layout with accountid at
     * position 0 and desc at position 5 gives getAccountid 0 and getVoucherdesc 5. A null rowMeta
     * or flexFieldNames throws NullPointerException on its first use.
     */
    public static SubsidiaryColIndex of(RowMeta rowMeta, List<String> flexFieldNames) {

        SubsidiaryColIndex index = new SubsidiaryColIndex();
        int accountid = rowMeta.getFieldIndex("accountid");
        int accountname = rowMeta.getFieldIndex("accountname");
        int accountnumber = rowMeta.getFieldIndex("accountnumber");
        int accountdc = rowMeta.getFieldIndex("accountdc");
        int orgname = rowMeta.getFieldIndex("orgname");
        int orgid = rowMeta.getFieldIndex("orgid");
        int bizdate = rowMeta.getFieldIndex("bizdate");
        int datefield = rowMeta.getFieldIndex("datefield");
        // The description position is looked up under the column name desc, not voucherdesc, so
        // the layout must call that column desc.
        int voucherdesc = rowMeta.getFieldIndex("desc");
        int voucherid = rowMeta.getFieldIndex("voucherid");
        int fentryid = rowMeta.getFieldIndex("fentryid");
        int vouchernumber = rowMeta.getFieldIndex("vouchernumber");
        int period = rowMeta.getFieldIndex("period");
        int localrate = rowMeta.getFieldIndex("localrate");
        int measureunit = rowMeta.getFieldIndex("measureunit");
        int currencycolumn = rowMeta.getFieldIndex("currencycolumn");
        int basecurrency = rowMeta.getFieldIndex("basecurrency");
        int dc = rowMeta.getFieldIndex("dc");
        int endfor = rowMeta.getFieldIndex("endfor");
        int endlocal = rowMeta.getFieldIndex("endlocal");
        int endqty = rowMeta.getFieldIndex("endqty");
        int endprice = rowMeta.getFieldIndex("endprice");
        int creditfor = rowMeta.getFieldIndex("creditfor");
        int creditlocal = rowMeta.getFieldIndex("creditlocal");
        int creditqty = rowMeta.getFieldIndex("creditqty");
        int creditprice = rowMeta.getFieldIndex("creditprice");
        int debitfor = rowMeta.getFieldIndex("debitfor");
        int debitlocal = rowMeta.getFieldIndex("debitlocal");
        int debitqty = rowMeta.getFieldIndex("debitqty");
        int debitprice = rowMeta.getFieldIndex("debitprice");
        // The 8 is only the starting capacity; the list grows to hold more names, and an empty
        // name list produces an empty list rather than null.
        List<Integer> flexIndexes = new ArrayList<>(8);
        // One entry per name, in list order; a name given twice yields its position twice.
        flexFieldNames.forEach(x-> flexIndexes.add(rowMeta.getFieldIndex(x)));


        // Each setter returns this, so a single chain stores every position; a setter left out of
        // the chain would leave that field at 0.
        index.accountid(accountid).accountname(accountname).accountnumber(accountnumber).accountdc(accountdc)
                .orgname(orgname).orgid(orgid).bizdate(bizdate).datefield(datefield).voucherdesc(voucherdesc).voucherid(voucherid).fentryid(fentryid)
                .vouchernumber(vouchernumber).period(period).localrate(localrate).measureunit(measureunit).currencycolumn(currencycolumn).basecurrency(basecurrency)
                .dc(dc).endfor(endfor).endlocal(endlocal).endqty(endqty).endprice(endprice).creditfor(creditfor).creditlocal(creditlocal).creditqty(creditqty)
                .creditprice(creditprice).debitfor(debitfor).debitlocal(debitlocal).debitqty(debitqty).debitprice(debitprice).flexIndexes(flexIndexes);
        return index;
    }

    public int getAccountid() {
        return accountid;
    }

    /**
     * Setters overwrite the stored position without any check, so a caller can repoint a column
     * after of has built the instance.
     */
    public SubsidiaryColIndex accountid(int accountid) {
        this.accountid = accountid;
        return this;
    }

    public int getAccountname() {
        return accountname;
    }

    public SubsidiaryColIndex accountname(int accountname) {
        this.accountname = accountname;
        return this;
    }

    public int getAccountnumber() {
        return accountnumber;
    }

    public SubsidiaryColIndex accountnumber(int accountnumber) {
        this.accountnumber = accountnumber;
        return this;
    }

    public int getAccountdc() {
        return accountdc;
    }

    public SubsidiaryColIndex accountdc(int accountdc) {
        this.accountdc = accountdc;
        return this;
    }

    public int getBizdate() {
        return bizdate;
    }

    public SubsidiaryColIndex bizdate(int bizdate) {
        this.bizdate = bizdate;
        return this;
    }

    public int getDatefield() {
        return datefield;
    }

    public SubsidiaryColIndex datefield(int datefield) {
        this.datefield = datefield;
        return this;
    }

    public int getVoucherdesc() {
        return voucherdesc;
    }

    public SubsidiaryColIndex voucherdesc(int voucherdesc) {
        this.voucherdesc = voucherdesc;
        return this;
    }

    public int getVoucherid() {
        return voucherid;
    }

    public SubsidiaryColIndex voucherid(int voucherid) {
        this.voucherid = voucherid;
        return this;
    }

    public int getFentryid() {
        return fentryid;
    }

    public SubsidiaryColIndex fentryid(int fentryid) {
        this.fentryid = fentryid;
        return this;
    }

    public int getVouchernumber() {
        return vouchernumber;
    }

    public SubsidiaryColIndex vouchernumber(int vouchernumber) {
        this.vouchernumber = vouchernumber;
        return this;
    }

    public int getPeriod() {
        return period;
    }

    public SubsidiaryColIndex period(int period) {
        this.period = period;
        return this;
    }

    public int getLocalrate() {
        return localrate;
    }

    public SubsidiaryColIndex localrate(int localrate) {
        this.localrate = localrate;
        return this;
    }

    public int getMeasureunit() {
        return measureunit;
    }

    public SubsidiaryColIndex measureunit(int measureunit) {
        this.measureunit = measureunit;
        return this;
    }

    public int getCurrencycolumn() {
        return currencycolumn;
    }

    public SubsidiaryColIndex currencycolumn(int currencycolumn) {
        this.currencycolumn = currencycolumn;
        return this;
    }

    public int getBasecurrency() {
        return basecurrency;
    }

    public SubsidiaryColIndex basecurrency(int basecurrency) {
        this.basecurrency = basecurrency;
        return this;
    }

    public int getDc() {
        return dc;
    }

    public SubsidiaryColIndex dc(int dc) {
        this.dc = dc;
        return this;
    }

    /**
     * The end, credit and debit accessors below follow the same pattern: each getter returns the
     * stored position and each setter replaces it and returns this.
     */
    public int getEndfor() {
        return endfor;
    }

    public SubsidiaryColIndex endfor(int endfor) {
        this.endfor = endfor;
        return this;
    }

    public int getEndlocal() {
        return endlocal;
    }

    public SubsidiaryColIndex endlocal(int endlocal) {
        this.endlocal = endlocal;
        return this;
    }

    public int getEndqty() {
        return endqty;
    }

    public SubsidiaryColIndex endqty(int endqty) {
        this.endqty = endqty;
        return this;
    }

    public int getEndprice() {
        return endprice;
    }

    public SubsidiaryColIndex endprice(int endprice) {
        this.endprice = endprice;
        return this;
    }

    public int getCreditfor() {
        return creditfor;
    }

    public SubsidiaryColIndex creditfor(int creditfor) {
        this.creditfor = creditfor;
        return this;
    }

    public int getCreditlocal() {
        return creditlocal;
    }

    public SubsidiaryColIndex creditlocal(int creditlocal) {
        this.creditlocal = creditlocal;
        return this;
    }

    public int getCreditqty() {
        return creditqty;
    }

    public SubsidiaryColIndex creditqty(int creditqty) {
        this.creditqty = creditqty;
        return this;
    }

    public int getCreditprice() {
        return creditprice;
    }

    public SubsidiaryColIndex creditprice(int creditprice) {
        this.creditprice = creditprice;
        return this;
    }

    public int getDebitfor() {
        return debitfor;
    }

    public SubsidiaryColIndex debitfor(int debitfor) {
        this.debitfor = debitfor;
        return this;
    }

    public int getDebitlocal() {
        return debitlocal;
    }

    public SubsidiaryColIndex debitlocal(int debitlocal) {
        this.debitlocal = debitlocal;
        return this;
    }

    public int getDebitqty() {
        return debitqty;
    }

    public SubsidiaryColIndex debitqty(int debitqty) {
        this.debitqty = debitqty;
        return this;
    }

    public int getDebitprice() {
        return debitprice;
    }

    public SubsidiaryColIndex debitprice(int debitprice) {
        this.debitprice = debitprice;
        return this;
    }

    /**
     * The org fields are declared before bizdate but their accessors come last; order has no
     * effect, since every accessor touches only its own field.
     */
    public int getOrgname() {
        return orgname;
    }

    public SubsidiaryColIndex orgname(int orgname) {
        this.orgname = orgname;
        return this;
    }

    public int getOrgid() {
        return orgid;
    }

    public SubsidiaryColIndex orgid(int orgid) {
        this.orgid = orgid;
        return this;
    }

    /**
     * Returns the list this instance holds, not a copy, so a caller that changes it changes what
     * every later caller sees.
     */
    public List<Integer> getFlexIndexes() {
        return flexIndexes;
    }

    /**
     * Keeps the given list reference as is; any later change the caller makes to that list shows
     * up through getFlexIndexes.
     */
    public SubsidiaryColIndex flexIndexes(List<Integer> flexIndexes) {
        this.flexIndexes = flexIndexes;
        return this;
    }
}
