/*
 * Turns a list of percent-expression rows into a text description and a String.format template
 * with %s placeholders, checks bracket balance and operator placement, and can then work out the
 * formula as a number. To do that it splits account ids by amount type and loads one period's
 * local-currency balances for the book into a map keyed "account-currency-assgrp". Each row then
 * adds its summed balance and then its constant to a value list. Those values fill the
 * placeholders in row order, and the finished text is run through FormulaEngine as an Excel
 * formula. The expression object is shared state: build writes its description and template into
 * it, and the calculation reads that template back.
 */
package kd.fi.gl.autotrans;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;

/**
 * 比例公式构造器
 */
public class PercentExpBuilder {

	/**
	 * The expression being built; build writes its description and formula template back into it,
	 * and the calculation reads the template from it, so it must be bound through create before
	 * build is called.
	 */
	private PercentExpObject expObject;

	private static final Log log = LogFactory.getLog(PercentExpBuilder.class);

	/**
	 * Factory that binds a new builder to one expression object; there is no null check, so a null
	 * argument fails only when build reads its rows.
	 */
	public static PercentExpBuilder create(PercentExpObject expObject) {
		PercentExpBuilder percentExpBuilder = new PercentExpBuilder();
		percentExpBuilder.expObject = expObject;
		return percentExpBuilder;
	}

	/**
	 * Passes 0 as the period id, which reaches the book's getCurPeriodId unchanged.
	 */
	public BigDecimal build(boolean includeResult) {
		return build(includeResult, 0L);
	}

	/**
	 * Returns null when includeResult is false. The description is stored before the template is
	 * checked, so a template error leaves the new description but the old template on the object.
	 */
	public BigDecimal build(boolean includeResult, long specifiedPeriodId) {

		List<PercentExpRow> percentRows = this.expObject.getPercentRows();

		// 括号检查
		int countOfBracket = 0;

		// 描述、公式
		StringBuilder descBuilder = new StringBuilder();
		StringBuilder formulaBuilder = new StringBuilder();

		// The bracket count carries across rows, so a bracket opened in one row can close in a
		// later one; e.g. rows holding "((", ")" and ")" give running counts 2, 1, 0.
		for (PercentExpRow percentExpRow : percentRows) {

			// 是否存在左右括号不一致的情形
			countOfBracket = this.checkBracket(percentExpRow, countOfBracket);

			// Pieces are joined with no separator in row order, which is also the order in which
			// the calculation supplies the values.
			descBuilder.append(percentExpRow.getDescRow());
			formulaBuilder.append(percentExpRow.getFormulaFormat());
		}

		// 是否存在左右括号不一致的情形
		if (countOfBracket != 0) {
			// Reached when opening brackets outnumber closing ones after the last row, e.g. a
			// final count of 1; a surplus of closing brackets is caught earlier inside
			// checkBracket.
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("左括号与右括号不匹配，请重新设置！", "PercentExpBuilder_0",
					"fi-gl-common", new Object[0]));
		}

		// 保存公式描述
		this.expObject.setDesc(descBuilder.toString());

		// 检查一下公式
		String formulaFormat = formulaBuilder.toString();
		// The template must be stored before buildResult runs, because buildResult reads it back
		// from the expression object and not from this local.
		this.checkFormulaFormat(formulaFormat);
		this.expObject.setFormulaFormat(formulaFormat);

		// 构造结果值
		if (includeResult) {
			return this.buildResult(specifiedPeriodId);
		}

		return null;
	}

	/**
	 * 检查左右括号是否匹配
	 * 
	 * @param percentExpRow
	 * @param countOfBracket
	 * @return
	 */
	private int checkBracket(PercentExpRow percentExpRow, int countOfBracket) {
		// 用户可能输入的括号有空格
		if (StringUtils.isNotBlank(percentExpRow.getLeftBracket())) {
			// Spaces are stripped and each remaining character counts as one bracket, so "( ("
			// adds 2.
			countOfBracket += percentExpRow.getLeftBracket().replace(" ", "").length();
		}

		if (StringUtils.isNotBlank(percentExpRow.getRightBracket())) {
			countOfBracket -= percentExpRow.getRightBracket().replace(" ", "").length();
		}

		// A negative running count means a closing bracket came before its opening one in row
		// order; e.g. ")" in the first row and "(" in the second fails at the first row even
		// though the totals match.
		if (countOfBracket < 0) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("左括号与右括号不匹配，请重新设置！", "PercentExpBuilder_0",
					"fi-gl-common", new Object[0]));
		}

		return countOfBracket;
	}

	/**
	 * Used both to reject a trailing operator and to reject any two operators in a row.
	 */
	private static String[] signs = new String[] { "+", "-", "*", "/" };

	/**
	 * 公式配置检查
	 * 
	 * @param formulaFormat
	 *            公式格式
	 */
	private void checkFormulaFormat(String formulaFormat) {

		// 公式不能以加减乘除结尾
		for (String s : signs) {
			// E.g. a template ending in "%s+" is rejected.
			if (formulaFormat.endsWith(s)) {
				throw new GLException(GLErrorCode.common, ResManager.loadKDString("公式不能以运算符号结尾，请重新配置！",
						"PercentExpBuilder_1", "fi-gl-common", new Object[0]));
			}

			// 公式运算符之间不能有空值
			for (String s2 : signs) {
				// Every ordered pair is tried, a sign with itself included, so "%s*-%s" and
				// "%s--%s" are both rejected; a minus sign written right after another operator is
				// refused as well.
				int index = formulaFormat.indexOf(s + s2);
				if (index >= 0) {
					throw new GLException(GLErrorCode.common, ResManager.loadKDString("公式运算符之间没有值，请重新配置！",
							"PercentExpBuilder_2", "fi-gl-common", new Object[0]));
				}
			}
		}

		// %s( %s%s () )%s
		int errorIndex1 = formulaFormat.indexOf("%s(");
		// These four patterns catch a value directly before an opening bracket, two values with no
		// operator between them, empty brackets, and a closing bracket directly before a value.
		int errorIndex2 = formulaFormat.indexOf("%s%s");
		int errorIndex3 = formulaFormat.indexOf("()");
		int errorIndex4 = formulaFormat.indexOf(")%s");

		// 公式编辑有误
		if (errorIndex1 >= 0 || errorIndex2 >= 0 || errorIndex3 >= 0 || errorIndex4 >= 0) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("公式编辑有误，请重新配置！",
					"PercentExpBuilder_3", "fi-gl-common", new Object[0]));
		}

	}

	/**
	 * 计算公式结果
	 * 
	 * @param specifiedPeriodId
	 *            指定期间
	 * @return 比例公式计算结果
	 */
	private BigDecimal buildResult(long specifiedPeriodId) {
		List<PercentExpRow> percentRows = this.expObject.getPercentRows();

		List<Long> accountids = new ArrayList<>(percentRows.size());
		List<Long> placcountids = new ArrayList<>(percentRows.size());

		// PL类型保存科目
		for (PercentExpRow percentExpRow : percentRows) {
			// Only rows with an amount type take part; the type's PL flag decides which list gets
			// the account id, and rows with a null amount type add nothing here.
			if (percentExpRow.getAmounttype() != null) {
				if (percentExpRow.getAmounttype().getIsPL()) {
					placcountids.add(percentExpRow.getAccount());
				} else {
					accountids.add(percentExpRow.getAccount());
				}
			}
		}

		// 使用余额表取出值
		return getAmountVal(accountids, placcountids, specifiedPeriodId);
	}

	/**
	 * Needs a book id above zero for which an AccountBookInfo can be built; both failures throw
	 * the same book-not-found error.
	 */
	private BigDecimal getAmountVal(List<Long> accountids, List<Long> placcountids, long specifiedPeriodId) {
		long bookid = this.expObject.getBookid();

		AccountBookInfo book = null;
		if (bookid > 0) {
			try {
				book = new AccountBookInfo(bookid);
			} catch (Exception e) {
				throw new GLException(GLErrorCode.common, ResManager.loadKDString("账簿不存在，请检查方案及公式配置",
						"PercentExpBuilder_4", "fi-gl-common", new Object[0]));
			}
		}
		if (book == null) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("账簿不存在，请检查方案及公式配置",
					"PercentExpBuilder_4", "fi-gl-common", new Object[0]));
		}

		// 余额表取数
		List<PercentExpRow> percentRows = this.expObject.getPercentRows();
		// 以科目、币种和辅助核算为key，金额类型、金额等为value
		Map<String, Map<String, BigDecimal>> valMap = new HashMap<>(percentRows.size());
		// The non-PL query must run before the PL query: handelRow replaces the map for a non-PL
		// row but merges into an existing map for a PL row, so an account found in both lists
		// keeps both sets of amount types under its key.
		if (!accountids.isEmpty()) {
			this.getBalance(book, accountids, Boolean.FALSE, valMap, specifiedPeriodId);
		}
		if (!placcountids.isEmpty()) {
			this.getBalance(book, placcountids, Boolean.TRUE, valMap, specifiedPeriodId);
		}

		Object result = BigDecimal.ONE;
		List<String> vals = new ArrayList<>();
		// For each row the balance value, if any, is appended before the row's constant, if any,
		// and this order must match the order of that row's %s placeholders in the template.
		for (PercentExpRow percentExpRow : percentRows) {
			// 1、金额公式项
			this.getVal(valMap, percentExpRow, vals);

			// 2、常量公式项
			BigDecimal defVal = percentExpRow.getDefVal();
			if (defVal != null) {
				vals.add(defVal.toString());
			}
		}

		// 公式格式化
		String formulaFormat = this.expObject.getFormulaFormat();

		log.info("PercentExpBuilderLog: formulaFormat is " + formulaFormat);

		log.info("PercentExpBuilderLog: formulaVal is " + String.join(",", vals));

		// Placeholders are filled by position. Too few values makes String.format throw here,
		// outside the try below, so that error is not wrapped in GLException; extra values are
		// ignored.
		String formula = String.format(formulaFormat, vals.toArray());

		log.info("PercentExpBuilderLog: formula is " + formula);

		// 执行公式
		try {
			// Any failure from the engine or from the BigDecimal conversion is reported as the
			// same calculation error, e.g. "%s/%s" filled with "50.00" and "0.00".
			result = FormulaEngine.execExcelFormula(formula);

			log.info("PercentExpBuilderLog: result is " + result.toString());

			return new BigDecimal(result.toString());
		} catch (Exception e) {
			throw new GLException(GLErrorCode.common, ResManager.loadKDString("比例公式计算错误，可能存在除数为0，请检查公式配置",
					"PercentExpBuilder_5", "fi-gl-common", new Object[0]));
		}

	}

	/**
	 * 获取公式值
	 * 
	 * @param valMap
	 * @param percentExpRow
	 * @param vals
	 */
	private void getVal(Map<String, Map<String, BigDecimal>> valMap, PercentExpRow percentExpRow, List<String> vals) {
		// Appends at most one value: nothing when the row has no amount type or no account id
		// above zero, otherwise the absolute sum of the matching map entries for the row's amount
		// type, or "0" when nothing matches.
		long accountid = percentExpRow.getAccount();
		String accountStr = String.valueOf(accountid);
		long currencyid = percentExpRow.getCurrency();
		String currencyStr = String.valueOf(currencyid);
		String assgrpJsonVal = percentExpRow.getAssgrpVal();

		log.info("PercentExpBuilderLog: filter is： account： " + accountStr + " currency: " + currencyStr + " assgrpJsonVal: "
				+ assgrpJsonVal);

		// 1、获取辅助核算维度值
		List<String> hgs = this.getHgs(assgrpJsonVal);

		// 2、获取目标字段取值
		AutoTransAmountType amounttype = percentExpRow.getAmounttype();

		if (amounttype != null) {
			// 科目为空不取值
			if (accountid > 0) {
				BigDecimal val = BigDecimal.ZERO;
				// 有币种
				if (currencyid > 0) {
					// With a currency and an auxiliary filter, keys are built exactly; e.g.
					// account 100, currency 1 and hg ids [7, 9] read "100-1-7" and "100-1-9", and
					// end amounts -30.00 and 10.00 sum to -20.00, appended as "20.00".
					if (hgs != null) {
						for (String hg : hgs) {
							String key = String.join("-", accountStr, currencyStr, hg);
							Map<String, BigDecimal> map = valMap.get(key);
							if (map != null) {
								BigDecimal decimalVal = map.get(amounttype.getType());
								if (decimalVal != null) {
									val = val.add(decimalVal);
								}
							}
						}
					} else {
						// 辅助核算不存在
						for (Map.Entry<String, Map<String, BigDecimal>> valMapEntry : valMap.entrySet()) {
							// With no auxiliary filter the prefix "account-currency-" is matched,
							// so every auxiliary group of that account and currency is summed.
							String key = String.join("-", accountStr, currencyStr);
							if (valMapEntry.getKey().startsWith(key + "-")) {
								Map<String, BigDecimal> map = valMapEntry.getValue();
								BigDecimal decimalVal = map.get(amounttype.getType());
								if (decimalVal != null) {
									val = val.add(decimalVal);
								}
							}
						}
					}
				} else {
					// 无币种
					if (hgs != null) {
						// Without a currency the key is split on "-" and only its account and
						// assgrp parts are compared, so every currency of the matching groups is
						// summed.
						for (Map.Entry<String, Map<String, BigDecimal>> valMapEntry : valMap.entrySet()) {
							String key = valMapEntry.getKey();
							String[] split = key.split("-");
							if (accountStr.equalsIgnoreCase(split[0]) && hgs.contains(split[2])) {
								Map<String, BigDecimal> map = valMapEntry.getValue();
								BigDecimal decimalVal = map.get(amounttype.getType());
								if (decimalVal != null) {
									val = val.add(decimalVal);
								}
							}
						}
					} else {
						// With neither currency nor filter, every entry of the account is summed;
						// the trailing "-" stops account 10 from matching keys of account 100.
						for (Map.Entry<String, Map<String, BigDecimal>> valMapEntry : valMap.entrySet()) {
							if (valMapEntry.getKey().startsWith(accountStr + "-")) {
								Map<String, BigDecimal> map = valMapEntry.getValue();
								BigDecimal decimalVal = map.get(amounttype.getType());
								if (decimalVal != null) {
									val = val.add(decimalVal);
								}
							}
						}
					}
				}

				// The sign is dropped, so a credit balance and a debit balance of the same size
				// give the same value.
				vals.add(val.abs().toString());
			}
		}
	}

	/**
	 * 获取辅助核算维度值
	 * 
	 * @param assgrpJsonVal
	 *            辅助核算json取值
	 * @return 辅助核算维度值
	 */
	private List<String> getHgs(String assgrpJsonVal) {
		// Returns null when the JSON is blank or none of its keys produces a query; callers treat
		// null as no auxiliary filter, while a non-null empty list means the filter matched
		// nothing and leads to a zero value.
		if (StringUtils.isNotBlank(assgrpJsonVal)) {

			// 按照辅助核算筛选
			JSONObject valueJson = JSONObject.parseObject(assgrpJsonVal);
			DataSet result = null;
			List<DataSet> assSets = new ArrayList<>();
			// Each JSON key is a flexfield name, and its value is matched as assval under asstype
			// equal to that key. Keys with no bd_asstacttype record, or with a valuetype other
			// than "1", "2" or "3", are skipped and do not narrow the result.
			for (Map.Entry<String, Object> entry : valueJson.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();

				DynamicObject assType = QueryServiceHelper.queryOne("bd_asstacttype", // 辅助核算项目
						"valuetype", new QFilter[] { new QFilter("flexfield", "=", key) });
				if (assType != null) {
					String valueType = assType.getString("valuetype");
					QFilter filter = new QFilter("asstype", "=", key);
					filter = filter.and(new QFilter("assval", "=", value));

					DataSet assSet = null;
					// Value types "1" and "2" are read from gl_assist_bd and "3" from
					// gl_assist_txt; each query returns the hg column as id.
					if ("1".equalsIgnoreCase(valueType) || "2".equalsIgnoreCase(valueType)) {
						assSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_assist_bd",
								"hg id",
								filter.toArray(),
								null);
					} else if ("3".equalsIgnoreCase(valueType)) {
						assSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_assist_txt",
								"hg id",
								filter.toArray(),
								null);
					}

					if (assSet != null) {
						assSets.add(assSet);
						// An inner join on id keeps only hg ids that match every queried
						// dimension; e.g. ids {7, 9} and {9, 12} leave {9}.
						result = result == null ? assSet
								: result.join(assSet, JoinType.INNER).on("id", "id")
										.select(new String[] { "id" }, new String[0]).finish();
					}
				}
			}

			if (result != null) {
				List<String> hgs = new ArrayList<>();
				for (Row row : result) {
					hgs.add(row.getString("id"));
				}
				// The datasets are closed only after the joined result has been iterated.
				result.close();
				assSets.forEach(DataSet::close);
				return hgs;
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * These six columns are summed per group. Debit, credit, year debit and year credit are read
	 * on both paths; begin and end are read only on the non-PL path.
	 */
	private static String[] sumFields = new String[] { "beginlocal", "endlocal", "debitlocal", "creditlocal",
			"yeardebitlocal", "yearcreditlocal" };

	/**
	 * 从余额表取数
	 * 
	 * @param book
	 *            当前账簿
	 * @param accountids
	 *            科目
	 * @param ispl
	 *            是否损益类取数
	 * @param valMap
	 *            数据
	 * @param specifiedPeriodId
	 *            指定期间
	 */
	private void getBalance(AccountBookInfo book, List<Long> accountids, boolean ispl, Map<String, Map<String, BigDecimal>> valMap,
			long specifiedPeriodId) {
		// The account's dc is selected only so it can serve as a grouping column; handelRow does
		// not read it.
		String selector = "beginlocal,endlocal,debitlocal,creditlocal,yeardebitlocal,yearcreditlocal,account.dc dc,account,currency,assgrp";
		QueryParam param = new QueryParam();
		QFilter accountFilter = new QFilter("id", "in", accountids);
		param.setAccountFilter(accountFilter);
		param.setSpecialAccount(Boolean.TRUE);
		param.setSubstractPL(ispl);
		long orgid = book.getOrgId();

		// The same period id is passed as both start and end, so only one period's balances are
		// read, for the book's organization, book type and account table.
		try (DataSet balance = BalanceQueryExecutor.getInstance().getBalance(selector, new Long[] { orgid },
				book.getBookTypeId(),
				book.getAccountTableId(), book.getCurPeriodId(specifiedPeriodId), book.getCurPeriodId(specifiedPeriodId), param)) {
			// Rows sharing account, assgrp, currency and dc are merged and their amount columns
			// summed before they reach handelRow.
			GroupbyDataSet groupbyDataSet = balance.groupBy(new String[] { "account", "assgrp", "currency", "dc" });
			for (String sumField : sumFields) {
				groupbyDataSet.sum(sumField);
			}
			try (DataSet ds = groupbyDataSet.finish()) {
				for (Row row : ds) {
					this.handelRow(row, valMap, ispl);
				}
			}
		}

	}

	/**
	 * 处理行数据
	 * 
	 * @param row
	 *            余额表数据
	 * @param valMap
	 *            金额类型与金额
	 */
	private void handelRow(Row row, Map<String, Map<String, BigDecimal>> valMap, boolean ispl) {
		// A null id becomes the text "null" in the key through String.valueOf.
		Long accountid = row.getLong("account");
		Long assgrpid = row.getLong("assgrp");
		Long currencyid = row.getLong("currency");

		// 科目+币种+辅助核算共同组成key
		String key = String.join("-", String.valueOf(accountid), String.valueOf(currencyid),
				String.valueOf(assgrpid));

		// 所有金额字段
		BigDecimal debitlocal = row.getBigDecimal("debitlocal").setScale(2, RoundingMode.HALF_UP);
		// Each amount is rounded to two decimals half-up before it is stored, e.g. 12.345 becomes
		// 12.35.
		BigDecimal creditlocal = row.getBigDecimal("creditlocal").setScale(2, RoundingMode.HALF_UP);
		BigDecimal yearDebitLocal = row.getBigDecimal("yeardebitlocal").setScale(2, RoundingMode.HALF_UP);
		BigDecimal yearCreditLocal = row.getBigDecimal("yearcreditlocal").setScale(2, RoundingMode.HALF_UP);

		Map<String, BigDecimal> typeToAmount;
		if (ispl) {
			// A PL row adds its four PL types to any map already stored under the key, so non-PL
			// values stored earlier for that key remain.
			typeToAmount = valMap.get(key);
			if (typeToAmount == null) {
				typeToAmount = new HashMap<>(4);
			}
			typeToAmount.put(AutoTransAmountType.PLDEBITLOCAL.getType(), debitlocal);
			typeToAmount.put(AutoTransAmountType.PLCREDITLOCAL.getType(), creditlocal);
			typeToAmount.put(AutoTransAmountType.YEARPLDEBITLOCAL.getType(), yearDebitLocal);
			typeToAmount.put(AutoTransAmountType.YEARPLCREDITLOCAL.getType(), yearCreditLocal);
		} else {
			// A non-PL row always starts a fresh map, so it would discard PL types if the PL pass
			// had already run for this key.
			typeToAmount = new HashMap<>(6);
			BigDecimal beginlocal = row.getBigDecimal("beginlocal").setScale(2, RoundingMode.HALF_UP);
			BigDecimal endLocal = row.getBigDecimal("endlocal").setScale(2, RoundingMode.HALF_UP);

			typeToAmount.put(AutoTransAmountType.BEGINLOCAL.getType(), beginlocal);
			typeToAmount.put(AutoTransAmountType.ENDLOCAL.getType(), endLocal);
			typeToAmount.put(AutoTransAmountType.DEBITLOCAL.getType(), debitlocal);
			typeToAmount.put(AutoTransAmountType.CREDITLOCAL.getType(), creditlocal);
			typeToAmount.put(AutoTransAmountType.YEARDEBITLOCAL.getType(), yearDebitLocal);
			typeToAmount.put(AutoTransAmountType.YEARCREDITLOCAL.getType(), yearCreditLocal);
		}

		valMap.put(key, typeToAmount);
	}

}
