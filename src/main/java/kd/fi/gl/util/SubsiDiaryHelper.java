/*
 * Builds the queries and in-memory data sets behind general-ledger auxiliary-item balance reports.
 * Report filter values become an org set, a set of account ids and a QueryParam, which
 * BalanceQueryExecutor uses to return balances. assToAssgrp turns the auxiliary values chosen for
 * one report row into assistant-group ids by querying one auxiliary table per flex filter item and
 * joining the results on the group id. The tree helpers walk parent links one level per recursive
 * call and fill maps the caller owns: leaf-to-ancestor chains, levels, long numbers and a running
 * sequence kept under the key "index". createTreeMapSet and createMulTreeMapSet later turn those
 * maps into data sets.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.report.ReportUtils;

public class SubsiDiaryHelper {

    /**
     * FilterInfo property keys for the period range, account selection, currency and voucher
     * status, read by several methods below.
     */
    private static final String startPeriod = "startperiod";
    private static final String endPeriod = "endperiod";
    private static final String account = "account";
    private static final String currency = "currency";
    private static final String billStatus = "billstatus";
    /**
     * Account entity that every account lookup in this helper queries.
     */
    private static final String acctKey = "bd_accountview";
    /**
     * Auxiliary value table for text-typed items; assToAssgrp chooses it when the item's assistMap
     * tuple has TYPE_TXT as its first value.
     */
    private static final String assistTxt = "gl_assist_txt";

    private static final String TYPE_TXT = "type_txt";

    /**
     * Auxiliary value table for items that are not text-typed; assToAssgrp uses it by default.
     */
    private static final String assistDb = "gl_assist_bd";

    /**
     * Parallel with structureTreeValues: the entity at index i is read through the structure
     * entity at the same index, so both arrays must stay the same length and in the same order.
     */
    private static final String[] structreTreeKeys = {"bos_org", "bos_adminorg"};
    private static final String[] structureTreeValues = {"bos_org_structure",
            "bos_adminorg_structure"};

    /**
     * Uses the start and end period ids stored on the filter itself, then delegates to the
     * five-argument overload.
     */
    public static DataSet getBalance(FilterInfo filterInfo, String balanceSel, List<Long> assgrpIds) {

        return getBalance(filterInfo, balanceSel, assgrpIds, filterInfo.getLong(startPeriod),
                filterInfo.getLong(endPeriod));
    }
    
    /**
     * The org set is the filter's child orgs plus the selected org. When the filter's book type is
     * 0, the book type comes from the org's default book, and it stays 0 if there is no default
     * book. No otherParam is passed, so the add-amount-filter flag on QueryParam keeps its
     * default.
     */
    public static DataSet getBalance(FilterInfo filterInfo, String balanceSel, List<Long> assgrpIds, long startPeriodId, long endPeriodId) {
    	
        long orgId = filterInfo.getLong("org");

        Set<Long> childOrgId = getChildOrgId(filterInfo);
        // getChildOrgId can return a set that lacks the selected org (for example, one built from
        // account books), so the org is added here; the set keeps it from appearing twice.
        childOrgId.add(orgId);

        long bookTypeId = filterInfo.getLong("booktype");

        if (bookTypeId == 0) {
            AccountBookInfo defaultBook = AccSysUtil
                    .getDefaultBookFromAccSys((Long) filterInfo.getDynamicObject("org").getPkValue());
            if (defaultBook != null)
                bookTypeId = defaultBook.getBookTypeId();
        }

        BalanceQueryExecutor balanceQueryExecutor = BalanceQueryExecutor.getInstance();

        return balanceQueryExecutor.getBalance(balanceSel, childOrgId.toArray(new Long[] {}),
                bookTypeId, filterInfo.getLong("accounttable"),
                startPeriodId, endPeriodId, getParam(filterInfo, assgrpIds, null));
    }

    /**
     * Same flow as the overload above, but forwards otherParam to getParam; the only key getParam
     * reads from it is "isAddAmountFilter".
     */
    public static DataSet getBalance(FilterInfo filterInfo, String balanceSel, List<Long> assgrpIds,
									 long startPeriodId, long endPeriodId, Map<String, Object> otherParam) {

		long orgId = filterInfo.getLong("org");

		Set<Long> childOrgId = getChildOrgId(filterInfo);
		childOrgId.add(orgId);

		long bookTypeId = filterInfo.getLong("booktype");

		if (bookTypeId == 0) {
			AccountBookInfo defaultBook = AccSysUtil
					.getDefaultBookFromAccSys((Long) filterInfo.getDynamicObject("org").getPkValue());
			if (defaultBook != null)
				bookTypeId = defaultBook.getBookTypeId();
		}

		BalanceQueryExecutor balanceQueryExecutor = BalanceQueryExecutor.getInstance();

		return balanceQueryExecutor.getBalance(balanceSel, childOrgId.toArray(new Long[] {}),
				bookTypeId, filterInfo.getLong("accounttable"),
				startPeriodId, endPeriodId, getParam(filterInfo, assgrpIds, otherParam));
	}
    
    /**
     * Limits the accounts to the filter's own "org", not to the child orgs that getBalance
     * queries.
     */
    public static Object[] getAcctIDs(FilterInfo filter) {
		return getAcctIDs(filter, filter.getLong("org"));
	}

    /**
     * Starts from every account of the org and account table that is valid at the end period's
     * account version and fits the chosen flex fields. When accounts are selected, it keeps only
     * their intersection with the selection widened to all sub-accounts. Example: valid {1,2,3},
     * selection widened to {2,3,5}, result {2,3}. With no selection, every valid id is returned.
     */
    public static Object[] getAcctIDs(FilterInfo filter,Long orgId) {
		// Prop names of the flex filter items limit the accounts to those that carry these
		// auxiliary dimensions.
		Set<String> flexField = filter.getFlexFilterItems().stream().map(FilterItemInfo::getPropName).collect(Collectors.toSet());

		long accountTable = filter.getLong("accounttable");
		Set<Long> allValidAcctIds = ReportUtils.getAccIdsByFlexFields(Collections.singletonList(orgId), accountTable, flexField, filter.getLong(endPeriod));

		//筛选勾选的科目
		if (filter.getDynamicObjectCollection(account)!=null){
			// Primary keys of the selected accounts, cast to Long; a key of another type would
			// throw ClassCastException.
			Set<Long> accountIDsSelected = filter.getDynamicObjectCollection(account).stream().map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toSet());

			// The selected ids go in as the parent set. The result holds them plus the masterid of
			// every account whose longnumber begins with a selected account's longnumber.
			HashSet<Long> allSubAccountMasterIDsSelected = getAllSubAccountMasterID(accountIDsSelected,orgId,accountTable);

			// Widens the set to every account row whose masterid matches those of the rows with
			// these ids, so accounts in other versions are kept too.
			HashSet<Long> selectedAcctIds = acctMasterIDToID(allSubAccountMasterIDsSelected);

	        // allValidAcctIds 与 selectedAcctIds 取交集
			allValidAcctIds.retainAll(selectedAcctIds);

		}
		return allValidAcctIds.toArray();
    }

	// 获取所选择科目的所有子科目的 MasterID
	public static HashSet<Long> getAllSubAccountMasterID(Set<Long> parentAcctIDs,Long orgID,long accountTable) {
    	// The result is seeded with the input ids. It then gains the masterid of every account in
    	// the table whose longnumber starts with any selected longnumber, which includes the
    	// selected accounts' own rows. The test is a plain startsWith, so a parent longnumber "10"
    	// matches both "10" and "1001".
    	HashSet<Long> res = new HashSet<>(parentAcctIDs);
    	// An empty input skips both queries and returns an empty set.
    	if(parentAcctIDs.size() > 0) {
    		// 查父科目的长编码
			Set<String> longNums = BusinessDataServiceHelper.loadFromCache(acctKey, "longnumber", new QFilter("id", "in", parentAcctIDs.toArray()).toArray()).values().stream().map((dynamicObject) -> {
				return dynamicObject.getString("longnumber");
			}).collect(Collectors.toSet());
			// 所有科目
			QueryServiceHelper.query(acctKey, String.join(", ", "longnumber", "masterid"), new QFilter("accounttable", "=", accountTable).toArray()).stream().filter((acctDyo) -> {
				String currentNum = acctDyo.getString("longnumber");
				return longNums.stream().anyMatch(currentNum::startsWith);
			}).map((acctDyo) -> {
				return acctDyo.getLong("masterid");
			}).forEach(res::add);
		}
    	return res;
    }

    /**
     * Builds the balance query options from report flags. Balances are always leaf-account only.
     * The account version is the end period. The account filter is recomputed with
     * getAcctIDs(filterInfo), so it uses the filter's own org, not the child-org set. Assistant
     * groups, measure units and a single currency are set only when the filter supplies them.
     */
    private static QueryParam getParam(FilterInfo filterInfo, List<Long> assgrpIds,Map<String,Object> otherParam) {
        QueryParam param = new QueryParam();
        param.setZeroAmtNoDisplay(filterInfo.getBoolean("nodisplayforzero"));
        param.setZeroBalNoDisplay(filterInfo.getBoolean("balancezero"));
        param.setSubstractPL(filterInfo.getBoolean("issubstractpl"));

        param.setAccountVersionPeriodId(filterInfo.getLong(endPeriod));

        param.setAccountFilter(new QFilter("id", "in", getAcctIDs(filterInfo)));

        param.setOnlyLeafAcctBal(true);

        // A null or empty list leaves the assistant-group restriction unset, so balances are not
        // limited to particular groups.
        if (assgrpIds != null && !assgrpIds.isEmpty()) {
            param.setAssGrpIds(new HashSet<>(assgrpIds));
        }

        // Only the "id" of each selected unit is passed on.
        if (filterInfo.getDynamicObjectCollection("measureunits") != null) {
            DynamicObjectCollection unitsDynColl = filterInfo.getDynamicObjectCollection("measureunits");
            List<Long> uList = new ArrayList<Long>(unitsDynColl.size());
            for (DynamicObject dyn : unitsDynColl) {
                uList.add(dyn.getLong("id"));
            }
            param.setMeasureUnitIds(uList.toArray(new Long[0]));
        }

        long currencyId = 0;
        String currencyVal = filterInfo.getString(currency);
        // The currency value is either one of the two keywords or a numeric id string. Any other
        // text, including null, makes Long.parseLong throw NumberFormatException.
        if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
            currencyId = Long.parseLong(filterInfo.getString(currency));
            param.setCurrencyIds(new Long[] {currencyId});
        }

        if (otherParam != null) {
            // Only a Boolean value is accepted; a value of another type under this key throws
            // ClassCastException on the cast.
            Boolean isAddFilter = (Boolean) otherParam.get("isAddAmountFilter");
            if (isAddFilter != null) {
                param.setAddAmountFilter(isAddFilter);
            }
        }

        return param;
    }

    /**
     * The org list comes from "orgs" when the filter has that property, otherwise from the single
     * "org". When exactly one org is given and an org view is chosen, the children come from that
     * view. Otherwise the result is the orgs that own an account book and are flagged isbizunit.
     * Example: orgs {5} with a view uses the view; orgs {5,6} with a view still queries account
     * books.
     */
    public static Set<Long> getChildOrgId(FilterInfo filterInfo) {
        List<Long> orgs = null;
        Set<Long> childOrg = new HashSet<>();
        if (filterInfo.containProp("orgs")) {
            DynamicObjectCollection dyns = filterInfo.getDynamicObjectCollection("orgs");
            orgs = dyns.stream().map(x -> (x.getLong("id"))).collect(Collectors.toList());
        } else {
            orgs = new ArrayList<>();
            orgs.add(filterInfo.getLong("org"));
        }
        DynamicObject orgViewItem = filterInfo.getDynamicObject("orgview");
        if (orgs.size() == 1 && orgViewItem != null) {
            // The view lookup is given the assist-balance report's form number along with the org
            // and view ids.
            childOrg = AccSysUtil.getChildOrgsByView(orgs.get(0), orgViewItem.getLong("id"), "gl_rpt_assistbalance");

        } else {
            QFilter orgFiler = new QFilter("org", "in", orgs);
            QFilter entityFilter = new QFilter("isbizunit", "=", true);
            // Book type fields are selected but only "org" is read. Collecting into a set makes an
            // org with several books appear once.
            DynamicObjectCollection btCol = QueryServiceHelper.query("gl_accountbook", "org,bookstype id, bookstype.accounttype type",
                    new QFilter[] {orgFiler, entityFilter});
            childOrg = btCol.stream().map(x -> (x.getLong("org"))).collect(Collectors.toSet());
        }

        return childOrg;
    }

    /**
     * Voucher statuses that isExistVoucher counts; no other billstatus value matches the filter
     * built there.
     */
    private final static String[] fBillStatus = new String[] {"B", "C", "P"};

    /**
     * Asks whether any voucher with an accepted status exists for the filter's org, book type and
     * period range with an entry in one of the given assistant groups. Account, numeric currency
     * and measure units narrow the entry filter when they are set, and a common filter registered
     * for gl_voucher is added as well. Unlike getBalance, a zero book type is passed through as is
     * and child orgs are not included.
     */
    public static boolean isExistVoucher(FilterInfo filterInfo, List<Long> ids) {

        List<QFilter> listFilters = new ArrayList<>();

        QFilter billFilter = new QFilter(billStatus, "in", fBillStatus);
        listFilters.add(billFilter);

        QFilter assFilter = new QFilter("entries.assgrp", "in", ids);

        if (filterInfo.getDynamicObjectCollection(account) != null) {
            // Collects the selected account ids, which acctMasterIDToID then widens to every
            // account row sharing their masterid.
            HashSet<Long> masterIds =  new HashSet<>();
            for (DynamicObject accDynamic : filterInfo.getDynamicObjectCollection(account)) {
                masterIds.add(accDynamic.getLong("id"));
            }
            HashSet<Long> acctIds = acctMasterIDToID(masterIds);

            QFilter faccount = new QFilter("entries.account", "in", acctIds.toArray());
            assFilter = assFilter.and(faccount);
        }

        if (filterInfo.getString(currency) != null) {
            String currencyVal = filterInfo.getString(currency);
            if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
                QFilter fcurr = new QFilter("entries.currency", "=", Long.parseLong(filterInfo.getString(currency)));
                assFilter = assFilter.and(fcurr);
            }
        }

        if (filterInfo.getDynamicObjectCollection("measureunits") != null) {
            DynamicObjectCollection unitsDynColl = filterInfo.getDynamicObjectCollection("measureunits");
            List<Long> uList = new ArrayList<>();
            for (DynamicObject dyn : unitsDynColl) {
                uList.add(dyn.getLong("id"));
            }
            QFilter funits = new QFilter("entries.measureunit", "in", uList.toArray());
            assFilter = (assFilter == null) ? funits : assFilter.and(funits);
        }

        // Preset filters keyed by entity name; only the one for gl_voucher applies here.
        Map<String, QFilter> deFilterMap = filterInfo.getCommFilter();
        if (deFilterMap.get("gl_voucher") != null) {
            listFilters.add(deFilterMap.get("gl_voucher"));
        }

        // The entry-level conditions are appended last, as one combined filter.
        listFilters.add(assFilter);

        return Voucher.exists(new long[] {filterInfo.getLong("org")}, filterInfo.getLong("booktype"),
                filterInfo.getLong(startPeriod), filterInfo.getLong(endPeriod), listFilters.toArray(new QFilter[] {}));
    }

    /**
     * Runs two queries: the first maps the given account ids to their masterids, the second
     * returns every account id with one of those masterids. Example: ids {10}, where 10 and 11
     * both have masterid 7, give {10,11}. A null or empty input returns an empty set without
     * querying.
     */
    private static HashSet<Long> acctMasterIDToID(HashSet<Long> ids) {
        HashSet<Long> masterIds = new HashSet<>();
        if (ids==null || ids.isEmpty()){
            return masterIds;
        }
        QFilter filter = new QFilter("id", "in", ids);
        DataSet masterSet = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.acctMasterIDToID", acctKey, "masterid",
                new QFilter[] {filter},
                null);
        for (Row row : masterSet) {
            long masterId = row.getLong("masterid");
            masterIds.add(masterId);
        }

        HashSet<Long> acctIds = new HashSet<>();
        QFilter mFilter = new QFilter("masterid", "in", masterIds);
        DataSet accSet = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.acctMasterIDToID", acctKey, "id",
                new QFilter[] {mFilter},
                null);
        for (Row row : accSet) {
            long accId = row.getLong("id");
            acctIds.add(accId);
        }

        return acctIds;
    }

    /**
     * Adds report columns for each flex filter item that has a FlexProperty. Value type "3" gets
     * one text column captioned with the flex name. Other types look up the value source's base
     * data type to find its number field, then use the display property. "1" adds a visible number
     * column and a hidden name column; "2" or null adds only the name; "3" adds the number, then
     * the name. Any other value adds nothing.
     */
    public static void createAccountancyTypeColumns(List<AbstractReportColumn> reportColumns, FilterInfo filterInfo) {

        for (FilterItemInfo itemInfo : filterInfo.getFlexFilterItems()) {

            String displayProperty = "2";

            FlexProperty flexProp = FlexEntityMetaUtils.getFlexProperty(itemInfo.getPropName());

            if (flexProp != null) {
                ReportColumn column = null;
                if ("3".equals(flexProp.getValueType())) {
                    column = new ReportColumn();
                    column.setFieldType("text");
                    column.setCaption(flexProp.getName());
                    column.setFieldKey(itemInfo.getPropName());
                    reportColumns.add(column);
                    continue;
                } else {
                    // Assumes the value source is a base data entity; another entity type would
                    // fail this cast.
                    BasedataEntityType entity =
                            (BasedataEntityType) MetadataServiceHelper.getDataEntityType(flexProp.getValueSource());

                    String numField = entity.getNumberProperty();
                    if (flexProp != null) {
                        displayProperty = flexProp.getDisplayStyle().getDisplayProperty().getValue();
                        if ("1".equals(displayProperty)) {
                            addNumberColumn(reportColumns, itemInfo, flexProp, false, numField);
                            addNameColumn(reportColumns, itemInfo, flexProp, true);
                        } else if ("2".equals(displayProperty) || null == displayProperty) {
                            addNameColumn(reportColumns, itemInfo, flexProp, false);
                        } else if ("3".equals(displayProperty)) {
                            addNumberColumn(reportColumns, itemInfo, flexProp, false, numField);
                            addNameColumn(reportColumns, itemInfo, flexProp, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a name column only for value type "1" with a value source (base data on that entity)
     * or value type "2" with an assistant type (base data on bos_assistantdata_detail). Any other
     * combination adds nothing. The caption is the flex name formatted into the localized resource
     * SubsiDiaryHelper_0.
     */
    private static void addNameColumn(List<AbstractReportColumn> reportColumns, FilterItemInfo itemInfo,
                                      FlexProperty flexProp, Boolean isHide) {
        ReportColumn column = null;
        if ("1".equals(flexProp.getValueType()) && (flexProp.getValueSource() != null)) {
            column = ReportColumn.createBaseDataColumn(itemInfo.getPropName(), flexProp.getValueSource());
        } else if ("2".equals(flexProp.getValueType()) && (flexProp.getAssistantType() != null)) {
            column = ReportColumn.createBaseDataColumn(itemInfo.getPropName(), "bos_assistantdata_detail");
        }
        if (column != null) {
            column.setCaption(new LocaleString(
                    String.format(ResManager.loadKDString("%s名称", "SubsiDiaryHelper_0", "fi-gl-common", new Object[0]),
                            flexProp.getName())));
            column.setHide(isHide);
            reportColumns.add(column);
        }
    }

    /**
     * The column key is the prop name joined to the number field. Example: item "f0001" with
     * number field "number" gives "f0001.number". The column is frozen, and every call shown
     * passes false for isHide.
     */
    private static void addNumberColumn(List<AbstractReportColumn> reportColumns, FilterItemInfo itemInfo,
                                        FlexProperty flexProp, Boolean isHide, String numField) {
        ReportColumn column = ReportColumn.createBaseDataPropColumn(itemInfo.getPropName() + "." + numField,
                itemInfo.getPropName(), numField);
        column.setCaption(new LocaleString(
                String.format(ResManager.loadKDString("%s编码", "SubsiDiaryHelper_1", "fi-gl-common", new Object[0]),
                        flexProp.getName())));
        column.setFreeze(true);
        column.setHide(isHide);
        reportColumns.add(column);
    }

    /**
     * Builds one Long column per flex filter item, named by the prop name and in item order. Each
     * inner list of fValList must hold one value per item, in the same order.
     */
    public static DataSet createRows(List<List<Long>> fValList, FilterInfo filterInfo) {
        List<String> fileds = new ArrayList<>(filterInfo.getFlexFilterItems().size());
        List<DataType> dataType = new ArrayList<>(filterInfo.getFlexFilterItems().size());
        for (FilterItemInfo itemInfo : filterInfo.getFlexFilterItems()) {
            fileds.add(itemInfo.getPropName());
            dataType.add(DataType.LongType);
        }
        return createDatSet(fileds, dataType, fValList);
    }

    /**
     * Builds an in-memory DataSet with the given names and types and appends the rows in list
     * order. Each row must match the field count, and its values must fit the types.
     */
    public static DataSet createDatSet(List<String> fileds, List<DataType> dataType, List<List<Long>> fValList) {
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fileds.toArray(new String[fileds.size()]),
                dataType.toArray(new DataType[dataType.size()]));
        Algo algo = Algo.create("query");
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

        for (List<Long> row : fValList) {
            builder.append(row.toArray(new Long[row.size()]));
        }

        return builder.build();
    }

    /**
     * Same as createDatSet but accepts mixed values. Each value must fit the DataType at its
     * position, for example a String under StringType.
     */
    public static DataSet createObjSet(List<String> fileds, List<DataType> dataType, List<List<Object>> fValList) {
        RowMeta rowMeta = RowMetaFactory.createRowMeta(fileds.toArray(new String[fileds.size()]),
                dataType.toArray(new DataType[dataType.size()]));
        Algo algo = Algo.create("query");
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

        for (List<Object> row : fValList) {
            builder.append(row.toArray(new Object[row.size()]));
        }

        return builder.build();
    }

    /**
     * 递归获取科目的所有下级科目
     *
     * @param ids 科目id
     * @param idList 收集到的下级科目id
     */
    public static void getLeafIds(HashSet<Long> ids, HashSet<Long> idList) {
        // Works level by level: each call queries the children of all given ids, adds them to
        // idList, then recurses with them until a level has no children. It adds every descendant,
        // not only leaves, and never adds the starting ids themselves.
        QFilter fparent = new QFilter("parent", "in", ids);
        DynamicObjectCollection col = QueryServiceHelper.query(acctKey, "id,parent,level,isleaf", fparent.toArray());
        HashSet<Long> unLeafAcctIds = new HashSet<>();
        if (col != null) {
            for (DynamicObject obj : col) {
                long acctId = obj.getLong("id");
                idList.add(acctId);
                unLeafAcctIds.add(acctId);
            }
        }

        if (unLeafAcctIds.size() > 0)
            getLeafIds(unLeafAcctIds, idList);
    }

    /**
     * Does not look at descendants: it only keeps those of the given ids whose own row is flagged
     * isleaf.
     */
    public static HashSet<Long> getLeafAcct(HashSet<Long> ids) {

        QFilter fparent = new QFilter("id", "in", ids);
        DynamicObjectCollection col = QueryServiceHelper.query(acctKey, "id,parent,level,isleaf", fparent.toArray());
        HashSet<Long> leafIds = new HashSet<>();
        if (col != null) {
            for (DynamicObject obj : col) {
                long acctId = obj.getLong("id");
                if (obj.getBoolean("isleaf")) {
                    leafIds.add(acctId);
                }
            }
        }

        return leafIds;
    }

    /**
     * Turns each row into a list of its values in filedKeys order, producing one inner list per
     * row, in row order.
     */
    public List<List<Object>> getValueByDataSet(DataSet dataSet, List<String> filedKeys) {
        List<List<Object>> listRow = new ArrayList<>();
        for (Row row : dataSet) {
            List<Object> list = new ArrayList<>(filedKeys.size());
            for (String key : filedKeys) {
                Object obj = row.get(key);
                list.add(obj);
            }
            listRow.add(list);
        }
        return listRow;
    }

    /**
     * Finds the auxiliary type whose flexfield equals propName. Value type "1" queries its value
     * source entity for the given ids, returning id as baseid plus number and name. Value type "2"
     * queries assistant details in the group named by the assistant type. Any other value type
     * returns null. A non-null result is sorted by number.
     */
    public static DataSet queryBaseData(String propName, List<Long> ids) {
        String flexField = "flexfield";
        String sstactType = "bd_asstacttype";

        QFilter filter = new QFilter(flexField, "=", propName);
        DynamicObject accType = BusinessDataServiceHelper.loadSingle(sstactType,
                "id,number,valuesource,valuetype,assistanttype", filter.toArray());
        String entityName = "";
        DataSet baseData = null;
        QFilter fIDs = new QFilter("id", "in", ids);
        if ("1".equals(accType.getString("valuetype"))) {
            entityName = accType.getDynamicObject("valuesource").getString("number");

            baseData = QueryServiceHelper.queryDataSet("fi.gl.dealAssrg", entityName, "id baseid,number,name",
                    new QFilter[] {fIDs},
                    null);
        } else if ("2".equals(accType.getString("valuetype"))) {
            if (accType.getDynamicObject("assistanttype") == null) {
                // A condition that never holds, giving an empty data set that still has the baseid
                // and number columns.
                QFilter f = new QFilter("1", "=", "0");

                baseData = QueryServiceHelper.queryDataSet("fi.gl.dealAssrg", "bos_assistantdata_detail",
                        "id baseid,number", new QFilter[] {f},
                        null);
            } else {
                entityName = accType.getDynamicObject("assistanttype").getString("number");
                QFilter filterGroup = new QFilter("number", "=", entityName);
                // Resolves the assistant group by number so details can be filtered by group id as
                // well as by the given ids.
                DynamicObject groupDyn = QueryServiceHelper.queryOne("bos_assistantdatagroup", "id",
                        new QFilter[] {filterGroup});
                QFilter fDetail = new QFilter("group.id", "=", groupDyn.get("id"));

                baseData = QueryServiceHelper.queryDataSet("fi.gl.dealAssrg", "bos_assistantdata_detail",
                        "id baseid,number", new QFilter[] {fDetail, fIDs},
                        null);
            }
        }
        if (baseData != null)
            baseData = baseData.orderBy(new String[] {"number"});
        return baseData;
    }

    /**
     * Does the first upward step of the leaf-chain walk with a direct query on entityNumber, never
     * on a structure tree. It then continues through getTreeLeafIdToMap with a null org view. The
     * shared maps are filled exactly as described in getTreeLeafIdToMap.
     */
    public static void getMulTreeLeafIdToMap(Map<Long, Map<Long, Long>> leafIdToMap, Map<Long, Long> leafIdToIdMap,
                                             Set<Long> ids, String entityNumber, Set<Long> noLeafIds, Map<Long, Integer> levelMap,
                                             Map<Long, String> longNumberMap, Map<Long, Long> relationMap, Map<String, Long> indexMap,
                                             Set<Long> pids) {
        // 从子级找到父级
        QFilter fid = new QFilter("id", "in", ids);
        String sel = "parent pid, id, isleaf, level, longnumber";
        DataSet childSet = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.getPIdToIdMap", entityNumber, sel,
                new QFilter[] {fid}, null);
        // 将父级id设置为下一级执行的条件
        Map<Long, Long> tempIdToLeafIdMap = new HashMap<>();
        // ids is reused as the next level's query set: it is cleared here and refilled with the
        // non-zero parent ids.
        ids.clear();
        for (Row row : childSet) {
            long pid = row.getLong("pid");
            long id = row.getLong("id");
            if (relationMap.get(id) == null) {
                long index = indexMap.get("index");
                relationMap.put(id, index);
                index += 1;
                indexMap.put("index", index);
            }
            for (Entry<Long, Long> entryVal : leafIdToIdMap.entrySet()) {
                long idVal = entryVal.getValue();
                // 从childSet中取出来的pid为下一次查询的id，所以entryVal认为是
                // 下次查询的id；leafIdToIdMap作为查询条件
                if (idVal == id) {
                    long leafId = entryVal.getKey();
                    if (leafIdToMap.get(leafId) == null) {
                        Map<Long, Long> idToPidMap = new HashMap<>();
                        idToPidMap.put(id, pid);
                        leafIdToMap.put(leafId, idToPidMap);
                    } else {
                        leafIdToMap.get(leafId).put(id, pid);
                    }
                    if (pid != 0) {
                        ids.add(pid);
                        // leafIdToIdMap循环中不能move，所以暂时临时记录
                        tempIdToLeafIdMap.put(leafId, pid);
                    }
                }
            }
            if (!row.getBoolean("isleaf")) {
                noLeafIds.add(id);
            }
            levelMap.put(id, row.getInteger("level"));
            longNumberMap.put(id, row.getString("longnumber"));
        }
        // The frontier map is replaced only after the loop, because changing it while iterating
        // its entries would throw ConcurrentModificationException.
        leafIdToIdMap.clear();
        leafIdToIdMap.putAll(tempIdToLeafIdMap);
        if (!ids.isEmpty()) {
            pids.addAll(ids);
            getTreeLeafIdToMap(leafIdToMap, leafIdToIdMap, ids, entityNumber, noLeafIds, levelMap, longNumberMap,
                    relationMap, indexMap, pids, null);
        }
    }

    /**
     * leafIdToIdMap maps each leaf to the node its chain has reached, and ids holds those nodes.
     * Each call reads their rows and records node to parent in the leaf's entry of leafIdToMap,
     * then moves the leaf's frontier to the parent. bos_org and bos_adminorg read parent links
     * from their structure entity for the given view. Recursion stops when no level yields a
     * non-zero parent.
     */
    public static void getTreeLeafIdToMap(Map<Long, Map<Long, Long>> leafIdToMap, Map<Long, Long> leafIdToIdMap,
                                          Set<Long> ids, String entityNumber, Set<Long> noLeafIds, Map<Long, Integer> levelMap,
                                          Map<Long, String> longNumberMap, Map<Long, Long> relationMap, Map<String, Long> indexMap,
                                          Set<Long> pids, String orgViewId) {
        // 从子级找到父级
        DataSet childSet;
        // Org entities keep their hierarchy per view in a structure entity rather than in a parent
        // field, so they are read through queryStructTree.
        if (isContainsStructTree(entityNumber)) {
            childSet = queryStructTree(ids, entityNumber, orgViewId);
        } else {
            QFilter fid = new QFilter("id", "in", ids);
            String sel = "parent pid, id, isleaf, level, longnumber";
            childSet = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.getPIdToIdMap", entityNumber, sel,
                    new QFilter[] {fid}, null);
        }
        // 将父级id设置为下一级执行的条件
        Map<Long, Long> tempIdToLeafIdMap = new HashMap<>();
        ids.clear();
        for (Row row : childSet) {
            long pid = row.getLong("pid");
            long id = row.getLong("id");
            // Gives each node a sequence number, the first time it is seen, from indexMap's
            // "index" entry, which must be set before the first call. Example: index 100 with new
            // nodes 7 and 9 gives 7→100 and 9→101, and the index becomes 102.
            if (relationMap.get(id) == null) {
                long index = indexMap.get("index");
                relationMap.put(id, index);
                index += 1;
                indexMap.put("index", index);
            }
            // Example: frontier {50→50} and a row with id 50 and pid 20 give leafIdToMap
            // {50:{50→20}} and frontier {50→20}. The next level reads id 20 with pid 0, adds 20→0,
            // and leaf 50 leaves the frontier.
            for (Entry<Long, Long> entryVal : leafIdToIdMap.entrySet()) {
                long idVal = entryVal.getValue();
                // 从childSet中取出来的pid为下一次查询的id，所以entryVal认为是
                // 下次查询的id；leafIdToIdMap作为查询条件
                if (idVal == id) {
                    long leafId = entryVal.getKey();
                    if (leafIdToMap.get(leafId) == null) {
                        Map<Long, Long> idToPidMap = new HashMap<>();
                        idToPidMap.put(id, pid);
                        leafIdToMap.put(leafId, idToPidMap);
                    } else {
                        leafIdToMap.get(leafId).put(id, pid);
                    }
                    // A parent of 0 marks the top of the tree, so the chain ends and the leaf is
                    // not carried to the next level.
                    if (pid != 0) {
                        ids.add(pid);
                        // leafIdToIdMap循环中不能move，所以暂时临时记录
                        tempIdToLeafIdMap.put(leafId, pid);
                    }
                }
            }
            // Nodes that are not leaves are collected for createTreeMapSet; levels and long
            // numbers are kept per node id.
            if (!row.getBoolean("isleaf")) {
                noLeafIds.add(id);
            }
            levelMap.put(id, row.getInteger("level"));
            longNumberMap.put(id, row.getString("longnumber"));
        }
        leafIdToIdMap.clear();
        leafIdToIdMap.putAll(tempIdToLeafIdMap);
        if (!ids.isEmpty()) {
            // pids keeps every ancestor id found across all levels.
            pids.addAll(ids);
            getTreeLeafIdToMap(leafIdToMap, leafIdToIdMap, ids, entityNumber, noLeafIds, levelMap, longNumberMap,
                    relationMap, indexMap, pids, orgViewId);
        }
    }

    /**
     * True only for the two org entities that have a structure tree.
     */
    private static boolean isContainsStructTree(String entityName) {
        List<String> list = Arrays.asList(structreTreeKeys);

        return list.contains(entityName);
    }

    /**
     * Maps the entity to its structure entity by array position. It selects "org" as "id" so rows
     * have the same columns as a normal tree query. A null view id defaults to view 1; a view id
     * that is not numeric throws NumberFormatException.
     */
    private static DataSet queryStructTree(Set<Long> ids, String entityName, String orgViewId) {
        List<String> keyList = Arrays.asList(structreTreeKeys);
        List<String> valueList = Arrays.asList(structureTreeValues);
        if (!keyList.contains(entityName))
            return null;
        else {
            int index = keyList.indexOf(entityName);
            String structureEntityName = valueList.get(index);
            QFilter forg = new QFilter("org", "in", ids);
            QFilter fview =
                    new QFilter("view", "=", orgViewId == null ? 1L : Long.parseLong(orgViewId));
            String sel = "parent pid, org id, isleaf, level, longnumber";

            return QueryServiceHelper.queryDataSet("SubsiDiaryHelper.queryStructTree", structureEntityName,
                    sel,
                    new QFilter[] {forg, fview}, null);
        }
    }

    /**
     * For each leaf that also appears in parents, adds an extra chain entry keyed by a fresh
     * sequence number with the leaf id as value, and maps that number back to the leaf in
     * relationMap. Example: index 200 and leaf 50 add 200→50 to leaf 50's chain, put 200→50 into
     * relationMap, and set the index to 201. createTreeMapSet recognises these entries because the
     * relationMap value equals the parent.
     */
    public static void getDetailOrParent(Set<Long> parents, Map<Long, Map<Long, Long>> leafIdToMap,
                                         Map<Long, Long> relationMap, Map<String, Long> indexMap) {
        Set<Long> result = new HashSet<>();
        result.addAll(leafIdToMap.keySet());
        result.retainAll(parents);
        if (!result.isEmpty()) {
            Iterator<Entry<Long, Map<Long, Long>>> iterator = leafIdToMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Long, Map<Long, Long>> entryMap = iterator.next();
                if (result.contains(entryMap.getKey())) {
                    // 如果父依赖的科目存在，必须将本身加进去
                    Long index = indexMap.get("index");
                    entryMap.getValue().put(index, entryMap.getKey());
                    relationMap.put(index, entryMap.getKey());
                    index++;
                    indexMap.put("index", index);
                    result.remove(entryMap.getKey());
                }
            }
        }
    }

    /**
     * Emits one row per chain entry: sequence number of the parent, sequence number of the node,
     * leaf id, constant "1", level and long number. listField must name these six columns in this
     * order, and one must be "id" for the join. Tree names and numbers come from the group entity
     * through relationSet, which must supply "id" and "pid".
     */
    public static DataSet createMulTreeMapSet(Map<Long, Map<Long, Long>> leafIdToMap, String groupEntityId,
                                              List<String> listField,
                                              Map<Long, Integer> levelMap, Map<Long, String> longNumberMap,
                                              Map<Long, Long> relationMap, DataSet relationSet) {
        // Every node that occurs as a key in any chain is looked up in the group entity for its
        // name and number.
        Set<Long> groupIds = getKeyMap(leafIdToMap);
        QFilter fgroupId = new QFilter("id", "in", groupIds);
        String sel = "name treename, number treenumber, id";
        DataSet groupNameSet = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.getPIdToIdMap", groupEntityId,
                sel,
                new QFilter[] {fgroupId}, null);

        List<List<Object>> listSetVal = new ArrayList<>();
        for (Entry<Long, Map<Long, Long>> entryMap : leafIdToMap.entrySet()) {
            long leafId = entryMap.getKey();
            Map<Long, Long> allParentMap = entryMap.getValue();
            for (Entry<Long, Long> parentMap : allParentMap.entrySet()) {
                List<Object> listRow = new ArrayList<>();
                long groupId = parentMap.getKey();
                long pid = parentMap.getValue();
                listRow.add(relationMap.get(pid));
                listRow.add(relationMap.get(groupId));
                listRow.add(leafId);
                listRow.add("1");
                listRow.add(levelMap.get(groupId));
                listRow.add(longNumberMap.get(groupId));
                listSetVal.add(listRow);
            }
        }

        List<DataType> listData = new ArrayList<>();
        listData.add(DataType.LongType);
        listData.add(DataType.LongType);
        listData.add(DataType.LongType);
        listData.add(DataType.IntegerType);
        listData.add(DataType.IntegerType);
        listData.add(DataType.StringType);

        DataSet groupSet = createObjSet(listField, listData, listSetVal);

        // Links each group row to relationSet's "pid"; that value is then matched against
        // groupSet's "id" column, the second field.
        groupNameSet =
                groupNameSet.join(relationSet, JoinType.LEFT).on("id", "id")
                        .select(new String[] {"treename", "treenumber", "pid"})
                        .finish();

        groupSet = groupSet.join(groupNameSet, JoinType.LEFT).on("id", "pid")
                .select(listField.toArray(new String[] {}), new String[] {"treename", "treenumber"}).finish();
        return groupSet;
    }

    /**
     * Union of the node keys of all chains; it includes any sequence-number keys added by
     * getDetailOrParent.
     */
    public static Set<Long> getKeyMap(Map<Long, Map<Long, Long>> leafIdToMap) {
        Set<Long> keys = new HashSet<>();
        for (Entry<Long, Map<Long, Long>> entryMap : leafIdToMap.entrySet()) {
            Map<Long, Long> allParentMap = entryMap.getValue();
            for (Entry<Long, Long> parentMap : allParentMap.entrySet()) {
                keys.add(parentMap.getKey());
            }
        }
        return keys;
    }

    /**
     * Emits one seven-column row per chain entry. A node that is a leaf, or the bottom of its
     * chain, is marked "0", with its own sequence number as the third column. Other nodes are
     * marked "1". Entries added by getDetailOrParent are rewritten so the first column holds the
     * leaf id and the third column holds the sequence number. Level and long number are looked up
     * for the first-column id.
     */
    public static DataSet createTreeMapSet(Map<Long, Map<Long, Long>> leafIdToMap, List<String> listField,
                                           Set<Long> noLeafIds, Map<Long, Integer> levelMap, Map<Long, String> longNumberMap,
                                           Map<Long, Long> relationMap) {
        List<List<Object>> listSetVal = new ArrayList<>();
        for (Entry<Long, Map<Long, Long>> entryMap : leafIdToMap.entrySet()) {
            long leafId = entryMap.getKey();
            Map<Long, Long> allToMap = entryMap.getValue();
            // The bottom of each chain counts as a leaf even when the node row was not flagged
            // isleaf.
            Set<Long> leafList = getChainLeafIds(allToMap);
            for (Entry<Long, Long> allMap : allToMap.entrySet()) {
                List<Object> listRow = new ArrayList<>();
                long id = allMap.getKey();
                long pid = allMap.getValue();
                if (!noLeafIds.contains(id) || leafList.contains(id)) {
                    long rId = relationMap.get(id);
                    if (relationMap.get(id) != null) {
                        long idVal = relationMap.get(id);
                        // Detects an entry added by getDetailOrParent. Example: entry 200→50 with
                        // relationMap 200→50 gives idVal 50, equal to pid, so the row becomes [50,
                        // sequence number of 50, 200, 50, "0", level of 50, long number of 50].
                        if (idVal == pid) {
                            rId = id;
                            id = idVal;
                        }
                    }
                    listRow.add(id);
                    listRow.add(relationMap.get(pid));
                    listRow.add(rId);
                    listRow.add(leafId);
                    listRow.add("0");
                } else {
                    listRow.add(id);
                    listRow.add(relationMap.get(pid));
                    listRow.add(relationMap.get(id));
                    listRow.add(leafId);
                    listRow.add("1");
                }
                // 层级
                listRow.add(levelMap.get(id));
                // 长编码
                listRow.add(longNumberMap.get(id));

                listSetVal.add(listRow);
            }
        }

        List<DataType> listData = new ArrayList<>();
        listData.add(DataType.LongType);
        listData.add(DataType.LongType);
        listData.add(DataType.LongType);
        listData.add(DataType.LongType);
        listData.add(DataType.IntegerType);
        listData.add(DataType.IntegerType);
        listData.add(DataType.StringType);

        return createObjSet(listField, listData, listSetVal);
    }

    /**
     * 返回不作为任何父级出现的id，即叶子
     */
    private static Set<Long> getChainLeafIds(Map<Long, Long> idToPidMap) {
        Set<Long> ids = new HashSet<>(idToPidMap.size());
        Set<Long> pids = new HashSet<>(idToPidMap.size());
        for (Entry<Long, Long> entry : idToPidMap.entrySet()) {
            long id = entry.getKey();
            ids.add(id);
            long pid = entry.getValue();
            pids.add(pid);
        }
        // Example: {50→20, 20→0} gives ids {50,20}, minus parents {20,0}, which leaves {50}.
        ids.removeAll(pids);
        return ids;
    }

    /**
     * Field aliases in row-meta order.
     */
    public static List<String> getAliasByDataSet(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fileds = rowMeta.getFields();
        List<String> aliasList = new ArrayList<>(fileds.length);
        for (Field field : fileds) {
            aliasList.add(field.getAlias());
        }
        return aliasList;
    }

    /**
     * Walks upward from the given nodes, recording node to parent for every node reached, non-leaf
     * flags and levels. Top nodes get parent 0 and end the walk. A parent that comes back as a
     * String is parsed to a long. ids is cleared and refilled with the next level's parents on
     * each call.
     */
    public static void getTreeIdToPidMap(Map<Long, Long> idToPidMap, Set<Long> ids, String entityNumber,
                                         Set<Long> noLeafIds, Map<Long, Integer> levelMap) {
        QFilter fid = new QFilter("id", "in", ids);
        String sel = "parent pid, id, isleaf, level";
        DataSet childSet = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.getTreeIdToPidMap", entityNumber,
                sel,
                new QFilter[] {fid}, null);
        ids.clear();
        for (Row row : childSet) {
            long pid = 0;
            if (row.get("pid") instanceof String) {
                pid = Long.parseLong(row.getString("pid"));
            } else
                pid = row.getLong("pid");
            if (pid != 0) {
                ids.add(pid);
            }
            long id = row.getLong("id");
            if (!row.getBoolean("isleaf")) {
                noLeafIds.add(id);
            }
            levelMap.put(id, row.getInteger("level"));
            idToPidMap.put(id, pid);
        }

        if (!ids.isEmpty()) {
            getTreeIdToPidMap(idToPidMap, ids, entityNumber, noLeafIds, levelMap);
        }
    }

    /**
     * Builds a two-column Long data set, "id" and "pid", with one row per map entry.
     */
    public static DataSet buildTreeByMap(Map<Long, Long> idToPidMap) {
        List<List<Long>> listSetVal = new ArrayList<>(idToPidMap.size());
        for (Entry<Long, Long> entryMap : idToPidMap.entrySet()) {
            long id = entryMap.getKey();
            long pid = entryMap.getValue();
            List<Long> ids = new ArrayList<>(2);
            ids.add(id);
            ids.add(pid);
            listSetVal.add(ids);
        }
        List<DataType> listDataType = new ArrayList<>();
        listDataType.add(DataType.LongType);
        listDataType.add(DataType.LongType);

        List<String> fieldKeys = new ArrayList<>();
        fieldKeys.add("id");
        fieldKeys.add("pid");

        return createDatSet(fieldKeys, listDataType, listSetVal);
    }

    // 获取树的视图
    public static String getOrgViewId(String valuetype, String entityName, String flexField) {
        // Org views are returned as numeric strings: bos_adminorg always gets "1". When the value
        // type is "1", the entity is bos_org or the flex field is blank, the default is "15". That
        // default is replaced by an org-function code only when the flex property's base data
        // condition has exactly one function field filtered to "1". Any other case returns null.
        // Example: fissale set to "1" alone gives "03"; two such fields keep "15".
        if ("bos_adminorg".equals(entityName))
            return "1";
        String orgFuncId = "15";
        if ("1".equals(valuetype) || "bos_org".equals(entityName) || StringUtils.isBlank(flexField)) {
            FlexProperty flexProperty = FlexEntityMetaUtils.getFlexProperty(flexField);
            if ((flexProperty != null) && (flexProperty.getFlexBDValueCondition() != null)) {
                List<SimpleFilterRow> filterRows =
                        flexProperty.getFlexBDValueCondition().getFilterCondition().getFilterRow();
                Map<String, String> orgFuncMap = getOrgFuncMap();
                int orgFuncCount = 0;
                String orgFuncFilterName = null;
                // Counts matching filter rows, not values: the break stops after the first "1" in
                // a row, so one row counts at most once.
                for (SimpleFilterRow row : filterRows) {
                    String filterName = row.getFieldName();
                    if (orgFuncMap.containsKey(filterName)) {
                        List<FilterValue> listVal = row.getValue();
                        for (FilterValue filterValue : listVal) {
                            if ("1".equals(filterValue.getValue())) {
                                orgFuncCount++;
                                orgFuncFilterName = filterName;
                                break;
                            }
                        }
                    }
                }
                if (orgFuncCount == 1) {
                    orgFuncId = orgFuncMap.get(orgFuncFilterName);
                }
                return orgFuncId;
            } else
                return orgFuncId;
        }
        return null;
    }

    /**
     * Maps org-function flag fields to the codes that getOrgViewId returns; a new map is built on
     * each call.
     */
    private static Map<String, String> getOrgFuncMap() {
        Map<String, String> orgFuncMap = new HashMap<>();
        orgFuncMap.put("fisadministrative", "01");
        orgFuncMap.put("fispurchase", "02");
        orgFuncMap.put("fissale", "03");
        orgFuncMap.put("fisproduce", "04");
        orgFuncMap.put("fisinventory", "05");
        orgFuncMap.put("fisqc", "06");
        orgFuncMap.put("fisbankroll", "08");
        orgFuncMap.put("fisasset", "09");
        orgFuncMap.put("fisaccounting", "10");
        orgFuncMap.put("fishr", "11");
        orgFuncMap.put("fisscc", "12");
        orgFuncMap.put("fisbudget", "13");

        return orgFuncMap;
    }

    /**
     * 辅助项目维度过滤
     */
    public static DataSet acctBalanceHyper(DataSet assSet, Map<String, List<String>> entityNameFlexsMap) {
        // Drops every assistant group that has a non-zero value for an auxiliary type outside its
        // table's flex list. When several tables are given, only groups found by all of them are
        // dropped. Example: group 7 with an extra type only in the text table is kept. The group
        // id column is "id", or "hg" when no "id" exists. Null or empty input returns assSet
        // unchanged.
        if (assSet == null || entityNameFlexsMap == null || entityNameFlexsMap.isEmpty())
            return assSet;
        List<Long> hgIds = new ArrayList<>();

        Field field = assSet.getRowMeta().getField("id", false);
        if (field == null) {
            field = assSet.getRowMeta().getField("hg", false);
        }

        String fieldAlias = field.getAlias();
        // Reads a copy so assSet can still be filtered at the end.
        for (Row row : assSet.copy()) {
            hgIds.add(row.getLong(fieldAlias));
        }

        DataSet hgSet = null;
        for (Map.Entry<String, List<String>> entry : entityNameFlexsMap.entrySet()) {
            String entityName = entry.getKey();
            List<String> flexs = entry.getValue();
            // not in
            QFilter fflex = new QFilter("asstype", "not in", flexs);
            QFilter fval = null;
            // The text table stores values as strings, so it is compared against "0"; the other
            // table is compared against the number 0.
            if (assistTxt.equals(entityName))
                fval = new QFilter("assval", "!=", "0");
            else
                fval = new QFilter("assval", "!=", 0);

            QFilter fhg = new QFilter("hg", "in", hgIds);

            List<QFilter> list = new ArrayList<>();
            list.add(fflex);
            list.add(fval);
            list.add(fhg);

            String selectFields = "hg";

            DataSet dataSet = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.acctBalanceHyper", entityName,
                    selectFields,
                    list.toArray(new QFilter[0]),
                    null);

            // An inner join keeps only groups found in every table queried so far.
            hgSet = (hgSet == null) ? dataSet
                    : dataSet.join(hgSet, JoinType.INNER).on("hg", "hg").select(new String[] {"hg"}, new String[] {})
                    .finish();
        }
        Set<Long> noHgIds = new HashSet<>();
        if (hgSet != null) {
            for (Row row : hgSet) {
                noHgIds.add(row.getLong("hg"));
            }
        }
        hgIds.removeAll(noHgIds);

        Map<String, Object> hgIdsMap = new HashMap<>();
        hgIdsMap.put("hgIds", hgIds);

        // The expression names the parameter "hgIds", which the map supplies as the list of groups
        // to keep.
        assSet = assSet.filter(fieldAlias + " in hgIds", hgIdsMap);

        return assSet;
    }

    /**
     * obj is either a DynamicObject row or a map from auxiliary type to chosen value. assistMap
     * must have an entry for every flex filter item. When not exporting all and every map value is
     * 0, -1 or empty, it returns one row of nulls with hg 0. Otherwise it queries each item's
     * table, joins the results on the group id and narrows them by the chosen values.
     */
    public static DataSet assToAssgrp(FilterInfo filterInfo, Object obj,
                                      Map<String, Tuple2<String, Set<Object>>> assistMap) {
        DataSet assTypeData = null;
        if (!isExportAll(filterInfo) && isAllNull(obj))
            return createNullDataSet((Map<String, Object>) obj, assistMap);
        Map<String, List<String>> entityNameFlexsMap = new HashMap<>();
        // When this flag is set, the result is also passed through acctBalanceHyper with the
        // tables and types seen here.
        boolean isOnlyQueryeAssist = filterInfo.getBoolean("firstHyperFormId");
        boolean preFilter = false, curFilter = false;
        int i = 0;
        String dsFilter = null;
        for (FilterItemInfo itemInfo : filterInfo.getFlexFilterItems()) {
            String assType = itemInfo.getPropName();

            QFilter filter = new QFilter("asstype", "=", assType);
            QFilter fassVal = null;
            Tuple2<String, Set<Object>> tuple2 = assistMap.get(assType);
            Set<Object> assval = tuple2.t2;
            if (assval != null && assval.size() > 0)
                curFilter = true;
            else
                curFilter = false;
            // Export-all filters by the full value set in assistMap. Otherwise it filters by the
            // row's own value, and getLeftFilter may return null, meaning no value filter.
            if (isExportAll(filterInfo)) {
                if (assval != null && assval.size() > 0)
                    fassVal = new QFilter("assval", "in", assval);
            } else
                fassVal = getLeftFilter(obj, assType);

            // The first item yields "hg", later items yield "hg1" so the join keys differ.
            // Example: "assval f0001, hg", then "assval f0002,hg hg1".
            String selectFields = "assval " + assType + ((i == 0) ? ", hg" : ",hg hg1");
            String entityName = assistDb;
            QFilter fnotZero = new QFilter("assval", "!=", 0);
            // Text-typed items are read from the text table and compared with a zero character
            // instead of the number 0.
            if (TYPE_TXT.equals(tuple2.t1)) {
                entityName = assistTxt;
                fnotZero = new QFilter("assval", "!=", '0');
            }

            if (isOnlyQueryeAssist) {
                if (entityNameFlexsMap.get(entityName) == null) {
                    List<String> flexs = new ArrayList<>();
                    flexs.add(assType);
                    entityNameFlexsMap.put(entityName, flexs);
                } else {
                    List<String> flexs = entityNameFlexsMap.get(entityName);
                    flexs.add(assType);
                }
            }

            if (fassVal != null)
                filter = filter.and(fassVal);
            DataSet assSet =
                    QueryServiceHelper.queryDataSet("SubsiDiaryHelper.assToAssgrp", entityName, selectFields,
                            new QFilter[] {filter.and(fnotZero)}, null);
            if (assTypeData == null)
                assTypeData = assSet;
            else {
                List<String> selField = getSetField(assTypeData);
                List<String> newField = getSel(selField, assType);
                JoinType joinType = null;
                // Rows are kept only from sides that had a value filter. Example: an earlier item
                // with values and a current item without give LEFT; neither having values gives
                // FULL.
                if (preFilter && curFilter)
                    joinType = JoinType.INNER;
                else if (preFilter && !curFilter)
                    joinType = JoinType.LEFT;
                else if (!preFilter && curFilter)
                    joinType = JoinType.RIGHT;
                else
                    joinType = JoinType.FULL;

                // After the join, getSel drops the old hg, appends this item's column and rebuilds
                // hg from hg1 when hg is null. Example: [f0001, hg] becomes [f0001, f0002, hg].
                assTypeData = assTypeData.join(assSet, joinType).on("hg", "hg1")
                        .select(selField.toArray(new String[0]), new String[] {assType, "hg1"}).finish()
                        .select(newField.toArray(new String[0]));
                // Reapplies the previous item's expression, since an outer join can bring back
                // rows that do not meet it.
                if (dsFilter != null)
                    assTypeData = assTypeData.filter(dsFilter);
            }
            // Stays null when exporting all, so no expression filter is ever applied in that mode.
            if (!isExportAll(filterInfo))
                dsFilter = getDsFilter(obj, assType);

            // Once any earlier item had a value filter, later joins treat the left side as
            // filtered.
            preFilter = curFilter || preFilter;
            i++;
        }

        // Applies one combined expression over every key of obj, joined with "and".
        if (dsFilter != null)
            assTypeData = assTypeData.filter(getDsFilter(obj));

        if (isOnlyQueryeAssist)
            assTypeData = acctBalanceHyper(assTypeData, entityNameFlexsMap);

        return assTypeData;
    }

    /**
     * Builds one column per map key, StringType for text items and LongType otherwise, plus a Long
     * "hg". The single row has null values and hg 0. Column order follows the map's iteration
     * order.
     */
    private static DataSet createNullDataSet(Map<String, Object> obj,
                                             Map<String, Tuple2<String, Set<Object>>> assistMap) {
        List<Field> fields = new ArrayList<>(16);
        for (Map.Entry<String, Object> entry : obj.entrySet()) {
            Tuple2<String, Set<Object>> tuple2 = assistMap.get(entry.getKey());
            if (TYPE_TXT.equals(tuple2.t1)) {
                fields.add(new Field(entry.getKey(), DataType.StringType));
            } else {
                fields.add(new Field(entry.getKey(), DataType.LongType));
            }
        }
        fields.add(new Field("hg", DataType.LongType));
        int size = obj.size();
        Object[] vals = new Object[size + 1];
        for (int i = 0; i < size; i++) {
            vals[i] = null;
        }
        vals[size] = 0;
        List<Object[]> list = new ArrayList<>(1);
        list.add(vals);
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        return Algo.create("SubsiDiaryHelper").createDataSet(list.iterator(), meta);
    }

    /**
     * True only for a map whose every value prints as "0", "-1" or ""; an empty map also gives
     * true. Any other object gives false.
     */
    private static boolean isAllNull(Object obj) {
        boolean isZero = true;
        if (obj instanceof Map) {
            Map<String, Object> param = (Map<String, Object>) obj;
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                if (!"0".equalsIgnoreCase(entry.getValue().toString())
                        && !"-1".equalsIgnoreCase(entry.getValue().toString())
                        && !"".equalsIgnoreCase(entry.getValue().toString())) {
                    isZero = false;
                    break;
                }
            }
            if (isZero)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Keeps every earlier column except hg, adds the new item's column and computes hg from hg1
     * when hg is null.
     */
    private static List<String> getSel(List<String> sel, String assType) {
        List<String> result = new ArrayList<>(10);
        for (String field : sel) {
            if (!field.equalsIgnoreCase("hg")) {
                result.add(field);
            }
        }
        result.add(assType);
        result.add("case when hg is null then hg1 else hg end hg");
        return result;
    }

    /**
     * True when exactly one "exportexcel" item exists and its value is "all" or "single".
     */
    public static boolean isExport(FilterInfo filterInfo) {
        if (filterInfo.getFilterItems("exportexcel") != null) {
            List<FilterItemInfo> listExps = filterInfo.getFilterItems("exportexcel");
            if (listExps.size() == 1) {
                FilterItemInfo eInfo = listExps.get(listExps.size() - 1);
                if ("all".equals(eInfo.getValue()) || "single".equals(eInfo.getValue()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Stricter than isExport: only the "all" value counts.
     */
    public static boolean isExportAll(FilterInfo filterInfo) {
        if (filterInfo.getFilterItems("exportexcel") != null) {
            List<FilterItemInfo> listExps = filterInfo.getFilterItems("exportexcel");
            if (listExps.size() == 1) {
                FilterItemInfo eInfo = listExps.get(listExps.size() - 1);
                if ("all".equals(eInfo.getValue()))
                    return true;
            }
        }
        return false;
    }

    /**
     * A DynamicObject supplies its "<key>_id" value for an equality filter. A map gives null for
     * the values 0 and -1, equality for any other Long or String and "in" for a List or Set. Any
     * other type, including a missing key, gives null. An empty string still becomes an equality
     * filter here.
     */
    private static QFilter getLeftFilter(Object obj, String key) {
        QFilter filter = null;
        if (obj instanceof DynamicObject) {
            DynamicObject dyo = (DynamicObject) obj;
            filter = new QFilter("assval", "=", dyo.get(key + "_id"));
        } else {
            Map<String, Object> param = (Map<String, Object>) obj;
            if ((param.get(key) instanceof Long) || (param.get(key) instanceof String)) {
                if ("0".equalsIgnoreCase(param.get(key).toString())
                        || "-1".equalsIgnoreCase(param.get(key).toString()))
                    return null;
                filter = new QFilter("assval", "=", param.get(key));
            } else if (param.get(key) instanceof List || param.get(key) instanceof Set)
                filter = new QFilter("assval", "in", param.get(key));
        }
        return filter;
    }

    /**
     * Returns a DataSet filter expression, "1=1" when there is nothing to test. A Long or String
     * value of 0, -1 or empty gives "key is null", a String gives key = 'value' and a Long gives
     * key = value. Example: key f0001 with 42L gives "f0001 = 42". Lists, sets and DynamicObject
     * rows add no condition.
     */
    private static String getDsFilter(Object obj, String key) {
        String filter = "1=1";
        if (!(obj instanceof DynamicObject)) {
            Map<String, Object> param = (Map<String, Object>) obj;
            Object val = param.get(key);
            if (val instanceof Long || (val instanceof String)) {
                if ("0".equalsIgnoreCase(val.toString()) || "-1".equalsIgnoreCase(val.toString())
                        || "".equals(val.toString())) {
                    filter = key + " is null";
                } else {
                    if (val instanceof String) {
                        filter = key + " = '" + param.get(key) + "'";
                    } else {
                        filter = key + " = " + param.get(key);
                    }
                }
            } else if (param.get(key) instanceof List) {

            } else if (param.get(key) instanceof Set) {

            }
        }
        return filter;
    }

    /**
     * Applies the single-key rules to every map entry and joins the results with " and ". Example:
     * {f0001:42L, f0002:"0"} gives "f0001 = 42 and f0002 is null", in map iteration order. When
     * there are no conditions the result is "1=1".
     */
    private static String getDsFilter(Object obj) {
        String filter = "1=1";
        List<String> list = new ArrayList<>();
        if (!(obj instanceof DynamicObject)) {
            Map<String, Object> param = (Map<String, Object>) obj;
            for (Map.Entry<String, Object> enrty : param.entrySet()) {
                String key = enrty.getKey();
                Object val = enrty.getValue();
                if (val instanceof Long || (val instanceof String)) {
                    if ("0".equalsIgnoreCase(val.toString()) || "-1".equalsIgnoreCase(val.toString())
                            || "".equals(val.toString())) {
                        list.add(key + " is null");
                    } else {
                        if (val instanceof String) {
                            list.add(key + " = '" + param.get(key) + "'");
                        } else {
                            list.add(key + " = " + param.get(key));
                        }
                    }
                } else if (param.get(key) instanceof List) {

                } else if (param.get(key) instanceof Set) {

                }
            }
        }
        if (list.isEmpty())
            return filter;
        return String.join(" and ", list.toArray(new String[0]));
    }

    /**
     * Returns the field aliases in row-meta order, or null for a null data set.
     */
    public static List<String> getSetField(DataSet dataSet) {
        if (dataSet == null) {
            return null;
        }

        List<String> list = new ArrayList<>(16);
        RowMeta meta = dataSet.getRowMeta();
        int count = meta.getFieldCount();
        for (int i = 0; i < count; i++) {
            String alias = meta.getFieldAlias(i);
            list.add(alias);
        }
        return list;
    }
}
