/*
 * Holds the string field keys of the amortization scheme form gl_voucheramortacheme: bill header
 * fields, the policies entry with its target and destination account sub-entries, the custom
 * policies entry, detail entry fields and status-page keys. DestType gives the codes that mark a
 * destination amount as a ratio or a fixed amount. Unlike the other ending-process constant
 * classes it extends no base class and uses plain strings rather than PropertyKeys.
 */
package kd.fi.gl.finalprocess.constant;

/**
 * 分摊方案的常量
 *
 */
public class VoucherAmortConstant {
	/**
	 * Key of the form's main entry, separate from POLICIES_ENTRY and DETAIL_ENTRY.
	 */
	public static final String KEY_ENTRY = "entryentity";
	public static final String FORM_ID = "gl_voucheramortacheme";

	// --------------单据entity and property-----------------
	public static final String ORG_ID = "org_id";
	public static final String ORG = "org";
	public static final String TOTAL_AMOUNT = "totalamount";
	public static final String CURRENCY_LOCAL = "currency";

	// -----------------------分摊方案entity and property-----------------//
	public static final String POLICIES_ENTRY = "policies";
	public static final String AMOUNT_IN_POLICIES = "amount";
	/**
	 * TARGET_LOC and DEST_LOC are local-currency amount fields on the target and destination
	 * sides, paired with the TARGET_ORI and DEST_ORI original-currency amounts.
	 */
	public static final String TARGET_LOC = "targetlocal";
	public static final String DEST_LOC = "destlocal";
	public static final String TARGET_ENTRY = "targetaccounts";
	public static final String DEST_ENTRY = "destaccounts";
	public static final String CUSTOM_ENTRY = "custompolicies";
	public static final String CUSTOM_AMOUNT = "camount";
	public static final String TARGET_ACCOUNT = "targetaccount";
	public static final String TARGET_ORI = "planamount";
	public static final String DEST_ACCOUNT = "destaccount";
	public static final String ASSGRP_FORMID = "gl_finalprocess_assgrp";
	public static final String TARGET_ROW_ID = "targetrowid";
	public static final String DEST_ROW_ID = "destrowid";
	public static final String TARGET_ASSGRP = "targetassgrp";
	public static final String TARGET_CURRENCY = "targetcurrency";
	public static final String DEST_CURRENCY = "destcurrency";
	public static final String DEST_RATIO = "destratio";
	public static final String DEST_ORI = "destamount";
	public static final String DEST_ASSGRP = "destassgrp";
	/**
	 * Same field name "desttype" as VALUE_TYPE, so the two constants read and write one field; its
	 * stored values are the DestType codes.
	 */
	public static final String DEST_TYPE = "desttype";
	public static final String PLAN_PERIOD = "planperiod";
	public static final String AMORT_STYLE = "amortstyle";
	public static final String AMOUNT_PER_PERIOD = "periodamortamount";
	public static final String AMORTED_AMOUNT = "amortamount";
	public static final String AMORT_ABSTRACT = "amortabstract";
	public static final String START_PERIOD = "startperiod";
	public static final String DATE_RANGE = "daterange";
	public static final String BEGIN_DATE = "begindate";
	public static final String END_DATE = "enddate";
	public static final String AMOUNT_CUR_PERIOD = "curamortamount";
	/**
	 * Value source maps to the field "plantype", whose name does not follow the constant.
	 */
	public static final String VALUE_SOURCE = "plantype";
	public static final String VALUE_TYPE = "desttype";
	public static final String RATE = "rate";
	public static final String IS_GENVOUCHER = "isgenvoucher";
	public static final String PLAN_DIRECTION = "plandirection";
	/**
	 * Direction fields for the scheme side and the destination side, paired the same way as the
	 * other plan and dest keys.
	 */
	public static final String DEST_DIRECTION = "destdirection";

	// --------------------分录信息-----------------//
	public static final String DETAIL_ORI_ALL = "detailoritotal";
	/**
	 * Detail totals are split into original-currency and local-currency fields, as in the scheme
	 * entries.
	 */
	public static final String DETAIL_LOC_ALL = "detailloctotal";
	public static final String DETAIL_ASSGRP_ID = "detailassgrp";
	public static final String DETAIL_ROW_ID = "detailrowid";
	public static final String DETAIL_ACCOUNT_ID = "detailaccount";
	public static final String DETAIL_ENTRY = "detailentry";
	public static final String DETAIL_CURRENCY = "detailcurrency";
	// --------------------分录子页面信息status-----------------//
	public static final String AMORT_STATUS = "status";
	public static final String PERIOD_DETAIL = "perioddetail";
	// 金额来源
	public enum DestType {
		/**
		 * RATIO stores code "1" and AMOUNT stores "2"; getValue returns that text, and the enum
		 * has no reverse lookup from code to constant.
		 */
		RATIO("1"),
		AMOUNT("2");
		private String value;
		DestType(String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}
}
