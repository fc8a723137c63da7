/*
 * Identifies an initial cashflow row by org, book type, cashflow item, assgrp and currency, for
 * use as a hash key. Construction, equality and hash caching follow the same scheme as the balance
 * key, applied to these five fields.
 */
package kd.fi.gl.balcal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.constant.InitBalance;

public class InitCashFlowKey {
	/**
	 * Holds the cached hash; 0 means not yet computed, so a real hash of 0 is recomputed on each
	 * call.
	 */
	private int hashcode;
	private long org;
	private long bookType;
	private long cfitem;
	private long assgrp;
	private long currency;

	public InitCashFlowKey(long org, long bookType, long cfitem, long assgrp, long currency) {
		this.org = org;
		this.bookType = bookType;
		this.cfitem = cfitem;
		this.assgrp = assgrp;
		this.currency = currency;
	}

	public InitCashFlowKey(DynamicObject dyn) {
		this.org = dyn.getLong(InitBalance.id_("org"));
		this.bookType = dyn.getLong(InitBalance.id_("booktype"));
		// The item id is read from the "account.masterid" property of the row.
		this.cfitem = dyn.getLong("account.masterid");
		this.assgrp = dyn.getLong(InitBalance.id_("assgrp"));
		this.currency = dyn.getLong(InitBalance.id_("currency"));
	}

	@Override
	public int hashCode() {
		int result = this.hashcode;
		if (result == 0) {
			result = Long.hashCode(this.cfitem);
			result = 31 * result + Long.hashCode(this.assgrp);
			result = 31 * result + Long.hashCode(this.currency);
			result = 31 * result + Long.hashCode(this.org);
			result = 31 * result + Long.hashCode(this.bookType);
			this.hashcode = result;
		}

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof InitCashFlowKey)) {
			return false;
		} else {
			InitCashFlowKey bal = (InitCashFlowKey) obj;
			return bal.cfitem == this.cfitem && bal.assgrp == this.assgrp && bal.currency == this.currency
					&& bal.org == this.org && bal.bookType == this.bookType;
		}
	}

	@Override
	public String toString() {
		// The item is printed under the label "account".
		return "org:" + this.org + ";bookType:" + this.bookType + ";account:" + this.cfitem + ";assgrp:" + this.assgrp
				+ ";currency:" + this.currency;
	}

	public long getOrg() {
		return org;
	}

	public long getBookType() {
		return bookType;
	}

	public long getCfitem() {
		return cfitem;
	}

	public long getAssgrp() {
		return assgrp;
	}

	public long getCurrency() {
		return currency;
	}

}
