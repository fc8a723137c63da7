/*
 * Ends cashflow initialization for a batch of orgs under one book type, but only for orgs whose
 * two cash-increase figures agree. It first derives, per org, a net figure from the current-period
 * balances of cash accounts. It then nets the initial cashflow year amounts by inflow and outflow.
 * Orgs whose two figures differ are dropped and reported. The remaining orgs have their account
 * books loaded and run through the given operation on "gl_endinit". The result is a map holding
 * success count, fault count, error message, success flag and op key.
 */
package kd.fi.gl.cashflow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.util.GLUtil;

public class CashFlowInitExecutor {

	/**
	 * orgstr is a comma-separated list of org ids. Each part is trimmed and parsed, so a
	 * non-numeric part throws NumberFormatException.
	 */
	public HashMap<String, Object> batchInit(String opKey, String orgstr, long booksTypeId) {
		HashMap<String, Object> batchInitresult = new HashMap<>(8);
		final List<Long> orgs = Arrays.stream(orgstr.split(",")).map(s -> Long.parseLong(s.trim()))
				.collect(Collectors.toList());
		// Defaults are put first, so an early return still carries every key.
		this.updateResultMap(batchInitresult, 0, 0, "", false);
		batchInitresult.put("opkey", opKey);

		// A blank op key returns the defaults: zero counts and not successful.
		if (StringUtils.isBlank(opKey) || null == orgs || orgs.size() == 0) {
			return batchInitresult;
		}

		QFilter orgFiter = new QFilter("org", "in", orgs);
		QFilter booksTypeFiter = new QFilter("bookstype", "=", booksTypeId);
		Map<Long, BigDecimal> cashAmount = new HashMap<>(orgs.size());
		Map<Long, BigDecimal> balanceAmount = new HashMap<>(orgs.size());
		Map<Long, String> orgNameError = new HashMap<>(orgs.size());
		DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,org,curperiod,accounttable",
				new QFilter[] { orgFiter, booksTypeFiter });
		for (DynamicObject book : books) {
			Long curperiod = book.getLong("curperiod");
			// 取现金科目余额
			String selector = "org,org.name orgname,org.number orgnumber,beginlocal,yeardebitlocal,yearcreditlocal,endlocal";
			QueryParam param = new QueryParam();
			param.setOnlyLeafAcctBal(true);
			// Cash accounts are picked from the accounts usable by the whole org list. The balance
			// query then narrows them to this book's org.
			final QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgs, false);
			final DynamicObjectCollection useAccounts = QueryServiceHelper.query("bd_accountview",
					"id,masterid,iscash,isbank,iscashequivalent", new QFilter[] { acctFilter });
			final List<Long> accts = new ArrayList<>(useAccounts.size());
			for (DynamicObject account : useAccounts) {
				if (GLUtil.isCashAcct(account)) {
					accts.add(account.getLong("id"));
				}
			}
			param.setAccountFilter(new QFilter("id", "in", accts));
			DataSet balanceDs = BalanceQueryExecutor.getInstance().getBalance(selector, new Long[] { book.getLong("org") },
					booksTypeId, book.getLong("accounttable"), curperiod, curperiod, param);
			for (Row row : balanceDs) {
				orgNameError.put(row.getLong("org"), row.getString("orgnumber") + " " + row.getString("orgname"));
				// The stored figure is begin plus year debit, minus year credit, minus end. For
				// example, 1000 + 400 - 100 - 1000 = 300.
				balanceAmount.put(row.getLong("org"),
						row.getBigDecimal("beginlocal").add(row.getBigDecimal("yeardebitlocal"))
								.subtract(row.getBigDecimal("yearcreditlocal")).subtract(row.getBigDecimal("endlocal")));
			}
		}

		DataSet cashItem = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_initcashflow",
				"org,org.name orgname,org.number orgnumber,yearamount,cfitem.direction direction",
				new QFilter[] {
						new QFilter("org", "in", orgs).and("booktype", "=", booksTypeId)},
				null);

		// Grouping by direction gives at most one inflow sum and one outflow sum per org, and the
		// loop below nets them.
		cashItem = cashItem.groupBy(new String[]{"org", "orgname", "orgnumber", "direction"
		}).sum("yearamount").finish();

		for (Row row : cashItem) {
			orgNameError.put(row.getLong("org"), row.getString("orgnumber") + " " + row.getString("orgname"));
			BigDecimal cash = cashAmount.get(row.getLong("org"));
			if (cash == null) {
				cash = BigDecimal.ZERO;
			}
			// Inflow "i" adds and outflow "o" subtracts; any other direction is ignored. For
			// example, an inflow of 500 and an outflow of 200 net to 300, which matches the
			// balance example above.
			if ("i".equals(row.getString("direction"))) {
				cash = cash.add(row.getBigDecimal("yearamount"));
			} else if ("o".equals(row.getString("direction"))) {
				cash = cash.subtract(row.getBigDecimal("yearamount"));
			}
			cashAmount.put(row.getLong("org"), cash);
		}

		List<Long> orgidList = new ArrayList<>(orgs.size());

		for (Long org : orgs) {
			orgidList.add(org);
		}

		// 两边金额相等的组织不报错，不等的组织不参与结束初始化
		Iterator<Map.Entry<Long, String>> it = orgNameError.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, String> entry = it.next();
			Long org = entry.getKey();
			BigDecimal cash = BigDecimal.ZERO;
			if (cashAmount.containsKey(org)) {
				cash = cashAmount.get(org);
			}
			BigDecimal balance = BigDecimal.ZERO;
			if (balanceAmount.containsKey(org)) {
				balance = balanceAmount.get(org);
			}
			if (cash.compareTo(balance) == 0) {
				it.remove();
			} else {
				orgidList.remove(org);
			}
		}

		StringBuilder errorMsg = new StringBuilder(orgNameError.size());

		Iterator<Map.Entry<Long, String>> itt = orgNameError.entrySet().iterator();
		while (itt.hasNext()) {
			Map.Entry<Long, String> entry = itt.next();
			errorMsg.append(entry.getValue());
			errorMsg.append(ResManager.loadKDString(
					": 两行现金及现金等价物净增加额不等，无法结束初始化。请前往该组织现金流量初始化页面点击“结束初始化”按钮查看详情。\n",
					"InitCashFlowItemFormRpt_29", "fi-gl-formplugin", new Object[0]));
		}

		// Only the books of orgs that passed the check are loaded and operated on.
		QFilter orgF = new QFilter("org", "in", orgidList);
		DynamicObjectCollection accountbooks = QueryServiceHelper.query("gl_accountbook", "id",
				new QFilter[] { orgF, booksTypeFiter });
		if (null != accountbooks && accountbooks.size() > 0) {
			List<Long> ids = new ArrayList<>(accountbooks.size());
			for (DynamicObject book : accountbooks) {
				ids.add(book.getLong("id"));
			}
			DynamicObject[] datas = BusinessDataServiceHelper.load(ids.toArray(),
					EntityMetadataCache.getDataEntityType("gl_endinit"));
			OperationResult result = OperationServiceHelper.executeOperate(opKey, "gl_endinit", datas,
					OperateOption.create());
			List<Object> successPkIds = result.getSuccessPkIds();
			if (!result.isSuccess()) {
				ValidateResultCollection validateResult = result.getValidateResult();
				HashSet<Object> errorPkIds = validateResult.getErrorPkIds();
				List<ValidateResult> validateErrors = validateResult.getValidateErrors();
				for (ValidateResult info : validateErrors) {
					List<OperateErrorInfo> allErrorInfo = info.getAllErrorInfo();
					for (OperateErrorInfo errorInfo : allErrorInfo) {
						errorMsg.append(errorInfo.getMessage());
						errorMsg.append("\n");
					}
				}

				// On failure, the fault count is the operation's failed ids plus the mismatched
				// orgs, and the message carries both sets of errors.
				this.updateResultMap(batchInitresult, successPkIds.size(), errorPkIds.size() + orgNameError.size(),
						errorMsg.toString(), false);
				return batchInitresult;
			}

			// The operation succeeded, but some orgs were dropped earlier, so the batch is still
			// reported as not successful.
			if (errorMsg.length() != 0) {
				this.updateResultMap(batchInitresult, successPkIds.size(), orgNameError.size(), errorMsg.toString(),
						false);
				return batchInitresult;
			}
		}

		// With no errors, every requested org is counted as a success.
		if (errorMsg.length() == 0) {
			this.updateResultMap(batchInitresult, orgs.size(), 0, "", true);
		} else {
			// This branch is reached only when no book matched the orgs that passed. The success
			// count is the number of orgs left after the check.
			this.updateResultMap(batchInitresult, orgidList.size(), orgNameError.size(), errorMsg.toString(), false);
		}
		return batchInitresult;
	}

	/**
	 * Writes the four result keys; the op key is set separately by the caller.
	 */
	private void updateResultMap(HashMap<String, Object> resultMap, int successCount, int errorCount, String errorMsg,
			boolean isSuccess) {
		resultMap.put("successcount", successCount);
		resultMap.put("faultcount", errorCount);
		resultMap.put("errormsg", errorMsg);
		resultMap.put("issuccess", isSuccess);
	}
}
