/*
 * Names the property keys of the gl_adjustexchangerate entity and tells the shared ending-process
 * logic which entry holds account rows. The keys nest by parent: a currency entry under the
 * entity, an account entry with account and assgrp description columns, and an assgrp entry inside
 * the account entry with value, text value and field-name columns.
 */
package kd.fi.gl.finalprocess.constant;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

public class AdjustExchangeRateConstant extends EndingProcessConstant {
    public static final String Entity = "gl_adjustexchangerate";

    public static final PropertyKey Entity_AdjustCurrencyType = new PropertyKey(Entity, "setcuruencygroup");
    public static final PropertyKey Entity_AdjustAccountType = new PropertyKey(Entity, "setaccountgroup");

    public static final PropertyKey Entity_Entry_AdjustCurrency = new PropertyKey(Entity, "locentry");
    /**
     * Built with its parent entry key, so the loccurrency column resolves inside locentry rather
     * than on the header.
     */
    public static final PropertyKey Entity_AdjustCurrency = new PropertyKey(Entity, Entity_Entry_AdjustCurrency, "loccurrency");

    public static final PropertyKey Entity_Entry_AdjustAccount = new PropertyKey(Entity, "accountentry");
    public static final PropertyKey Entry_AdjustAccount = new PropertyKey(Entity, Entity_Entry_AdjustAccount, "accountid");
    public static final PropertyKey Entry_AdjustAssgrp = new PropertyKey(Entity, Entity_Entry_AdjustAccount, "assgrpdesc");

    /**
     * The assgrp entry is nested in the account entry, so its three columns sit two levels below
     * the entity.
     */
    public static final PropertyKey Entity_Entry_AdjustAssgrp = new PropertyKey(Entity, Entity_Entry_AdjustAccount, "assgrpentry");
    public static final PropertyKey Entity_BaseDataAssgrpValue = new PropertyKey(Entity, Entity_Entry_AdjustAssgrp, "value");
    public static final PropertyKey Entity_HomeMadeValue = new PropertyKey(Entity, Entity_Entry_AdjustAssgrp, "txtval");
    public static final PropertyKey Entity_AssgrpType = new PropertyKey(Entity, Entity_Entry_AdjustAssgrp, "fieldname");

    @Override
    public Set<String> getAccountEntryKeySet() {
        // Returns a new mutable set holding only "accountentry" on each call, so a caller that
        // edits it changes no other caller's copy.
        return new HashSet<>(Collections.singletonList(Entity_Entry_AdjustAccount.key));
    }

    @Override
    public String getAccountColumnKey(String entryKey) {
        // Only the account entry has an account column, "accountid"; any other key yields null.
        return Entity_Entry_AdjustAccount.key.equals(entryKey) ? Entry_AdjustAccount.key : null;
    }

    @Override
    public String getEntityKey() {
        return Entity;
    }
}
