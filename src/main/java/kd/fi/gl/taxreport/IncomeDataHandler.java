/*
 * Feeds income-statement data into the tax report handler flow. The parent org's income rows and
 * expressions are loaded for the request's book type and report type, while each child org's rows
 * and collectBal balances are loaded one org at a time. handleSingleOrgRowAmt adds each child's
 * two amounts into the shared row-id map, and transToMap emits them in row order.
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

public class IncomeDataHandler extends AbstractTaxReportDataHandler {

	@Override
	protected DynamicObjectCollection getParentBalSheet(TaxReportParam param) {
		return TaxReportFormHelper.getIncomeEdit(Collections.singleton(param.getParentOrg()), param.getAccTableId(),
				param.getType(), new QFilter("booktype", "=", param.getBookTypeId()).toArray());
	}

	@Override
	protected DynamicObjectCollection getChildBalSheet(Long childOrg, TaxReportParam param) {
		return TaxReportFormHelper.getIncomeEdit(Collections.singleton(childOrg), param.getAccTableId(),
				param.getType(), new QFilter("booktype", "=", param.getBookTypeId()).toArray());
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
		return TaxReportFormHelper.getIncomeExps(orgIds, param.getAccTableId(), param.getBookTypeId(), param.getType());		
	}

	@Override
	protected void handleSingleOrgRowAmt(Map<String, BigDecimal[]> itemAndAmtMap, DynamicObjectCollection childBalSheet,
			List<List<BigDecimal>> resultList, TaxReportParam param) {
		// Pairing is by position, so resultList must hold at least as many entries as
		// childBalSheet has rows, or get(i) throws. Unlike the balance-sheet handler, amounts are
		// added whatever the entity type, but only for row ids already present in the map.
		for (int i = 0; i < childBalSheet.size(); i++) {
			DynamicObject childBal = childBalSheet.get(i);
			List<BigDecimal> balVals = resultList.get(i);
			String rowId = childBal.getString("rowid");
			BigDecimal[] amtVals = itemAndAmtMap.get(rowId);
			if (amtVals != null) {
				amtVals[0] = amtVals[0].add(balVals.get(0));
				amtVals[1] = amtVals[1].add(balVals.get(1));
			}
		}

	}
	
	@Override
	protected Map<String, List<BigDecimal>> transToMap(Map<String, BigDecimal[]> itemAndAmtMap,
			List<String[]> rowAndItemMap, TaxReportParam param) {
		Map<String, List<BigDecimal>> resultMap = new LinkedHashMap<>(itemAndAmtMap.size());
		// Each output row carries exactly two values: the accumulated pair, or two zeros when the
		// row id never appeared in itemAndAmtMap. The LinkedHashMap keeps the order of
		// rowAndItemMap.
		for (String[] items : rowAndItemMap) {
			List<BigDecimal> singleRow = new ArrayList<>(4);
			String rowId = items[0];
			BigDecimal[] amt = itemAndAmtMap.get(rowId);
			if (amt != null) {
				singleRow.add(amt[0]);
				singleRow.add(amt[1]);
			} else {
				singleRow.add(BigDecimal.ZERO);
				singleRow.add(BigDecimal.ZERO);
			}
			resultMap.put(rowId, singleRow);
		}
		return resultMap;
	}

}
