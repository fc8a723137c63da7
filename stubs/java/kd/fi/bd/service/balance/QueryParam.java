package kd.fi.bd.service.balance;

import java.util.Set;

import kd.bos.orm.query.QFilter;

// Stand-in for the base-data module's balance query options (see BalanceQueryExecutor for their effect).
public class QueryParam {
    QFilter accountFilter;
    long accountVersionPeriodId;
    Boolean addAmountFilter;
    Set<Long> assGrpIds;
    Long[] currencyIds;
    Long[] measureUnitIds;
    boolean onlyLeafAcctBal;
    Boolean specialAccount;
    boolean substractPL;
    boolean zeroAmtNoDisplay;
    boolean zeroBalNoDisplay;

    public void setAccountFilter(QFilter accountFilter) {
        this.accountFilter = accountFilter;
    }

    public void setAccountVersionPeriodId(long accountVersionPeriodId) {
        this.accountVersionPeriodId = accountVersionPeriodId;
    }

    public void setAddAmountFilter(Boolean addAmountFilter) {
        this.addAmountFilter = addAmountFilter;
    }

    public void setAssGrpIds(Set<Long> assGrpIds) {
        this.assGrpIds = assGrpIds;
    }

    public void setCurrencyIds(Long[] currencyIds) {
        this.currencyIds = currencyIds;
    }

    public void setMeasureUnitIds(Long[] measureUnitIds) {
        this.measureUnitIds = measureUnitIds;
    }

    public void setOnlyLeafAcctBal(boolean onlyLeafAcctBal) {
        this.onlyLeafAcctBal = onlyLeafAcctBal;
    }

    public void setSpecialAccount(Boolean specialAccount) {
        this.specialAccount = specialAccount;
    }

    public void setSubstractPL(boolean substractPL) {
        this.substractPL = substractPL;
    }

    public void setZeroAmtNoDisplay(boolean zeroAmtNoDisplay) {
        this.zeroAmtNoDisplay = zeroAmtNoDisplay;
    }

    public void setZeroBalNoDisplay(boolean zeroBalNoDisplay) {
        this.zeroBalNoDisplay = zeroBalNoDisplay;
    }
}
