/*
 * Builds a parent organization's tax report amounts, as a list of per-row BigDecimal lists, from
 * the data of its child organizations. handle picks one of two paths through isReCaculateTotalRow.
 * The default path starts from the parent sheet rows with zeroed amounts keyed by row id. It
 * fetches every child's values in parallel, merges each child into that shared map through the
 * subclass hook handleSingleOrgRowAmt, and converts the result with transToMap. It then rebuilds
 * the total-cell formulas and their detail cell coordinates and hands them to
 * TaxReportFormHelper.handleTotalRows to recompute. The other path adds the children's lists
 * together row by row and column by column. Subclasses supply the sheets, the expressions, the
 * per-child values and the merge and convert steps.
 */
package kd.fi.gl.taxreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.common.ManageItemCell;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.TaxReportFormHelper;
import kd.fi.gl.util.TaxReportParam;

public abstract class AbstractTaxReportDataHandler implements ITaxReportDataHandler{

    /**
     * Field names read from expression and sheet rows. balrowid plus columnkey together identify
     * one report cell.
     */
    private static final String BALROWID = "balrowid" ;
    /** 是否汇总行 */
    private static final String ISTOTALROW = "istotalrow";
    /** 取值逻辑 */
    private static final String FETCHRULE = "fetchrule";
    /** 汇总项目id */
    private static final String ITEMID = "itemid" ;
    private static final String SIGN = "sign" ;
    /** 表达式单元格列号 */
    private static final String COLUMNKEY = "columnkey" ;

    /**
     * Read only for non-total expression rows, where it starts the "masterid,sign,fetchrule"
     * formula string.
     */
    private static final String MASTERID = "masterid";

    private static Log log = LogFactory.getLog(AbstractTaxReportDataHandler.class);


    /**
     * The default path runs its steps in order: parent rows, then the zeroed map, then the child
     * merge, then the total recompute. The total recompute needs the merged resultMap produced by
     * the step before it.
     */
    @Override
    public List<List<BigDecimal>> handle(TaxReportParam param) {
    	if(isReCaculateTotalRow()) {
	        DynamicObjectCollection parentBalSheet = getParentBalSheet(param);
	        // One map shared by all children: each child's handleSingleOrgRowAmt call receives it
	        // in turn, so it holds the merged state after every child has been processed.
	        Map<String, BigDecimal[]> itemAndAmtMap = new HashMap<>(parentBalSheet.size()); // <rowid,BigDecimal[2]>
	        List<String[]> rowAndItemMap = new ArrayList<>(parentBalSheet.size());// <rowid,rowid...
	        // 取出父组织下所有行的行id，组装到itemAndAmtMap集合，rowAndItemMap集合里
	        this.buildParentOrgSheetMap(parentBalSheet, rowAndItemMap, itemAndAmtMap, param);
	        // 取子组织的表数据，并将子组织数据整合到父组织
	        Map<String, List<BigDecimal>> resultMap = groupChildOrgSheetAmount(param, itemAndAmtMap, rowAndItemMap);
	        // 单或多汇总行重算
	        return handleMultOrgTotalRows(param, resultMap, parentBalSheet, param.getEntityType());
    	}else {
    		return sumChildOrgSheetAmount(param);
    	}
    }
    
    /**
     * 
     * @description: 是否重算汇总表
     * @return 默认 true
     */
    protected boolean isReCaculateTotalRow() {
    	return  true;
    }
	
    protected abstract DynamicObjectCollection getParentBalSheet(TaxReportParam param);

    protected abstract DynamicObjectCollection getChildBalSheet(Long childOrgId, TaxReportParam param);

    protected abstract List<List<BigDecimal>> collectChildOrgBal(Long childOrgId, TaxReportParam param);

    /**
     * 按父组织表的行初始化金额映射（置零）和行列表
     * @param parentSheets
     * @param rowAndItemMap
     * @param rowAndAmtMap
     */
    private void buildParentOrgSheetMap(DynamicObjectCollection parentSheets, List<String[]> rowAndItemMap,
        Map<String, BigDecimal[]> rowAndAmtMap, TaxReportParam param) {

        // Each parent row gets a two-element zero amount array and a one-element row list entry. A
        // duplicate rowid resets its map entry to zero but adds a second list entry.
        for(DynamicObject row : parentSheets) {
            String rowId = row.getString("rowid");
            rowAndAmtMap.put(rowId, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            rowAndItemMap.add(new String[]{rowId});
        }
    }

    protected abstract DynamicObjectCollection getSheetExps(TaxReportParam param);

    protected abstract void handleSingleOrgRowAmt(Map<String, BigDecimal[]> itemAndAmtMap,
                                                  DynamicObjectCollection childBalSheet, List<List<BigDecimal>> resultList, TaxReportParam param);

    protected abstract Map<String, List<BigDecimal>> transToMap(Map<String, BigDecimal[]> itemAndAmtMap,
                                              List<String[]> rowAndItemMap, TaxReportParam param);

    /**
     * 重算汇总单元格，并返回父组织表结果
     * @param resultMap
     * @return
     */
    private List<List<BigDecimal>> handleMultOrgTotalRows(TaxReportParam param, Map<String, List<BigDecimal>> resultMap,
                              DynamicObjectCollection collection, String entityType) {

        String type = param.getType();
        // 把itemId也放入cell中
        Map<String, ManageItemCell> cellAndItemMap = new HashMap<>(); // <rowid,columnkey>
        // 组装汇总公式 <rowid,columnkey> -> 表达式列表
        Map<String, List<String>> expKeyMap = new HashMap<>();
        DynamicObjectCollection expCollection = getSheetExps(param);
        this.buildCellMapping(expCollection, cellAndItemMap, expKeyMap);
        // 将项目id放入cell，并记录项目所在行
        Map<Long, String> itemIdAndRowIndexMap = new HashMap<>();
        // Finds the parent row key and the range of columns to check for total cells. Asset
        // entries use seq and columns 1 to 2. Equity entries use seq and columns 3 to 4. Other
        // entity types use balrowid and columns 1 to 4. An income report caps the upper bound at
        // column 2. For example, equity on an income report gives i=3 and size=3, so no column is
        // checked.
        for(DynamicObject dyn : collection) {
            String balRowId;
            int i = 1;
            int size = 5;
            if ("assetentryentity".equals(entityType) || "equityentryentity".equals(entityType)){
                balRowId = dyn.getString("seq");
                i = "assetentryentity".equals(entityType) ? 1 : 3;
                size = "assetentryentity".equals(entityType) ? 3 : 5;
            } else {
                balRowId = dyn.getString(BALROWID);
            }
            if ("income".equals(type)){
                size = 3;
            }
            for(; i < size; i++) {
                // The key matches the "balrowid,columnkey" format built in buildCellMapping, for
                // example "12,3". Only cells defined there as total cells are found.
                String key = balRowId + "," + i;
                ManageItemCell cell = cellAndItemMap.get(key);
                if(cell != null) {
                    Long itemId = getItemId(type, dyn, i);
                    cell.setItemId(itemId);
                    // If two rows yield the same item id, the row seen last wins. getItemId
                    // returns 0L for report types it does not handle, so all such cells share one
                    // entry.
                    itemIdAndRowIndexMap.put(itemId, balRowId);
                }
            }
        }
        // 统一计算
        this.loadDetailCellRowAndColIdx(cellAndItemMap, itemIdAndRowIndexMap);
        TaxReportFormHelper.handleTotalRows(type, param.getEntityType(), Collections.singleton(param.getParentOrg()), param.getAccTableId(),
                    param.getBookTypeId(), resultMap, expKeyMap, cellAndItemMap);

        // The list follows resultMap's own iteration order. The caller gets whatever
        // handleTotalRows left in the map.
        return new ArrayList<>(resultMap.values());
    }


    /**
     * 填充汇总明细单元格项目对应的行列坐标
     * @param cellAndItemMap
     * @param itemIdAndRowIndexMap
     */
    private void loadDetailCellRowAndColIdx(
            Map<String, ManageItemCell> cellAndItemMap, Map<Long, String> itemIdAndRowIndexMap) {

        for(ManageItemCell cell : cellAndItemMap.values()) {
            Set<Long> detailItemIds = cell.getDetailItemIds();
            String colIndex = cell.getColIdx();
            for(Long detailItemId : detailItemIds) {
                String rowIndex = itemIdAndRowIndexMap.get(detailItemId);
                // A detail item id that no parent row maps to is skipped, so the total simply
                // leaves out that cell.
                if(!StringUtils.isEmpty(rowIndex)) {
                    cell.addDetailCell(rowIndex + "," + colIndex);
                }
            }
        }
    }

    /**
     * Income reports read the project field. Balance sheets read asset for columns 1 to 2 and
     * equity for the other columns. Any other type returns 0L.
     */
    private static Long getItemId(String type, DynamicObject dyn, final int colKey) {
        Long itemId = 0L;
        if ("income".equals(type)){
            itemId = dyn.getLong("project");
        } else if ("balancesheet".equals(type)){
            if (colKey >= 1 && colKey <= 2) {
                itemId = dyn.getLong("asset");
            } else {
                itemId = dyn.getLong("equity");
            }
        }
        return itemId;
    }


    /**
     * 组装汇总单元格和公式单元格
     * @param expCollection
     * @param cellAndItemMap
     * @param expKeyMap
     */
    private void buildCellMapping(DynamicObjectCollection expCollection,
        Map<String, ManageItemCell> cellAndItemMap, Map<String, List<String>> expKeyMap) {
        if(expCollection != null) {
            for(DynamicObject dyn : expCollection) {
                // Expression rows with a null fetch rule, or the literal text "null", are ignored
                // completely. They add neither a total cell nor a formula.
                if(dyn.getString(FETCHRULE) != null && !"null".equals(dyn.getString(FETCHRULE))) {
                    String key = dyn.getString(BALROWID) + "," + dyn.getString(COLUMNKEY);
                    Boolean isTotalRow = dyn.getBoolean(ISTOTALROW);
                    String val = "";
                    // Total rows add the item as a detail of the cell and record "itemid,sign".
                    // Other rows record "masterid,sign,fetchrule". Several expression rows for the
                    // same cell build up a list in collection order.
                    if(isTotalRow) {
                        val = dyn.get(ITEMID) + "," + dyn.get(SIGN) ;
                        // <rowid,columnkey> -> cell，记录明细项目id
                        ManageItemCell cell = cellAndItemMap.computeIfAbsent(key,
                            p -> new ManageItemCell(dyn.getString(BALROWID), dyn.getString(COLUMNKEY)));
                        cell.addDetailItemId(dyn.getLong(ITEMID));
                    } else {
                        // masterid,sign,fetchrule
                        val = dyn.getLong(MASTERID) + "," + dyn.getString(SIGN) +","+ dyn.getString(FETCHRULE);
                    }

                    if(expKeyMap.containsKey(key)) {
                        List<String> list = expKeyMap.get(key);
                        list.add(val);
                        expKeyMap.put(key, list);
                    } else {
                        List<String> expList = new ArrayList<>();
                        expList.add(val);
                        expKeyMap.put(key, expList);
                    }
                }
            }
        }
    }


    /**
     * 多线程并行取子组织数据，并将结果整合到父组织数据集中
     * @param param
     * @param itemAndAmtMap
     * @param rowAndItemMap
     */
    private Map<String, List<BigDecimal>> groupChildOrgSheetAmount(TaxReportParam param,
        Map<String, BigDecimal[]> itemAndAmtMap, List<String[]> rowAndItemMap) {
        // 取下级组织余额
        Map<Long, Future<List<List<BigDecimal>>>> futures = new HashMap<>(param.getChildOrgSet().size());
        // Every child task is submitted before any result is awaited, so the fetches run
        // concurrently. Results are then collected in HashMap order, not submission order.
        for(Long childOrgId : param.getChildOrgSet()) {
            Future<List<List<BigDecimal>>> future = GLThreadService.<List<List<BigDecimal>>>submitAndGetResult(
                AbstractTaxReportDataHandler.class.getName(), new Callable<List<List<BigDecimal>>>() {

                @Override
                public List<List<BigDecimal>> call() throws Exception {
                    return collectChildOrgBal(childOrgId, param);
                }

            });
            futures.put(childOrgId, future);
        }

        for(Map.Entry<Long, Future<List<List<BigDecimal>>>> entry : futures.entrySet()) {
            try {
                List<List<BigDecimal>> resultList = entry.getValue().get();
                Long childOrgId = entry.getKey();
                DynamicObjectCollection childBalSheet = getChildBalSheet(childOrgId, param);
                // A child whose sheet is empty, or whose value row count differs from its sheet
                // row count, is logged and left out. The other children are still merged.
                if(childBalSheet.isEmpty() || resultList.size() != childBalSheet.size()) {
                    logInfo(String.format(ResManager.loadKDString("组织%1$s表达式取值行数%2$s，项目行数%3$s，汇总失败",
                            "AbstractTaxReportDataHandler_0", "fi-gl-common", new Object[0]), childOrgId, resultList.size(),
                        childBalSheet.size()));
                    continue;
                }

                this.handleSingleOrgRowAmt(itemAndAmtMap, childBalSheet, resultList, param);
            } catch(Exception e) {
                throw new KDBizException(GLUtil.printError(e));
            }

        }


        return transToMap(itemAndAmtMap, rowAndItemMap, param);



    }



    /**
     * 逐行累加各子组织的取值结果，行数不一致的子组织不参与汇总
     * @param param
     * @return
     */
    private List<List<BigDecimal>> sumChildOrgSheetAmount(TaxReportParam param) {

        // The first non-empty child list itself becomes the accumulator, without a copy, so its
        // inner lists are changed in place. Example: A=[[1,2]] and B=[[3,4]] give [[4,6]]. If
        // every child is empty, an empty list is returned.
        List<List<BigDecimal>> resultList = new ArrayList<>(1024);
        for(Long childOrgId : param.getChildOrgSet()) {
            List<List<BigDecimal>> childBal = collectChildOrgBal(childOrgId, param);
            if(childBal.isEmpty()) {
                continue;
            }
            if(resultList.isEmpty()) {
                resultList = childBal;
                continue;
            }
            // Row counts are compared only against the running result. A child that differs is
            // logged and skipped, and later children are still added.
            if(childBal.size() != resultList.size()) {
                logInfo(String.format(ResManager.loadKDString("组织%1$s表达式取值行数%2$s，和结果集取值行数%3$s不同，汇总失败",
                        "AbstractTaxReportDataHandler_1", "fi-gl-common", new Object[0]), childOrgId, childBal.size(),
                    resultList.size()));
                continue;
            }
            this.commonSumEachRow(resultList, childBal);
        }
        return resultList;
    }

    /**
     * Column count comes from the result row. A child row shorter than its result row raises
     * IndexOutOfBoundsException, and extra child columns are ignored.
     */
    private void commonSumEachRow(List<List<BigDecimal>> resultList, List<List<BigDecimal>> childBal) {
        for(int i = 0; i < childBal.size(); i++) {
            List<BigDecimal> childRow = childBal.get(i);
            List<BigDecimal> resultRow = resultList.get(i);
            for(int j = 0; j < resultRow.size(); j++) {
                resultRow.set(j, resultRow.get(j).add(childRow.get(j)));
            }

        }
    }

    /**
     * Writes at error level, even though the method is named logInfo.
     */
    private void logInfo(String msg) {
        log.error(msg);
    }

}
