/*
 * Identifies an initial balance row by org, book type, account, assgrp, currency and measure unit,
 * for use as a map or set key. A key can be built from raw ids or read from a DynamicObject.
 * equals compares all six fields and hashCode mixes all six, so two keys match only when every
 * field matches.
 */
package kd.fi.gl.balcal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.constant.InitBalance;

/**
 * 期初余额key包含全部字段，以确保唯一。
 *
 */
public class InitBalanceKey {
     /**
      * Holds the lazily computed hash; 0 means it has not been computed yet.
      */
     private int hashcode;
     private long org;
     private long bookType;
     private long account;
     private long assgrp;
     private long currency;
     private long measureunit;
     
     public InitBalanceKey(long org,long bookType, long account, long assgrp, long currency, long measureunit) {
          this.org = org;
          this.bookType = bookType;
          this.account = account;
          this.assgrp = assgrp;
          this.currency = currency;
          this.measureunit = measureunit;
     }
     
     public InitBalanceKey(DynamicObject dyn) {
          this.org=dyn.getLong(InitBalance.id_("org"));
          this.bookType=dyn.getLong(InitBalance.id_("booktype"));
          // The account is keyed by its master id rather than the row's account id, so rows with
          // different account ids that share a master id give equal keys.
          this.account=dyn.getLong("account.masterid");
          this.assgrp=dyn.getLong(InitBalance.id_("assgrp"));
          this.currency=dyn.getLong(InitBalance.id_("currency"));
          this.measureunit=dyn.getLong(InitBalance.id_("measureunit"));
     }

     @Override
     public int hashCode() {
          // The hash is computed on the first call and cached. No field is reassigned after
          // construction, so the cached value stays valid. A hash that works out to 0 is
          // recomputed on every call.
          int result = this.hashcode;
          if (result == 0) {
               result = Long.hashCode(this.account);
               result = 31 * result + Long.hashCode(this.assgrp);
               result = 31 * result + Long.hashCode(this.currency);
               result = 31 * result + Long.hashCode(this.measureunit);
               result = 31 * result + Long.hashCode(this.org);
               result = 31 * result + Long.hashCode(this.bookType);
               this.hashcode = result;
          }

          return result;
     }

     @Override
     public boolean equals(Object obj) {
          // The instanceof check also rejects null and accepts subclasses.
          if (!(obj instanceof InitBalanceKey)) {
               return false;
          } else {
               InitBalanceKey bal = (InitBalanceKey)obj;
               return bal.account == this.account && bal.assgrp == this.assgrp && bal.currency == this.currency && bal.measureunit == this.measureunit&&bal.org==this.org&&bal.bookType==this.bookType;
          }
     }

     @Override
     public String toString() {
          return "org:"+this.org+";bookType:"+this.bookType+";account:"+this.account + ";assgrp:" + this.assgrp + ";currency:" + this.currency + ";measureunit:" + this.measureunit;
     }

	public long getOrg() {
		return org;
	}

	public long getBookType() {
		return bookType;
	}

	public long getAccount() {
		return account;
	}

	public long getAssgrp() {
		return assgrp;
	}

	public long getCurrency() {
		return currency;
	}

	public long getMeasureunit() {
		return measureunit;
	}


}
