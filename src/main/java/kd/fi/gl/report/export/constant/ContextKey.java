/*
 * String keys under which the export chain's shared context stores values; the converters read
 * them with context.query, and the exporter reads the org name map through the chain.
 */
package kd.fi.gl.report.export.constant;

public class ContextKey {

	public static final String ROW_META = "rowMeta";

	public static final String FILTER_INFO = "filterInfo";

	public static final String FLEX_FIELD_NAMES = "flexFieldNames";

	public static final String ACCOUNT_NAME_FIELD = "accountNameField";

	public static final String PERIOD_MAP = "periodMap";
	public static final String COLINDEX_MAP = "colIndexMap";

	public static final String ORG_ACCOUNTDC_MAP = "orgAccountdcMap";

	/**
	 * Holds a map from org id to org name.
	 */
	public static final String ORGNAME_MAP = "orgnameMap";

	public static final String ORG_CURLOCAL_MAP = "orgCurLocalMap";

	public static final String ORG_BOOKSTARTPERIOD_MAP = "orgBookStartPeriodMap";
	public static final String VOUCHERTYPE_MAP = "vouchertypeMap";
	//下载地址
	public static final String DOWNLOAD_URL = "downloadUrl";

	//导出数据总行数
	public static final String TOTAL_COUNT = "totalCount";
}
