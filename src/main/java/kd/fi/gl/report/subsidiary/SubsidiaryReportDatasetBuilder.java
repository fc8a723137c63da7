/*
 * Builds, per organization, the datasets of the subsidiary ledger export: voucher entries read by
 * direct SQL, begin and year-to-date balances from the balance query service, and lookup maps of
 * org books, periods and voucher types. Both kinds of source pass through addFlexFields, which
 * adds one assist value column per flex filter field, and keyFields, which supplies the voucher
 * sort order and the balance grouping. Account and currency filters are applied the same way to
 * both: accountMasterIds expands the chosen accounts, and isOneCurrency decides whether one
 * currency id is filtered.
 */
package kd.fi.gl.report.subsidiary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.constant.ContextKey;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * 明细账数据集：凭证分录行、期初余额行、本年累计行，以及组织账簿、期间与凭证字信息。
 * Every row carries the subsidiary key columns (flex fields, org, account, direction, and the currency and
 * measure unit when they are shown), so the voucher rows and the balance rows of a key meet in the transformer.
 */
public class SubsidiaryReportDatasetBuilder {

    /**
     * Algo key passed to every dataset query of this class.
     */
    private static final String ALGO_KEY = SubsidiaryReportDatasetBuilder.class.getName();

    /**
     * %s takes the account-name field, so "name" yields a.fname. The four placeholders are org,
     * book type, start period and end period, in that order. Constant CAST columns give voucher
     * rows the typed columns the balance rows and later steps use, filled with null or zero here.
     */
    private static final String VOUCHER_SQL = "SELECT '2' rowtype, v.forgid orgid, a.fid accountid, a.fmasterid accountmasterid, "
            + "a.f%s accountname, a.fnumber accountnumber, CAST(a.fdc AS INT) accountdc, v.fbizdate bizdate, "
            + "v.fbookeddate datefield, ve.fdescription \"desc\", v.fid voucherid, ve.fentryid, v.fvouchertypeid vouchertype, "
            + "v.fnumber billno, v.fperiodid period, ve.flocalrate localrate, ve.fmeasureunitid measureunit, "
            + "ve.fcurrencyid currencycolumn, ve.foriginalcredit creditfor, ve.flocalcredit creditlocal, "
            + "ve.foriginaldebit debitfor, ve.flocaldebit debitlocal, CAST(ve.fentrydc AS INT) voucherdc, ve.fquantity quantity, "
            + "ve.fassgrpid assgrp, CAST(NULL AS VARCHAR(255)) orgname, CAST(NULL AS VARCHAR(100)) vouchernumber, "
            + "CAST(0 AS BIGINT) basecurrency, 0 dc, CAST(0 AS DECIMAL(23,10)) endfor, CAST(0 AS DECIMAL(23,10)) endlocal, "
            + "CAST(0 AS DECIMAL(23,10)) endqty, CAST(0 AS DECIMAL(23,10)) endprice, CAST(0 AS DECIMAL(23,10)) creditqty, "
            + "CAST(0 AS DECIMAL(23,10)) creditprice, CAST(0 AS DECIMAL(23,10)) debitqty, CAST(0 AS DECIMAL(23,10)) debitprice "
            + "FROM t_gl_voucher v JOIN t_gl_voucherentry ve ON ve.fid = v.fid JOIN t_bd_account a ON a.fid = ve.faccountid "
            + "WHERE v.forgid = ? AND v.fbooktypeid = ? AND v.fperiodid >= ? AND v.fperiodid <= ? AND v.fbillstatus IN ('B','C')";

    /**
     * Each entry is "source alias": the begin balance is queried as beginfor but arrives as
     * endfor, and balanceSource sums the alias. Year amounts have no alias.
     */
    private static final String[] BEGIN_AMOUNTS = { "beginfor endfor", "beginlocal endlocal", "beginqty endqty" };
    private static final String[] YEAR_AMOUNTS = { "yeardebitfor", "yeardebitlocal", "yeardebitqty", "yearcreditfor",
            "yearcreditlocal", "yearcreditqty" };

    private SubsidiaryReportDatasetBuilder() {
    }

    /**
     * 各组织的名称、本位币、账簿启用期间，键为 ContextKey 中的名称
     */
    public static Map<String, Map> initOrgAccountbookMap(Set<Long> orgIds, long bookTypeId) {
        // Only the name map is a LinkedHashMap, so it keeps the org.number order of the query. An
        // org with no book of this type is absent from all three maps, and a later book row of the
        // same org overwrites an earlier one.
        Map<Long, String> orgnameMap = new LinkedHashMap<>(orgIds.size());
        Map<Long, Long> orgCurLocalMap = new HashMap<>(orgIds.size());
        Map<Long, Long> orgBookStartPeriodMap = new HashMap<>(orgIds.size());
        QFilter[] filters = { new QFilter("org", "in", orgIds), new QFilter("bookstype", "=", bookTypeId) };
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org, org.name orgname, basecurrency, startperiod",
                filters, "org.number")) {
            orgnameMap.put(book.getLong("org"), book.getString("orgname"));
            orgCurLocalMap.put(book.getLong("org"), book.getLong("basecurrency"));
            orgBookStartPeriodMap.put(book.getLong("org"), book.getLong("startperiod"));
        }
        Map<String, Map> result = new HashMap<>(4);
        result.put(ContextKey.ORGNAME_MAP, orgnameMap);
        result.put(ContextKey.ORG_CURLOCAL_MAP, orgCurLocalMap);
        result.put(ContextKey.ORG_BOOKSTARTPERIOD_MAP, orgBookStartPeriodMap);
        return result;
    }

    /**
     * 查询期间范围内（同一期间类型）的期间，按期间顺序
     */
    public static Map<Long, SubsidiaryPeriod> buildPeriodMap(FilterInfo filterInfo) {
        // The start period's type limits the range. If the start period does not exist, an empty
        // map is returned. Adjusting periods in range are included.
        DynamicObject start = QueryServiceHelper.queryOne("bd_period", "periodtype",
                new QFilter[] { new QFilter("id", "=", filterInfo.getLong("startperiod")) });
        Map<Long, SubsidiaryPeriod> periodMap = new LinkedHashMap<>(16);
        if (start == null) {
            return periodMap;
        }
        QFilter[] filters = { new QFilter("periodtype", "=", start.getLong("periodtype")),
                new QFilter("id", ">=", filterInfo.getLong("startperiod")), new QFilter("id", "<=", filterInfo.getLong("endperiod")) };
        // Sorted by id, and the LinkedHashMap keeps that order for iteration.
        for (DynamicObject row : QueryServiceHelper.query("bd_period", "id, periodyear, enddate", filters, "id")) {
            SubsidiaryPeriod period = new SubsidiaryPeriod();
            period.setPeriod(row.getLong("id"));
            period.setPeriodyear(row.getInt("periodyear"));
            period.setEnddate(row.getDate("enddate"));
            periodMap.put(period.getPeriod(), period);
        }
        return periodMap;
    }

    public static Map<Long, String> buildVoucherTypeMap() {
        // A null filter reads every voucher type.
        return QueryServiceHelper.query("gl_vouchertype", "id, name", null).stream()
                .collect(Collectors.toMap(r -> r.getLong("id"), r -> r.getString("name")));
    }

    /**
     * 组织在期间范围内已审核、已过账凭证的分录行，按明细账键、期间、记账日期、凭证号排序
     */
    public static DataSet buildVoucherSource(FilterInfo filterInfo, Long orgId, ExportOption exportOption, String accountNameField) {
        // The list order matches the placeholders of VOUCHER_SQL; the optional filters below
        // append their values after these four.
        List<Object> params = new ArrayList<>(Arrays.asList(orgId, filterInfo.getLong("booktype"),
                filterInfo.getLong("startperiod"), filterInfo.getLong("endperiod")));
        StringBuilder sql = new StringBuilder(String.format(VOUCHER_SQL, accountNameField));
        // A single currency adds its id, parsed from the currency filter string, as a fifth
        // parameter.
        if (isOneCurrency(filterInfo)) {
            sql.append(" AND ve.fcurrencyid = ?");
            params.add(Long.valueOf(filterInfo.getString("currency")));
        }
        Set<Long> masterIds = accountMasterIds(filterInfo, orgId);
        if (masterIds != null) {
            // One "?" per master id, so three ids give "IN (?,?,?)". The ids are appended to
            // params in the set's own iteration order.
            sql.append(" AND a.fmasterid IN (").append(String.join(",", masterIds.stream().map(x -> "?").toArray(String[]::new)))
                    .append(")");
            params.addAll(masterIds);
        }
        // Flex columns are added before sorting because keyFields puts them first in the sort
        // order.
        DataSet dataSet = addFlexFields(DB.queryDataSet(ALGO_KEY, DBRoute.of("gl"), sql.toString(), params.toArray()), filterInfo);
        // Sorting by key first keeps each key's entries together, then period, booking date,
        // voucher number and entry id order them within the key.
        List<String> orders = keyFields(filterInfo, false);
        orders.addAll(Arrays.asList("period", "datefield", "billno", "fentryid"));
        return dataSet.orderBy(orders.toArray(new String[0]));
    }

    /**
     * 查询起始期间（不早于账簿启用期间）的本年累计借贷发生额
     */
    public static DataSet buildYearBalanceSource(Long orgId, FilterInfo filterInfo, String accountNameField) {
        // Start and end are the same single period, so the sums are that period's year-to-date
        // debit and credit amounts, tagged rowtype "0".
        long beginPeriod = beginPeriod(orgId, filterInfo);
        return balanceSource(orgId, filterInfo, accountNameField, beginPeriod, beginPeriod, YEAR_AMOUNTS, "0");
    }

    /**
     * 查询期初余额：起始期间（不早于账簿启用期间）的期初，作为期初行的余额；期间范围内有余额的每个键都有一行
     */
    public static DataSet buildPeriodBeginBalanceSource(Long orgId, FilterInfo filterInfo, String accountNameField) {
        // The period range runs from the adjusted begin period to the filter's end period, so each
        // key with a balance there yields one row, tagged rowtype "1".
        return balanceSource(orgId, filterInfo, accountNameField, beginPeriod(orgId, filterInfo), filterInfo.getLong("endperiod"),
                BEGIN_AMOUNTS, "1");
    }

    private static DataSet balanceSource(Long orgId, FilterInfo filterInfo, String accountNameField, long startPeriod,
                                         long endPeriod, String[] amounts, String rowType) {
        QueryParam param = new QueryParam();
        if (isOneCurrency(filterInfo)) {
            param.setCurrencyIds(new Long[] { Long.valueOf(filterInfo.getString("currency")) });
        }
        Set<Long> masterIds = accountMasterIds(filterInfo, orgId);
        if (masterIds != null) {
            param.setAccountFilter(new QFilter("masterid", "in", masterIds));
        }
        // The aliases match the voucher query's column names (orgid, accountmasterid,
        // currencycolumn, measureunit), so both kinds of row share key columns.
        String sel = "org orgid, account accountmasterid, assgrp, currency currencycolumn, measureunit, account.id accountid, "
                + "account.number accountnumber, account." + accountNameField + " accountname, account.dc accountdc, "
                + String.join(", ", amounts);
        DataSet dataSet = BalanceQueryExecutor.getInstance().getBalance(sel, new Long[] { orgId }, filterInfo.getLong("booktype"),
                filterInfo.getLong("accounttable"), startPeriod, endPeriod, param);
        // Grouping by the key fields collapses rows of several periods and assist groups into one
        // row per key. Assist groups are not a key, so groups with equal flex values merge.
        GroupbyDataSet groupBy = addFlexFields(dataSet, filterInfo).groupBy(keyFields(filterInfo, true).toArray(new String[0]));
        for (String amount : amounts) {
            // The name after the last space is summed: "beginfor endfor" sums endfor. When there
            // is no space, lastIndexOf returns -1 and the whole name is used, as with
            // "yeardebitfor".
            groupBy.sum(amount.substring(amount.lastIndexOf(' ') + 1));
        }
        // Only begin rows get the localized "期初余额" description; year rows get an empty one.
        String desc = "1".equals(rowType) ? ResManager.loadKDString("期初余额", "ReportRowType_1", "fi-gl-common") : "";
        // The constants are added as expressions: rowtype and desc as quoted string literals such
        // as '1', and period as the numeric start period id.
        return groupBy.finish().addField("'" + rowType + "'", "rowtype").addField(String.valueOf(startPeriod), "period")
                .addField("'" + desc + "'", "desc");
    }

    /**
     * Key columns: flex fields, then org, account, direction; currency only for all currencies, measure unit only with
     * quantities (otherwise the converters take them from the org or the filter). Balance rows also group by the
     * account's number and name.
     */
    private static List<String> keyFields(FilterInfo filterInfo, boolean withAccountInfo) {
        List<String> fields = flexFields(filterInfo);
        // Balance rows also group by accountid and accountname, so these columns remain in the
        // grouped result.
        fields.addAll(withAccountInfo ? Arrays.asList("orgid", "accountnumber", "accountmasterid", "accountid", "accountname", "accountdc")
                : Arrays.asList("orgid", "accountnumber", "accountmasterid", "accountdc"));
        // Currency is a key only for "allcurrency"; for base currency or one currency, every row
        // of an account shares it.
        if ("allcurrency".equals(filterInfo.getString("currency"))) {
            fields.add("currencycolumn");
        }
        if (filterInfo.getBoolean("showqty")) {
            fields.add("measureunit");
        }
        return fields;
    }

    private static List<String> flexFields(FilterInfo filterInfo) {
        // The flex items' property names are used both as the assist types to look up and as the
        // new column names, in filter order.
        return filterInfo.getFlexFilterItems().stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
    }

    /** Adds one column per flex field: the assist value of the row's assist group (null when it has none). */
    private static DataSet addFlexFields(DataSet dataSet, FilterInfo filterInfo) {
        for (String flexField : flexFields(filterInfo)) {
            // Reads every assist value of this type as (hg, value named after the flex field).
            DataSet values = QueryServiceHelper.queryDataSet(ALGO_KEY, "gl_assist_bd", "hg, assval " + flexField,
                    new QFilter[] { new QFilter("asstype", "=", flexField) }, null);
            // Left join on assgrp = hg keeps rows with no match, giving them a null flex value.
            // The select keeps all current columns and adds the new one.
            dataSet = dataSet.join(values, JoinType.LEFT).on("assgrp", "hg")
                    .select(SubsiDiaryHelper.getAliasByDataSet(dataSet).toArray(new String[0]), new String[] { flexField }).finish();
        }
        return dataSet;
    }

    /** Master ids of the chosen accounts and their sub-accounts; null when no account is chosen. */
    private static Set<Long> accountMasterIds(FilterInfo filterInfo, Long orgId) {
        // A null account collection means no account restriction, and the callers then add no
        // account filter.
        if (filterInfo.getDynamicObjectCollection("account") == null) {
            return null;
        }
        // The chosen account ids are expanded to the master ids of the accounts and their
        // sub-accounts within the filter's account table.
        Set<Long> selected = filterInfo.getDynamicObjectCollection("account").stream().map(a -> a.getLong("id"))
                .collect(Collectors.toSet());
        return SubsiDiaryHelper.getAllSubAccountMasterID(selected, orgId, filterInfo.getLong("accounttable"));
    }

    private static boolean isOneCurrency(FilterInfo filterInfo) {
        // The currency filter holds "basecurrency", "allcurrency" or a currency id; only the id
        // case counts as one currency.
        String currency = filterInfo.getString("currency");
        return !"basecurrency".equals(currency) && !"allcurrency".equals(currency);
    }

    private static long beginPeriod(Long orgId, FilterInfo filterInfo) {
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, filterInfo.getLong("booktype"));
        // With no book found, 0 leaves the filter's start period in force. Example: filter start
        // 2023001 and book start 2023004 give 2023004.
        return Math.max(filterInfo.getLong("startperiod"), book == null ? 0L : book.getStartPeriodId());
    }
}
