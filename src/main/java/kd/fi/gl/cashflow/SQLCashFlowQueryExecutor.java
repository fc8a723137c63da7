package kd.fi.gl.cashflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.GLUtil;

class SQLCashFlowQueryExecutor extends CashFlowQueryExecutor
{
    private static final String AMOUNT = "amount";
    private static final String YEAR_AMOUNT = "yearamount";
    private static final String CFITEM_SELECTOR = "id,number, masterid, parent.masterid pmasterid, isleaf, direction";
    /**
     * These fields are filled while a query is being built and are never cleared, so one instance
     * carries state from earlier calls into later ones.
     */
    private Set<Long> leafCfitemIds = new HashSet<Long>();
    private Set<Long> cfitemIds = new HashSet<Long>();
    private DataSet allCfitemSet;
    private final static String TAG_LEAF="_tag_leaf";
    @Override
    public DataSet getCashFlow(String algoKey,String selector,long[] orgIds,long bookTypeId,long beginPeriodId,long endPeriodId,QFilter[] filter) {
        checkPeriod(beginPeriodId,endPeriodId);
        List<QFilter> qF = buildFilter(orgIds,bookTypeId, beginPeriodId, endPeriodId,filter);
        return getCashFlow(algoKey,selector, qF.toArray(new QFilter[qF.size()]), beginPeriodId, endPeriodId,bookTypeId, orgIds);

    }
    private void checkPeriod(long beginPeriod,long endPeriod){
        // Only the order of the two period ids is checked; equal ids are allowed.
        if(beginPeriod>endPeriod){
            throw new GLException(GLErrorCode.beginPeriodCantMoreThanEndPeriod);
        }
    }
    private List<QFilter> buildFilter(long[] orgIds, long bookTypeId, long beginPeriodId, long endPeriodId,
            QFilter[] filters) {
        List<QFilter> qF = buildFilter(orgIds, bookTypeId, beginPeriodId, endPeriodId);
        if (filters != null) {
            // Base-data visibility is checked against the first org only, so orgIds must not be
            // empty when filters are passed.
            List<QFilter> parseFilters = parseFilter(filters, orgIds[0]);
            qF.addAll(parseFilters);
        }
        return qF;
    }
    
    /**
     * parse the filter list, add the basedata filter and change cfitem filter
     * @param filters
     * @param orgId
     */
    private List<QFilter> parseFilter(QFilter[] filters, long orgId) {
    	List<QFilter> list = new ArrayList<QFilter>();
    	List<QFilter> cashFlowList = new ArrayList<QFilter>();
    	// find the property of cfitem
    	for (QFilter filter : filters) {
    		if (filter.getProperty().startsWith("cfitem")) {
        		// parse the filter
        		String cfitemProperty = filter.getProperty();
        		String refField = "";
        		// the filter is cfitem, remove the cfitem
        		if ("cfitem".equals(cfitemProperty)) {
        			refField = "id";
        		} else {
        			// remove the cfitem. prefix
        			refField = cfitemProperty.substring(7);
        		}
        		cashFlowList.add(new QFilter(refField, filter.getCP(), filter.getValue()));
    		} else {
    			list.add(filter);
    		}
    	}
    	
    	if (!cashFlowList.isEmpty()) {
    		// get all the cash flow item, and change the filter of property cfitem
            DataSet cfitemIDSet = getCashFlowItem(CFITEM_SELECTOR, cashFlowList.toArray(new QFilter[0]));
            Set<String> cfitemNumbers = new HashSet<>(32);
            for (Row row : cfitemIDSet) {
            		cfitemIds.add(row.getLong("id"));
            		cfitemNumbers.add(row.getString("number"));
            }
            
            
            // 将所有过滤出来的现金流量项目补充对应的父级,非叶子节点的master
            DataSet cfitemSet = getCashFlowItem(CFITEM_SELECTOR, new QFilter[]
                {new QFilter("number", "in", cfitemNumbers)});
            DataSet allLeafSet = getAllLeafCfitem(cfitemSet.copy(),cfitemSet);
            if(null != allLeafSet)
            {
                // The final item set is limited to what the org may use, and grouping on all
                // columns removes duplicates picked up across levels.
                QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
                Set<Long> idSet = new HashSet<>(64);
                for(Row row : allLeafSet)
                {
                    idSet.add(row.getLong("id"));
                }
                DataSet allCFSet = getCashFlowItem(CFITEM_SELECTOR, new QFilter[]{baseFilter,new QFilter("id","in",idSet)});
                List<String> allLeafList = getFieldsByDs(allCFSet);
                allCfitemSet= allCFSet.groupBy(allLeafList.toArray(new String[0])).finish();
                // The cfitem filter is replaced by an "in" on leaf masterids; if none were found,
                // it matches no row.
                QFilter filter = new QFilter("cfitem", "in", leafCfitemIds);
                list.add(filter);
            }
            
    	}
    	
    	return list;
    }

    /**
     * Sum the cash flow data by cfitem, and assign the value to each cfitem. 
     * @param cashFlowData
     * @param groupSelectMap
     * @return the dataset marked with tag leaf.
     */
    private DataSet sumCfitemData(DataSet cashFlowData, Map<String, String> groupSelectMap) {
        Field[] fields = cashFlowData.getRowMeta().getFields();
        Set<String> sumFieldSet = new HashSet<>();
        Set<String> groupFieldSet = new HashSet<>();
        List<String> selectSet = new ArrayList<>(fields.length);
        Set<String> leftSelectSet=new HashSet<>();
        for (Field field : fields) {
            String name = field.getName().toLowerCase();
            selectSet.add(name);
            if(!"cfitem".equalsIgnoreCase(name)){
                leftSelectSet.add(name);
            }
            // BigDecimal columns are summed; every other column, cfitem included, becomes a
            // grouping key.
            if (field.getDataType() instanceof BigDecimalType) {
                sumFieldSet.add(name);
            } else {
                groupFieldSet.add(name);
            }
        }
        String[] groupFields = groupFieldSet.toArray(new String[0]);
        String[] sumFields = sumFieldSet.toArray(new String[0]);
        String[] selector = selectSet.toArray(new String[0]);
        return accountSum(cashFlowData, groupFields, sumFields, selector, leftSelectSet, groupSelectMap);
    }
    /**
     * join cfitemSet then summed by accounts and reshape into leveled structure.
     * @param cashFlowData
     * @param groupFields
     *            the list of the group by fields.
     * @param sumFields
     *            the list of the summed fields,
     * @param selector
     *            the list of the selector filed.
     * @return the dataset marked with tag leaf.
     */
    private DataSet accountSum(DataSet cashFlowData,String[] groupFields,String[] sumFields,String[] selector,Set<String> leftSelector, Map<String, String> groupSelectMap){
        //dataSet join cfitemset.
        DataSet pacctDataSet=cashFlowData;
        DataSet sumDataSet=null;
        String cfitemAlias = groupSelectMap.get("cfitem");
        List<String> leftDc1 = new ArrayList<>();
        leftDc1.addAll(leftSelector);
        //the child's direction is kept as direction1
        leftDc1.removeIf(x->x.equals("direction"));
        leftDc1.add("direction direction1");
        leftDc1.add(cfitemAlias);
        // Each pass lifts the current rows one level up, by replacing the item masterid with its
        // parent masterid, and sums them there. The loop stops once no row has a nonzero parent in
        // allCfitemSet, so every ancestor level is appended to sumDataSet once.
        while(true){
            DataSet ds=pacctDataSet.copy().join(allCfitemSet.copy(),JoinType.INNER)//associate parent account info
                .on(cfitemAlias,"masterid")
                .select(leftSelector.toArray(new String[0]), new String[] {
                    "pmasterid "+ cfitemAlias}).finish().filter(cfitemAlias+"!=0");
            if(!ds.hasNext()){
                break;
            }
            //get direction of above join result.
            ds=ds.join(allCfitemSet.copy(),JoinType.INNER).on(cfitemAlias,"masterid")
                .select(leftDc1.toArray(new String[0]),new String[]{"direction"})
                .finish().filter(cfitemAlias+"!=0");
            GroupbyDataSet group=ds.groupBy(groupFields);
            for(String sumField:sumFields){
                // A child whose direction is 'o' under a parent whose direction is 'b' is
                // subtracted from the parent; every other pairing adds as is.
                String sumStr="case when (direction='b' and direction1='o') then "+sumField+"*(-1) else "+sumField+" end";
                group.sum(sumStr,sumField);
            }
            pacctDataSet=group.finish().select(selector);
            sumDataSet=sumDataSet==null?pacctDataSet:sumDataSet.union(pacctDataSet);
        }
        // Without any parent rows the data is returned unchanged, with every row marked as a leaf.
        if(sumDataSet==null)
            return  cashFlowData.addField("true",TAG_LEAF);
        // The same ancestor can be reached from several child levels, so the union is grouped
        // again to merge those partial sums into one row per group.
        GroupbyDataSet group=sumDataSet.groupBy(groupFields);//need group again to sum all group fields.
        for(String sumField:sumFields){
            group.sum(sumField);
        }
        sumDataSet=group.finish().select(selector);
        List<String> cols = GLUtil.getDataSetCols(cashFlowData);
        sumDataSet=sumDataSet.select(cols.toArray(new String[0]));
        // Original rows are tagged "true" and rolled-up ancestor rows "false" in TAG_LEAF; columns
        // are first aligned to cashFlowData so the union matches.
        return cashFlowData.addField("true", TAG_LEAF).union(sumDataSet.addField("false",TAG_LEAF));
    }
    /**
     * get all the leaf cfitem, put the leaf cfitem masterids in the internal field 
     * so that could fast assess the data
     * @param levelCfitemSet  the collected cashFlowItems of all levels
     * @param dataSet  the cashFlowItems of the current level
     */
    private DataSet  getAllLeafCfitem(DataSet levelCfitemSet,DataSet dataSet)
    {
        Set<Long> pSet = new HashSet<>();
        while(dataSet.hasNext())
        {
            Row row = dataSet.next();
            long masterId = row.getLong("masterid");
            // Non-leaf items contribute both id and masterid to the parent lookup; leaf masterids
            // are collected in leafCfitemIds, which later restricts the cash flow query.
            if(!row.getBoolean("isleaf"))
            {
                pSet.add(row.getLong("id"));
                pSet.add(masterId);
            }
            else
            {
                leafCfitemIds.add(masterId);
            }
        }
        // Recurses one level down per call until a level returns no children; levelCfitemSet
        // accumulates every level, and null is returned only when null was passed in.
        QFilter qFilter = new QFilter("parent", "in", pSet);
        DataSet ds = getCashFlowItem(CFITEM_SELECTOR, new QFilter[] {qFilter});
        if(levelCfitemSet!=null){
            levelCfitemSet=levelCfitemSet.union(ds.copy());
        }
        if(ds.hasNext()){
            return getAllLeafCfitem(levelCfitemSet,ds);
        }else{
            return levelCfitemSet;
        }
    }
    
    /**
     * get the cashflowitems matching the filters
     * @param sel
     * @param filters
     * @return
     */
    private DataSet getCashFlowItem(String sel, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_cashflowitem", sel, filters, null);
    }
    
    private List<QFilter> buildFilter(long[] orgIds,long bookTypeId, long beginPeriodId, long endPeriodId){
    	List<QFilter> qF = new ArrayList<QFilter>();
        qF.add(new QFilter("booktype", "=", bookTypeId));
        qF.add(new QFilter("org", "in", orgIds));
        // No lower period bound is set here; begin periods are applied later inside the sums so
        // year-to-date rows stay available.
        QFilter fPeriod = new QFilter("period", "<=", endPeriodId);
        qF.add(fPeriod);
        return qF;
    }

    private DataSet getCashFlow(String algoKey,String selector,QFilter[] filters,long beginPeriodId,long endPeriodId,long bookType, long[] orgList)
    {
        StringBuilder aliasField = new StringBuilder();
        Map<String, String> sumSelectMap = new HashMap<>();
        Map<String, String> groupSelectMap = new HashMap<>();
        StringBuffer groupByField = new StringBuffer();
        // Direction is always queried because the roll-up needs it to sign child amounts.
        if (!selector.contains("cfitem.direction")) {
            selector += ",cfitem.direction direction";
        }
        //define a Set for the final selector
        String[] strField = selector.split(",");
        Set<String> selectSet = new LinkedHashSet<>(strField.length);
        for (int i = 0; i < strField.length; i++) {
            String field = strField[i].trim();
            selectSet.add(field);
            //split field to name and alias
            PropertyField pField = new PropertyField(field);
            String name = pField.getName();
            String alias = pField.getAlias();
            aliasField.append(alias).append(",");

            // amount, yearamount and count are summed; every other field becomes a group-by key
            // keyed by its alias.
            if (AMOUNT.equals(name) || YEAR_AMOUNT.equals(name) || "count".equals(name)) {
                sumSelectMap.put(name, alias);
            } else {
                groupByField.append(alias).append(",");
                groupSelectMap.put(name, alias);
            }
        }
        // period, endperiod and the period year are added after the alias list is built, so the
        // final select drops them again.
        if(StringUtils.isNotBlank(selector)){
            if(!selectSet.contains("period")){
                selector += ",period";
            }
            if(!selectSet.contains("endperiod")){
                selector += ",endperiod";
            }
            selector += ",period.periodyear endyear";
        }
        DataSet cashFlowData = QueryServiceHelper.queryDataSet(algoKey, "gl_cashflow", selector, filters, null);
        if (StringUtils.isNotBlank(groupByField)){
            GroupbyDataSet group=cashFlowData.groupBy(groupByField.toString().split(","));
            Iterator<Map.Entry<String, String>> iter = sumSelectMap.entrySet().iterator();
            Map.Entry<String, String> entry;
            //sum
            while (iter.hasNext()) {
                entry = iter.next();
                String name = entry.getKey();
                String alias = entry.getValue();
                if (AMOUNT.equals(name)){
                    // Periods before beginPeriodId only pass the "period <= endPeriodId" filter so
                    // the year-to-date sum can see them; they contribute 0.0 to the period amount.
                    String expr="case when period >="+beginPeriodId+" then "+alias+" else 0.0 end";
                    group.sum(expr,alias);
                }else if (YEAR_AMOUNT.equals(name)){
                    // Year-to-date amount: only rows whose period lies after the start of the end
                    // period's year, is not after the end period, and whose endperiod is still
                    // beyond it are summed. The year start is endPeriodId rounded down to a
                    // multiple of GLUtil.YEAR_PERIOD_L by integer division.
                    String expr="case when endperiod >"+endPeriodId+" and period <="+endPeriodId+" and (period >"+(endPeriodId/GLUtil.YEAR_PERIOD_L*GLUtil.YEAR_PERIOD_L)+") then "+alias+" else 0.0 end";
                    group.sum(expr,alias);
                }else if("count".equals(name)){
                    // Count is taken only from rows of the begin period itself; every other row
                    // adds 0.
                    String expr = "case when period =" + beginPeriodId + " then " + alias + " else 0 end";
                    group.sum(expr, alias);
                }else{
                    group.sum(alias);
                }
            }
            cashFlowData=group.finish();
        }
        List<String> selList = getFieldsByDs(cashFlowData);
        // Roll-up runs only when cfitem is selected. The join afterwards maps masterid back to the
        // ids matched by the caller's cfitem filter, or to every item's id without such a filter.
        if (groupSelectMap.get("cfitem") != null) {
            String cfitemAlias = groupSelectMap.get("cfitem");
            if (allCfitemSet == null) {
                parseFilter(new QFilter[]{new QFilter("cfitem", "!=", 0L)}, orgList[0]);
            }
            cashFlowData = sumCfitemData(cashFlowData, groupSelectMap);
            DataSet acctDataSet = getCashFlowItem(CFITEM_SELECTOR, new QFilter[]{new QFilter("id","in",cfitemIds)});
            selList.remove(cfitemAlias);
            //replace the cfitem masterid with the cfitem id
            cashFlowData = cashFlowData.join(acctDataSet, JoinType.INNER).on(cfitemAlias, "masterid")
                    .select(selList.toArray(new String[0]), new String[] {
                            "id "+ cfitemAlias}).finish();
        }
        // Only the fields the caller requested are returned, in the caller's order.
        return cashFlowData.select(aliasField.toString().split(","));
    }
    private List<String> getFieldsByDs(DataSet dataSet){
        List<String> fieldNames =new ArrayList<>();
        if(dataSet!=null){
            Field[] fields = dataSet.getRowMeta().getFields();
            for (Field field : fields) {
                fieldNames.add(field.getAlias());
            }
        }
        return fieldNames;
    }
}
