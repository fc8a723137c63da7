/*
 * Names the property keys of the gl_autotrans entity, whose single entry autotransentry holds
 * account, currency, rate, price, quantity and amount formula columns. It reports that entry and
 * its accountid column to the shared ending-process logic, and also exposes some bare string keys
 * for the quantity and amount formula fields.
 */
package kd.fi.gl.finalprocess.constant;

import java.util.HashSet;
import java.util.Set;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

public class AutoTransConstant extends EndingProcessConstant {
	public static final String Entity = "gl_autotrans";
	public static final String Entry = "autotransentry";
	@Override
	public String getEntityKey() {
		return Entity;
	}

	public static final PropertyKey Prop_Entry = new PropertyKey(Entity, Entry);
	public static final PropertyKey Entry_RowID = new PropertyKey(Entity, Entry, "autorowid");
	public static final PropertyKey Entry_Key_Account = new PropertyKey(Entity, Entry, "accountid");
	public static final PropertyKey Entry_PRICE = new PropertyKey(Entity, Entry, "price");
	public static final PropertyKey Entry_MeasureUnit = new PropertyKey(Entity, Entry, "measureunitid");
	public static final PropertyKey Entry_Rate = new PropertyKey(Entity, Entry, "rate");
	public static final PropertyKey Entry_Currency = new PropertyKey(Entity, Entry, "currencyid");
	/**
	 * Dotted path through the currency reference to its amtprecision property, read from the same
	 * entry row as currencyid.
	 */
	public static final PropertyKey Entry_CurrencyScale = new PropertyKey(Entity, Entry, "currencyid.amtprecision");
	public static final PropertyKey Entry_QTY = new PropertyKey(Entity, Entry, "qty");
	public static final PropertyKey Entry_QTY_FROM = new PropertyKey(Entity, Entry, "qtyfrom");
	/**
	 * Bare string equal to the key in Entry_QTY_FROM, for callers that need only the text.
	 */
	public static final String Key_QTY_FROM = "qtyfrom";
	public static final PropertyKey Entry_QTY_FormulaShow = new PropertyKey(Entity, Entry, "qtyformulashow");
	public static final String Key_QTY_FORMULA = "qtyformula";
	public static final PropertyKey Entry_QTY_FORMULA = new PropertyKey(Entity, Entry, "qtyformula");
	/**
	 * Amount source is stored in the column datasourcetype, not in a key built from "amt".
	 */
	public static final PropertyKey Entry_AMT_FROM = new PropertyKey(Entity, Entry, "datasourcetype");
	public static final String Key_AMT_FORMULA = "bcmformulajson";
	/**
	 * Built from Key_AMT_FORMULA, so the string constant and this PropertyKey always name the same
	 * field.
	 */
	public static final PropertyKey Entry_AMT_FORMULA = new PropertyKey(Entity, Entry, Key_AMT_FORMULA);
	public static final PropertyKey Entry_AMT_FormulaShow = new PropertyKey(Entity, Entry, "dataexedesc");
	public static final PropertyKey Entry_BCM_FormulaPicker = new PropertyKey(Entity, Entry, "bcm_formulapicker");
	public static final String Key_BcmFormula_CalculateRes = "row2bcmFormulaCalculateInfo";

	@Override
	public Set<String> getAccountEntryKeySet() {
		// Returns a new set containing only "autotransentry" each time, so callers may modify it
		// freely.
		HashSet<String> res = new HashSet<>();
		res.add(Entry);
		return res;
	}

	@Override
	public String getAccountColumnKey(String entryKey) {
		// The comparison is called on the constant, so a null entryKey returns null instead of
		// throwing; only "autotransentry" yields the "accountid" column.
		if (Entry.equals(entryKey)) {
			return Entry_Key_Account.key;
		} else {
			return null;
		}
	}
}
