/*
 * String constants for voucher-number gap handling: data field names, keys, list form identifiers
 * and one key template. The class holds no state or logic.
 */
package kd.fi.gl.closeperiod.constant;

/**
 * 凭证断号需要用到的常量
 */
public class BreakpointConstant {

    public static final String ORG_BOOKTYPE_PERIOD_LIST = "orgBookTypePeriodList";

    public static final String ORG_BOOKS_FOR_BREAKPOINT = "orgAndBooksForPointList";

    public static final String ORGIDS = "orgIds";

    public static final String BOOK_TYPE_COMBO = "booktypeCombo";

    public static final String LAST_PERIOD = "lastPeriod";

    public static final String BOOK_TYPE_FIELD = "masterId";
    public static final String BOOK_NAME_FIELD = "bookNm";

    public static final String CURPERIOD_FIELD = "curperiodPkId";

    public static final String STARTPERIOD_FIELD = "startperiodPkId";

    public static final String PERIOD_FIELD = "period";
    public static final String BOOKTYPE_FIELD = "booktype";

    /**
     * 凭证编号调整列表 动态单据列表标识
     */
    public static final String VOUCHERNO_LIST_FORM_ID = "gl_vouchernoadjust_layout";

    /**
     * 断点记录列表 动态单据列表标识
     */
    public static final String BREAKPOINT_LOG_LIST_FORM_ID = "gl_voucherbreakpoint";

    public static final String VOUCHERNOLIST_FORM_ID = "gl_vouchernolist";

    /**
     * Template with three %s slots joined by colons; callers fill it with String.format in their
     * own argument order, so every caller must pass the parts in the same order to build matching
     * keys.
     */
    public static final String BREAK_INFO_MAP = "breakInfoMap:%s:%s:%s";

    public static final String CUR_ORG = "curOrg";

    public static final String CUR_BOOK_TYPE = "curBooktype";

    public static final String CUR_PERIOD = "curPeriod";



}
