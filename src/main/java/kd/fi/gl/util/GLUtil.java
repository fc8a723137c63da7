package kd.fi.gl.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.constant.GLParam;

/**
 * General-ledger helpers shared across the module.
 */
public class GLUtil {

    /** Period ids are year * YEAR_PERIOD_L + period number, so periodId / YEAR_PERIOD_L is the year. */
    public static final long YEAR_PERIOD_L = 1000L;

    /** The end period of an open balance row. */
    public static final long MAX_PERIOD = 999999999L;

    private static final String PERIOD = "bd_period";
    private static final String PERIOD_FIELDS = "id,number,periodyear,periodnumber,isadjustperiod,periodtype,begindate,enddate";

    private GLUtil() {
    }

    public static boolean isZero(BigDecimal value) {
        // Null counts as zero, and compareTo ignores scale, so 0.00 is zero.
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    public static String printError(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static List<String> getDataSetCols(DataSet ds) {
        List<String> cols = new ArrayList<>();
        for (Field field : ds.getRowMeta().getFields()) {
            cols.add(field.getAlias());
        }
        return cols;
    }

    /**
     * The readable text of an assist group: each dimension as "type name:value", the value of a base-data dimension
     * by its name, joined by "; ".
     */
    public static String assgrpId2String(long assgrpId) {
        StringJoiner text = new StringJoiner("; ");
        QFilter[] byGroup = { new QFilter("hg", "=", assgrpId) };
        for (String entity : new String[] { "gl_assist_bd", "gl_assist_txt" }) {
            // Base-data values come first, then text values, each ordered by asstype.
            for (DynamicObject v : QueryServiceHelper.query(entity, "asstype, assval", byGroup, "asstype")) {
                // If the dimension type is not found, the raw asstype is shown as the label.
                DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "name, valuesource.number source",
                        new QFilter[] { new QFilter("flexfield", "=", v.getString("asstype")) });
                String value = v.getString("assval");
                if (type != null && "gl_assist_bd".equals(entity)) {
                    // For a base-data dimension, assval is the id of a record in the type's
                    // value-source entity. If that record is missing, the raw id is shown.
                    DynamicObject bd = QueryServiceHelper.queryOne(type.getString("source"), "name",
                            new QFilter[] { new QFilter("id", "=", v.getLong("assval")) });
                    value = bd == null ? value : bd.getString("name");
                }
                text.add((type == null ? v.getString("asstype") : type.getString("name")) + ":" + value);
            }
        }
        return text.toString();
    }

    /** Whether the account is a cash account: cash, bank or cash equivalent. */
    public static boolean isCashAcct(DynamicObject account) {
        return account.getBoolean("iscash") || account.getBoolean("isbank") || account.getBoolean("iscashequivalent");
    }

    /** The same for a voucher-entry row that carries the entry's account flags. */
    public static boolean isCashAcct(Row row) {
        // The row must have been queried with these three entries.account fields.
        return row.getBoolean("entries.account.iscash") || row.getBoolean("entries.account.isbank")
                || row.getBoolean("entries.account.iscashequivalent");
    }

    /** Whether the account is a profit-and-loss account (its account type's class is '4'). */
    public static boolean isPLAcct(DynamicObject account) {
        return isPLAcct(account.getLong("accounttype_id"));
    }

    public static boolean isPLAcct(long accountTypeId) {
        DynamicObject type = QueryServiceHelper.queryOne("bd_accounttype", "accounttype",
                new QFilter[] { new QFilter("id", "=", accountTypeId) });
        // An account type that is not found counts as not profit-and-loss.
        return type != null && "4".equals(type.getString("accounttype"));
    }

    /** The account-name field reports show for the org: the full name when its parameter asks for it. */
    public static String getAcctNameBySysParam(long orgId) {
        return SystemParamHelper.getBooleanParam(GLParam.SHOW_ACCOUNT_FULLNAME, orgId, Boolean.FALSE) ? "fullname" : "name";
    }

    /** The "valid until" date of base data that has no end. */
    public static Date getEndDate() {
        // Calendar months count from 0, so 11 is the twelfth month. The time is midnight in the
        // default time zone.
        return new GregorianCalendar(2999, 11, 31).getTime();
    }

    /** The earliest date base data can start on. */
    public static Date getInitBeginDate() {
        return new GregorianCalendar(1900, 0, 1).getTime();
    }

    /** The period just before the given one in the same period type, or null. */
    public static DynamicObject getPreviousPeriod(long periodId) {
        // Adjusting periods are included when looking backwards.
        return nearPeriod(periodId, "<", "id desc", true);
    }

    /** The period just after the given one in the same period type, or null; adjust periods only when asked. */
    public static DynamicObject getNextPeriod(Object periodId, boolean includeAdjust) {
        // periodId must be a Number, or the cast throws ClassCastException.
        return nearPeriod(((Number) periodId).longValue(), ">", "id", includeAdjust);
    }

    /** The non-adjusting period of the period type that contains the date, or null. */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId) {
        QFilter[] filters = { new QFilter("periodtype", "=", periodTypeId), new QFilter("begindate", "<=", date),
                new QFilter("enddate", ">=", date), new QFilter("isadjustperiod", "=", false) };
        DynamicObject[] periods = BusinessDataServiceHelper.load(PERIOD, PERIOD_FIELDS, filters, "id");
        // If several periods match, the one with the lowest id is returned.
        return periods.length == 0 ? null : periods[0];
    }

    private static DynamicObject nearPeriod(long periodId, String cp, String orderBy, boolean includeAdjust) {
        // An unknown period id gives null.
        DynamicObject period = QueryServiceHelper.queryOne(PERIOD, "periodtype", new QFilter[] { new QFilter("id", "=", periodId) });
        if (period == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype")).and(new QFilter("id", cp, periodId));
        if (!includeAdjust) {
            filter.and(new QFilter("isadjustperiod", "=", false));
        }
        // "id desc" returns the nearest earlier period and "id" the nearest later one. This
        // assumes ids follow period order within a type.
        DynamicObject[] periods = BusinessDataServiceHelper.load(PERIOD, PERIOD_FIELDS, filter.toArray(), orderBy);
        return periods.length == 0 ? null : periods[0];
    }
}
