/*
 * Accumulates signed debit and credit totals from AmountInfo entries into running sums for
 * original and local currency. Local amounts are also kept per account, per assgrp hgid, and per
 * account plus hgid. Callers feed entries through update, which adds debits and subtracts credits.
 * They then read the period-end sums or query getLocBalanceByAccountIds. The BigDecimal "setters"
 * add to the current value instead of replacing it, so one instance should see each entry once.
 */
package kd.fi.gl.autotrans;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.finalprocess.info.AmountInfo;

public class BalanceInfo {

    //原币期末
    private BigDecimal endForSum = BigDecimal.ZERO;
	//本位币期末
    private BigDecimal endLocalSum = BigDecimal.ZERO;
    //原币贷方累计
    private BigDecimal creditForSum = BigDecimal.ZERO;
    //本位币贷方累计
    private BigDecimal creditLocalSum = BigDecimal.ZERO;
    //原币借方累计
    private BigDecimal debitForSum = BigDecimal.ZERO;
    //本位币借方累计
    private BigDecimal debitLocalSum = BigDecimal.ZERO;
    
    //本位币，key=辅助核算的hgid
    private Map<Long, BigDecimal> assgrp2balancne;
    //本位币，key=科目的id
    private Map<Long, BigDecimal> account2balance;
    //本位币，key = accountId ，value：key=辅助核算的hgid
    private Map<Long, Map<Long, BigDecimal>> account2assgrp2balance;

    public BigDecimal getEndForSum() {
		return endForSum;
	}

	/**
	 * Adds the argument to the running total instead of replacing it; the other five BigDecimal
	 * setters behave the same way, e.g. two calls with 10 and 5 leave 15.
	 */
	public void setEndForSum(BigDecimal endForSum) {
		this.endForSum = this.endForSum.add(endForSum);
	}

	public BigDecimal getEndLocalSum() {
		return endLocalSum;
	}

	public void setEndLocalSum(BigDecimal endLocalSum) {
		this.endLocalSum = this.endLocalSum.add(endLocalSum);
	}

	public BigDecimal getCreditForSum() {
		return creditForSum;
	}

	public void setCreditForSum(BigDecimal creditForSum) {
		this.creditForSum = this.creditForSum.add(creditForSum);
	}

	public BigDecimal getCreditLocalSum() {
		return creditLocalSum;
	}

	public void setCreditLocalSum(BigDecimal creditLocalSum) {
		this.creditLocalSum = this.creditLocalSum.add(creditLocalSum);
	}

	public BigDecimal getDebitForSum() {
		return debitForSum;
	}

	public void setDebitForSum(BigDecimal debitForSum) {
		this.debitForSum = this.debitForSum.add(debitForSum);
	}

	public BigDecimal getDebitLocalSum() {
		return debitLocalSum;
	}

	public void setDebitLocalSum(BigDecimal debitLocalSum) {
		this.debitLocalSum = this.debitLocalSum.add(debitLocalSum);
	}

	/**
	 * Lazily creates an empty map so callers never get null; the matching setter replaces the map
	 * outright and may set it back to null.
	 */
	public Map<Long, BigDecimal> getAssgrp2balancne() {
		if (this.assgrp2balancne == null) {
			this.assgrp2balancne = new HashMap<>(0);
		}
		return assgrp2balancne;
	}

	public void setAssgrp2balancne(Map<Long, BigDecimal> assgrp2balancne) {
		this.assgrp2balancne = assgrp2balancne;
	}

	public Map<Long, BigDecimal> getAccount2balance() {
		if (account2balance == null) {
			account2balance = new HashMap<>(0);
		}
		return account2balance;
	}

	public void setAccount2balance(Map<Long, BigDecimal> account2balance) {
		this.account2balance = account2balance;
	}

	public Map<Long, Map<Long, BigDecimal>> getAccount2assgrp2balance() {
		if (account2assgrp2balance == null) {
			account2assgrp2balance = new HashMap<>(0);
		}
		return account2assgrp2balance;
	}

	public void setAccount2assgrp2balance(Map<Long, Map<Long, BigDecimal>> account2assgrp2balance) {
		this.account2assgrp2balance = account2assgrp2balance;
	}

	/**
	 * A null entry is ignored; otherwise the four scalar sums and the three local-currency maps
	 * are all updated from the same entry.
	 */
	public void update(AmountInfo amount) {
		if (amount == null) {
			return;
		}
		// Only "1" counts as debit; any other dc value, including null, is handled as credit,
		// which raises the credit sum and lowers the end balance, e.g. debit 100 then credit 30
		// leaves endLocalSum at 70.
		if ("1".equals(amount.getDc())) {
			// 借方
			setDebitLocalSum(amount.getLocAmount());
			setEndLocalSum(amount.getLocAmount());
			setDebitForSum(amount.getOriAmount());
			setEndForSum(amount.getOriAmount());
		} else {
			// 贷方
			setCreditLocalSum(amount.getLocAmount());
			setEndLocalSum(amount.getLocAmount().negate());
			setCreditForSum(amount.getOriAmount());
			setEndForSum(amount.getOriAmount().negate());
		}
		updateAccoutAndAssgrpBalanceInfo(amount);
	}

	/**
	 * 更新科目余额、辅助核算余额、科目的辅助核算余额
	 * @param amount
	 */
	private void updateAccoutAndAssgrpBalanceInfo(AmountInfo amount) {
		// Each map entry holds a signed local-currency balance, debit positive and credit
		// negative, so one account posted with debit 100 and credit 30 ends with 70 under its id.
		Long accountId = amount.getAccountId();
		Long assgrpId = amount.getAssgrpId();
		if (account2balance == null) {
			account2balance = new HashMap<>();
		}
		if (assgrp2balancne == null) {
			assgrp2balancne = new HashMap<>();
		}
		if (account2assgrp2balance == null) {
			account2assgrp2balance = new HashMap<>();
		}

		// A newly created inner map is only attached to the outer map by the put at the end of
		// this method.
		Map<Long, BigDecimal> assgrp2amount = account2assgrp2balance.get(accountId);
		if (assgrp2amount == null) {
			assgrp2amount = new HashMap<>();
		}
		BigDecimal accountLocAmount = account2balance.get(accountId) == null ? BigDecimal.ZERO
				: account2balance.get(accountId);
		BigDecimal assgrpLocAmount = assgrp2balancne.get(assgrpId) == null ? BigDecimal.ZERO
				: assgrp2balancne.get(assgrpId);
		BigDecimal accountAssgrpLocAmount = assgrp2amount.get(assgrpId) == null ? BigDecimal.ZERO
				: assgrp2amount.get(assgrpId);
		if ("1".equals(amount.getDc())) {
			accountLocAmount = accountLocAmount.add(amount.getLocAmount());
			assgrpLocAmount = assgrpLocAmount.add(amount.getLocAmount());
			accountAssgrpLocAmount = accountAssgrpLocAmount.add(amount.getLocAmount());
		} else {
			accountLocAmount = accountLocAmount.add(amount.getLocAmount().negate());
			assgrpLocAmount = assgrpLocAmount.add(amount.getLocAmount().negate());
			accountAssgrpLocAmount = accountAssgrpLocAmount.add(amount.getLocAmount().negate());
		}
		
		// Null account or assgrp ids are stored as HashMap null keys rather than rejected.
		account2balance.put(accountId, accountLocAmount);
		assgrp2balancne.put(assgrpId, assgrpLocAmount);
		assgrp2amount.put(assgrpId, accountAssgrpLocAmount);
		account2assgrp2balance.put(accountId, assgrp2amount);
	}

	/**
	 *  根据科目，获取金额，本位币
	 * @param accountIds 科目id
	 * @return
	 */
	public BigDecimal getLocBalanceByAccountIds(Set<Long> accountIds) {
		// Returns zero when nothing has been posted; ids with no posted balance add nothing, e.g.
		// balances {1:70, 2:-5} and ids {1,3} give 70.
		BigDecimal result = BigDecimal.ZERO;
		if (this.account2balance == null || this.account2balance.isEmpty()) {
			return result;
		}

		for (Long accountId : accountIds) {
			BigDecimal locAmount = this.account2balance.get(accountId);

			if (locAmount != null) {
				result = result.add(locAmount);
			}
		}

		return result;
	}
    
}
