/*
 * Supplies the balance-sheet version of the tax report data handler. It loads sheet rows and
 * expressions for the parent org, and sheet rows plus collected balances for one child org at a
 * time. Each child's two amounts are folded into a shared map keyed by row id. Child balances from
 * collectBal are matched to sheet rows by position, so both lists must line up. transToMap then
 * turns the accumulated arrays into an ordered map holding two values per row id.
 */
package kd.fi.gl.taxreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.util.TaxReportFormHelper;
import kd.fi.gl.util.TaxReportParam;

public class BalanceSheetDataHandler extends AbstractTaxReportDataHandler {
	/**
	 * Entity-type values that handleSingleOrgRowAmt compares against param.getEntityType(); with
	 * any other value the loop adds nothing, and both branches accumulate in the same way.
	 */
	private static final String assetEntryKey = "assetentryentity";
	private static final String equityEntryKey = "equityentryentity";
	
	@Override
	protected DynamicObjectCollection getParentBalSheet(TaxReportParam param) {
		// The query covers a single org and is filtered by the request's book type; the child
		// lookup below differs only in which org it passes.
		return TaxReportFormHelper.getBalSheetsByEntityType(Collections.singleton(param.getParentOrg()),
				param.getAccTableId(), new QFilter[] {new QFilter("booktype", "=", param.getBookTypeId())}, param.getSelectField(), param.getOrderBys());
	}
	
	@Override
	protected DynamicObjectCollection getChildBalSheet(Long childOrg, TaxReportParam param) {
		return TaxReportFormHelper.getBalSheetsByEntityType(Collections.singleton(childOrg), param.getAccTableId(),
				new QFilter[] {new QFilter("booktype", "=", param.getBookTypeId())}, param.getSelectField(), param.getOrderBys());
	}
	
	@Override
	protected List<List<BigDecimal>> collectChildOrgBal(Long childOrg, TaxReportParam param) {
		return TaxReportFormHelper.collectBal(
				Collections.singletonList(childOrg), Collections.singleton(childOrg),
				param.getOrgViewId(), param.getBookTypeId(), param.getAccTableId(), param.getPeriodTypeId(),
				param.getPeriodId(), param.getType(), param.getEntityType(), param.getAmtprecision(), false);
	}
	
	@Override
	protected DynamicObjectCollection getSheetExps(TaxReportParam param) {
		Set<Long> orgIds = Collections.singleton(param.getParentOrg());
		return TaxReportFormHelper.getBalSheetExps(orgIds, param.getAccTableId(), param.getBookTypeId());		
	}
	
	@Override
	protected void handleSingleOrgRowAmt(Map<String, BigDecimal[]> itemAndAmtMap,
			DynamicObjectCollection childBalSheet, List<List<BigDecimal>> resultList, TaxReportParam param) {
		// Row i of the child sheet pairs with resultList entry i, whose first two values are added
		// in place to the row's array; for example [100, 50] plus [20, 5] becomes [120, 55]. Rows
		// whose rowid has no entry in itemAndAmtMap are skipped.
		for (int i = 0; i < childBalSheet.size(); i++) {
			DynamicObject childBal = childBalSheet.get(i);
			List<BigDecimal> balVals = resultList.get(i);
			String rowId = childBal.getString("rowid");
			if (assetEntryKey.equals(param.getEntityType())) {
				BigDecimal[] assetAmtVals = itemAndAmtMap.get(rowId);
				if (assetAmtVals != null) {
					assetAmtVals[0] = assetAmtVals[0].add(balVals.get(0));
					assetAmtVals[1] = assetAmtVals[1].add(balVals.get(1));
				}
			} else if (equityEntryKey.equals(param.getEntityType())) {
				BigDecimal[] equityAmtVals = itemAndAmtMap.get(rowId);
				if (equityAmtVals != null) {
					equityAmtVals[0] = equityAmtVals[0].add(balVals.get(0));
					equityAmtVals[1] = equityAmtVals[1].add(balVals.get(1));
				}
			}
		}

	}
	
	@Override
	protected Map<String, List<BigDecimal>> transToMap(Map<String, BigDecimal[]> itemAndAmtMap,
			List<String[]> rowAndItemMap, TaxReportParam param) {
		Map<String, List<BigDecimal>> resultMap = new LinkedHashMap<>(itemAndAmtMap.size());
		// Output follows the order of rowAndItemMap, with element 0 as the row id; rows that were
		// never accumulated get two zeros, and a repeated row id replaces the earlier list.
		for (String[] items : rowAndItemMap) {
			List<BigDecimal> singleRow = new ArrayList<>(2);
			String rowId = items[0];
			BigDecimal[] assetAmt = itemAndAmtMap.get(rowId);
			if (assetAmt != null) {
				singleRow.add(assetAmt[0]);
				singleRow.add(assetAmt[1]);
			} else {
				singleRow.add(BigDecimal.ZERO);
				singleRow.add(BigDecimal.ZERO);
			}
			resultMap.put(rowId, singleRow);
		}
		return resultMap;
	}
	
}
