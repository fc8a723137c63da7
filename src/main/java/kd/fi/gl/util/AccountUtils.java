package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 会计科目工具类
 *
 */
public class AccountUtils {

    private AccountUtils() {

    }

    /**
     * The leaf flag is compared as the character '1', while enable is compared as the string "1".
     */
    private static final QFilter LEAF_FILTER = new QFilter("isleaf", "=", '1');

    /**
     * 获取科目过滤条件，取指定日期时的科目
     *
     * @param orgId          会计主体id
     * @param accountTableId 科目表id
     * @param date           指定日期
     * @param isOnlyLeaf     是否只取叶子科目
     * @param customFilter   自定义过滤条件
     * @return 过滤条件
     */
    public static QFBuilder getAccountFilter(long orgId, long accountTableId, Date date, boolean isOnlyLeaf, QFilter customFilter) {
        QFBuilder qfBuilder = getAccountFilter(orgId, accountTableId, isOnlyLeaf, customFilter);
        // With no date, only accounts whose end date equals GLUtil.getEndDate() match, which means
        // the current open-ended versions.
        if (Objects.isNull(date)) {
            qfBuilder.add("enddate", "=", GLUtil.getEndDate());
        } else {
            // The range is half-open: an account valid from its start date up to, but not
            // including, its end date matches the given date.
            qfBuilder.add("startdate", "<=", date);
            qfBuilder.add("enddate", ">", date);
        }
        return qfBuilder;
    }

    /**
     * 获取科目过滤条件，取指定期间的科目
     *
     * @param orgId          会计主体id
     * @param accountTableId 科目表id
     * @param periodId       期间id
     * @param isOnlyLeaf     是否只取叶子科目
     * @param customFilter   自定义过滤条件
     * @return 过滤条件
     */
    public static QFBuilder getAccountFilter(long orgId, long accountTableId, long periodId, boolean isOnlyLeaf, QFilter customFilter) {
        DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter("id", "=", periodId).toArray());
        // If the period cannot be loaded, the filter falls back to current accounts instead of
        // failing.
        if (null == periodDO) {
            return getAccountFilter(orgId, accountTableId, null, isOnlyLeaf, customFilter);
        }
        // The period's end date is used, so an account that expires inside the period is left out.
        return getAccountFilter(orgId, accountTableId, periodDO.getDate("enddate"), isOnlyLeaf, customFilter);
    }

    /**
     * 按账簿和期间获取科目过滤条件，科目表取该期间所用的科目表
     *
     * @param book         账簿
     * @param periodID     期间id
     * @param customFilter 自定义过滤条件
     * @param onlyLeaf     是否只取叶子科目
     * @return 过滤条件
     */
    public static QFBuilder getAccountFilerOnBookAndPeriod(AccountBookInfo book, long periodID, QFilter customFilter, boolean onlyLeaf){
        long orgID = book.getOrgId();
        long bookTypeID = book.getBookTypeId();
        // The account table is the one in force for this period, which may differ from the book's
        // current table.
        long acctTableID = AccSysUtil.getCurPeriodAccountTableId(orgID,bookTypeID,periodID);
        return getAccountFilter(orgID, acctTableID, periodID, onlyLeaf, customFilter);
    }

    /**
     * 获取科目过滤条件，取指定日期范围的科目
     *
     * @param orgId          会计主体id
     * @param accountTableId 科目表id
     * @param startDate      开始日期
     * @param endDate        结束日期
     * @param isOnlyLeaf     是否只取叶子科目
     * @param customFilter   自定义过滤条件
     * @return 过滤条件
     */
    public static QFBuilder getAccountFilter(long orgId, long accountTableId, Date startDate, Date endDate, boolean isOnlyLeaf, QFilter customFilter) {
        QFBuilder qfBuilder = getAccountFilter(orgId, accountTableId, isOnlyLeaf, customFilter);
        // This is an overlap test: an account matches if it starts on or before endDate and ends
        // on or after startDate; a missing bound widens to the global limits.
        if (Objects.isNull(startDate)) {
            qfBuilder.add("enddate", ">=", GLUtil.getInitBeginDate());
        } else {
            qfBuilder.add("enddate", ">=", startDate);
        }
        if (Objects.isNull(endDate)) {
            qfBuilder.add("startdate", "<=", GLUtil.getEndDate());
        } else {
            qfBuilder.add("startdate", "<=", endDate);
        }
        return qfBuilder;
    }

    /**
     * 获取科目过滤条件
     *
     * @param orgId          会计主体id
     * @param accountTableId 科目表id
     * @param isOnlyLeaf     科目是否只取叶子科目
     * @param customFilter   自定义过滤条件
     * @return 过滤条件
     */
    private static QFBuilder getAccountFilter(long orgId, long accountTableId, boolean isOnlyLeaf, QFilter customFilter) {
        QFBuilder qfBuilder = new QFBuilder();
        // Enabled accounts in the table plus the org's base-data visibility filter are always
        // applied; the custom and leaf filters are added only when asked for.
        qfBuilder.add("accounttable", "=", accountTableId);
        qfBuilder.add("enable", "=", "1");
        if (!Objects.isNull(customFilter)) {
            qfBuilder.add(customFilter);
        }
        if (isOnlyLeaf) {
            qfBuilder.add(LEAF_FILTER);
        }
        qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        return qfBuilder;
    }

    /**
     * 获取科目集合
     *
     * @param orgId          会计主体id
     * @param accountTableId 科目表id
     * @param date           日期
     * @param isOnlyLeaf     科目是否只取末级
     * @param customFilter   自定义过滤条件
     * @param fields         fields
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> getAccountDOs(long orgId, long accountTableId, Date date, boolean isOnlyLeaf, QFilter customFilter, String... fields) {
        QFBuilder qfBuilder = getAccountFilter(orgId, accountTableId, date, isOnlyLeaf, customFilter);
        // Without fields, full objects are loaded through the cache; with fields, a direct load
        // reads just those columns.
        if (Objects.isNull(fields) || fields.length == 0) {
            // 未指定字段时从缓存加载完整科目对象
            return new ArrayList<>(BusinessDataServiceHelper.loadFromCache("bd_accountview", qfBuilder.toArray()).values());
        } else {
            DynamicObject[] accountDOs = BusinessDataServiceHelper.load("bd_accountview", String.join(",", fields), qfBuilder.toArray());
            return Stream.of(accountDOs).collect(Collectors.toList());
        }
    }

    /**
     * 获取科目数据集
     *
     * @param orgId          会计主体id
     * @param accountTableId 科目表id
     * @param date           指定日期
     * @param isOnlyLeaf     是否只取叶子科目
     * @param customFilter   自定义过滤条件
     * @param fields         查询字段
     * @return 数据集
     */
    public static DataSet getAccountDataSet(long orgId, long accountTableId, Date date, boolean isOnlyLeaf, QFilter customFilter, String... fields) {
        QFBuilder qfBuilder = getAccountFilter(orgId, accountTableId, date, isOnlyLeaf, customFilter);
        // A missing or empty field list defaults to the id alone, so the query always selects at
        // least one column.
        if (Objects.isNull(fields) || fields.length == 0) {
            fields = new String[]{"id"};
        }
        // Results are ordered by id, giving a stable row order.
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), "bd_accountview",
                String.join(",", fields), qfBuilder.toArray(), "id");
    }

    /**
     * 获取科目id集合
     *
     * @param orgId          会计主体id
     * @param accountTableId 科目表id
     * @param periodId       期间id
     * @param isOnlyLeaf     是否只取叶子科目
     * @param customFilter   自定义过滤条件
     * @return 科目id集合
     */
    public static Set<Long> getAccountIdSet(long orgId, long accountTableId, long periodId, boolean isOnlyLeaf, QFilter customFilter) {
        QFBuilder qfBuilder = getAccountFilter(orgId, accountTableId, periodId, isOnlyLeaf, customFilter);
        // A limit of -1 is passed with no order, so all matching ids are requested; they are
        // parsed from their string form into a set, which removes any duplicates.
        List<Object> pkValueList = QueryServiceHelper.queryPrimaryKeys("bd_accountview", qfBuilder.toArray(), null, -1);
        return pkValueList.stream().map(x -> Long.parseLong(x.toString())).collect(Collectors.toSet());
    }

    /**
     * 获取科目数据集
     *
     * @param orgId          会计主体id
     * @param accountTableId 科目表id
     * @param startDate      开始日期
     * @param endDate        结束日期
     * @param isOnlyLeaf     是否只取叶子科目
     * @param customFilter   自定义过滤条件
     * @param fields         查询字段
     * @return 数据集
     */
    public static DataSet getAccountDataSet(long orgId, long accountTableId, Date startDate, Date endDate, boolean isOnlyLeaf, QFilter customFilter, String... fields) {
        QFBuilder qfBuilder = getAccountFilter(orgId, accountTableId, startDate, endDate, isOnlyLeaf, customFilter);
        // As in the single-date version, an empty field list falls back to id only.
        if (Objects.isNull(fields) || fields.length == 0) {
            fields = new String[]{"id"};
        }
        return QueryServiceHelper.queryDataSet(AccountUtils.class.getName(), "bd_accountview",
                String.join(",", fields), qfBuilder.toArray(), "id");
    }
}
