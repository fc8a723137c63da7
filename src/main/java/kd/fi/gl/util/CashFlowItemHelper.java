/*
 * Keeps the main and supplementary cash flow items on general-ledger voucher entries up to date,
 * along with the voucher statuses and balance logs that follow from them. The calVoucherStatus
 * variants take a voucher, set or clear items on chosen entries, and record reversing and new
 * amounts in a LogList keyed by item, local currency and assist group. calAndSave then recomputes
 * mainstatus and suppstatus through calculateEntry, turns the logs into insert rows for the cash
 * flow log table, and saves and queues vouchers in batches. Callers own the shared vouList,
 * paramsList and bookIds; they must call saveData to flush what is left, then pass the collected
 * org-booktype keys to calBal. designCF and the Row-based dealForEntry fill empty designations
 * from preset rules found through getPresetCFItem, and setCFStatus turns the
 * VoucherSaveValidatorParam totals into status codes.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.assistitem.CashFLowItemFlexValueGetter;
import kd.fi.gl.balcal.CalculatorCFs;
import kd.fi.gl.balcal.CashflowKey;
import kd.fi.gl.balcal.CashflowLog;
import kd.fi.gl.balcal.Key;
import kd.fi.gl.balcal.LogList;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.constant.GLParam;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.notice.NoticeQueueParam;
import kd.fi.gl.notice.NoticeQueuePulisher;

/**
 * 凭证引入的预设现金流量指定。
 *
 */
public class CashFlowItemHelper {
	/**
	 * All members are static, so the class is never instantiated.
	 */
	private CashFlowItemHelper(){}
	
	private static final Log logger = LogFactory.getLog(CashFlowItemHelper.class);
	/**
	 * Counters and timings shared by every call in the process; they only grow until init is
	 * called, and toString reports them.
	 */
	public static LogFacts logFacts = new LogFacts();
	/**
	 * calAndSave flushes once vouList holds more than this many vouchers, so one flush writes at
	 * most 1001 vouchers.
	 */
	public static final int DEFAULT_BATCH_SIZE = 1000;
	
	/**
	 * 清除分录上的现金流量项目
	 * @param voucherId 凭证ID
	 * @param entryId 要清除现金流量项目的分录ID
	 * @param type  1：主要，2：附属
	 * @param bookIds
	 * @param paramsList 支持批量插入现金流量余额表的参数
	 */
	public static void calVoucherStatus(long voucherId, List<Long> entryId, String type,
			Set<String> bookIds, List<Object[]> paramsList,List<DynamicObject> vouList) {
		//因为前端可能使用分录复制，，所以每次都要判断一下
		DynamicObject vou=BusinessDataServiceHelper.loadSingle(voucherId,"gl_voucher");
		// The local currency id goes into every CashflowKey, so all logs of one voucher share one
		// currency.
		long loccur = vou.getDynamicObject("localcur").getLong("id");
		// Holds the reversing logs for cleared designations; it is passed to calAndSave even when
		// empty.
		LogList<CashflowKey> cashFlowLogList = new LogList<CashflowKey>();
		DynamicObjectCollection entrys = vou.getDynamicObjectCollection("entries");
		for(DynamicObject entry:entrys){
			long id = entry.getLong("id");
			if(entryId.contains(id)){
				// Clearing the main item also clears the supplementary item, while type 2 clears
				// only the supplementary one; any other type changes no entry, but the voucher is
				// still recalculated and saved.
				if("1".equals(type)){//主要
					//对于主要现金流量：删除指定分录原有现金流量余额
					if(entry.getLong("maincfitem.id") != 0){
						// The log must be built before the fields are reset, because addLogList
						// reads the item's masterid and the amount still on the entry; it keeps
						// the entry's main cash flow assist group so it reverses the same key the
						// amount was posted under.
						addLogList(cashFlowLogList, entry, -1, 1, entry.getLong("maincfassgrp.id"), loccur);
						entry.set("maincfitem", null);
						entry.set("maincfamount", 0);
						entry.set("maincfassgrp", 0);
					}
					if(entry.getLong("suppcfitem.id") != 0){
						addLogList(cashFlowLogList, entry, -1, 2, loccur);
						entry.set("suppcfitem", null);
						entry.set("suppcfamount", 0);
					}
				}else if("2".equals(type)){//附属
					// The fields below are reset even when no supplementary item was set; only an
					// existing item produces a reversing log.
					if(entry.getLong("suppcfitem.id") != 0 ){
						addLogList(cashFlowLogList, entry, -1, 2, loccur);
					}
					entry.set("suppcfitem", null);
					entry.set("suppcfamount", 0);
				}
			}
		}
		// Recalculation, balance rows and batching are shared with the designation paths.
		calAndSave(bookIds, paramsList, vouList, vou, cashFlowLogList);
	}
	
	//批量save和pulish
	public static void saveData(List<Object[]> paramsList, List<DynamicObject> vouList) {
		// Flushes whatever calAndSave left below the batch threshold; call it once after the last
		// calVoucherStatus call, with the same lists.
		long saveDataStart = System.currentTimeMillis();
		if(!vouList.isEmpty()){
			// With an empty list the save is skipped, but the notice is still published with an
			// empty id set.
			SaveServiceHelper.save(vouList.toArray(new DynamicObject[]{}));
		}
		Set<Long> voucherIds = new HashSet<Long>(vouList.size());
		for(DynamicObject obj : vouList) {
			voucherIds.add(obj.getLong("id"));
		}
		long pulishStart = System.currentTimeMillis(); 
		NoticeQueuePulisher pulisher = new NoticeQueuePulisher();
		// The notice carries the ids of the vouchers just saved, under the designate_cf name.
		NoticeQueueParam param = new NoticeQueueParam("designate_cf",voucherIds);
		
		pulisher.pulishAfterTx(param);
		long pulishEnd = System.currentTimeMillis();
		
		if (!paramsList.isEmpty()) {
			DBRoute gl = DBRoute.of("gl");
			if (!paramsList.isEmpty()) {
				// Each params array fills the 13 placeholders of insertCashLogSql in order.
				DB.executeBatch(gl, insertCashLogSql, paramsList);
			}
		}
		long saveDataEnd = System.currentTimeMillis();
		// Costs are added to logFacts, so they accumulate across batches until init.
		CashFlowItemHelper.logFacts.saveTotalCost += (saveDataEnd - saveDataStart);
		CashFlowItemHelper.logFacts.publishTotalCost += (pulishEnd - pulishStart);
		logger.info("[T_preset]saveData_cost: {} ms, pulish_cost: {} ms",saveDataEnd - saveDataStart, pulishEnd - pulishStart);
	}
	
	/**
	 * The entity name is used for the table (with the t_ prefix) and for id generation in
	 * getIdOnCashFlow.
	 */
	private static final String CashFlowName="gl_cashflow_log";
	/**
	 * The column order fixes how getListParams fills each row: six header values, then three key
	 * values, then amount, count, operation and the calculated flag.
	 */
	private static final String insertCashLogSql = "INSERT INTO t_"+CashFlowName+"(FID,FCREATETIME,FVOUCHERID,FORGID,FBOOKTYPEID,FPERIODID,FCFITEMID,FCURRENCYID,"
			+ "FASSGRPID,FAMOUNT,FCOUNT,FOPERATION,FCALCULATED) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	private static void calAndSave(Set<String> bookIds, List<Object[]> paramsList, List<DynamicObject> vouList,
			DynamicObject vou, LogList<CashflowKey> cashFlowLogList) {
		// calculateEntry runs before the voucher is queued, so the saved statuses reflect the new
		// designations; it does not touch the balance logs.
		CashFlowItemHelper.calculateEntry(vou);
		CashFlowItemHelper.updateBalance(vou, cashFlowLogList, bookIds,paramsList);
		vouList.add(vou);
		// Example: adding the 1001st voucher triggers a flush, and the voucher just added is saved
		// in that batch.
		if(vouList.size()>DEFAULT_BATCH_SIZE) {
			long calAndSaveStart = System.currentTimeMillis();
			SaveServiceHelper.save(vouList.toArray(new DynamicObject[]{}));
			DBRoute gl = DBRoute.of("gl");
			if (!paramsList.isEmpty()) {
				DB.executeBatch(gl, insertCashLogSql, paramsList);
			}
			Set<Long> voucherIds = new HashSet<Long>(vouList.size());
			for(DynamicObject obj : vouList) {
				voucherIds.add(obj.getLong("id"));
			}
			long pulishStart = System.currentTimeMillis(); 
			NoticeQueuePulisher pulisher = new NoticeQueuePulisher();
			NoticeQueueParam param = new NoticeQueueParam("designate_cf",voucherIds);
			
			
			pulisher.pulishAfterTx(param);
			// Both lists are emptied only after save, insert and publish, so saveData does not
			// write these vouchers and rows again.
			vouList.clear();
			paramsList.clear();
			long calAndSaveEnd = System.currentTimeMillis();
			CashFlowItemHelper.logFacts.saveTotalCost += (calAndSaveEnd - calAndSaveStart);
			// Publish cost is measured up to the end of the block, so it includes the list
			// clearing.
			CashFlowItemHelper.logFacts.publishTotalCost += (calAndSaveEnd - pulishStart);
			logger.info("[T_preset]calAndSave_cost: {} ms, pulish_cost: {} ms",calAndSaveEnd - calAndSaveStart, calAndSaveEnd - pulishStart);
		}
	}
	
	/***
	 * 预设现金流量
	 * @param voucherId
	 * @param map
	 * @param itemId
	 * @param type
	 * @param bookIds
	 * @param paramsList
	 */
	public static void calVoucherStatus(long voucherId,Map<Long,BigDecimal> map,long itemId, String type,
			Set<String> bookIds, List<Object[]> paramsList,List<DynamicObject> vouList,boolean isdealactivity) {
		// A zero assist group makes getCashAssFromAccountAss return 0, so the entry's main cash
		// flow assist group is set to 0.
		calVoucherStatus(voucherId,map,itemId,type,bookIds,paramsList,vouList,isdealactivity,0L);
	}
	
	public static void calVoucherStatus(long voucherId,Map<Long,BigDecimal> map,long itemId, String type,
			Set<String> bookIds, List<Object[]> paramsList,List<DynamicObject> vouList,boolean isdealactivity,long assgrpId){
		//因为前端可能使用分录复制，，所以每次都要判断一下
		long loadSingleStart = System.currentTimeMillis();
		CashFlowItemHelper.logFacts.loadSingleTotal++;
		CashFlowItemHelper.logFacts.loadSingleVchs.add(voucherId);
		DynamicObject vou = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher");
		long loadSingleEnd = System.currentTimeMillis();
		CashFlowItemHelper.logFacts.loadSingleTotalCost += (loadSingleEnd - loadSingleStart);
		
		long loccur = vou.getDynamicObject("localcur").getLong("id");
		LogList<CashflowKey> cashFlowLogList = new LogList<CashflowKey>();
		DynamicObjectCollection entrys = vou.getDynamicObjectCollection("entries");
		// Only id, masterid, direction and isdealactivity are loaded: addLogList reads masterid,
		// and calculateEntry reads direction and isdealactivity from the item stored on the entry.
		DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache(itemId, "gl_cashflowitem" ,"id,masterid,direction,isdealactivity");
		for(DynamicObject entry:entrys){
			CashFlowItemHelper.logFacts.entriesTotal++;
			long entryId = entry.getLong("id");
			// Only entries present in map are changed; the map value becomes the designated
			// amount.
			if(map.get(entryId)!=null){
				if("1".equals(type)){//主要
					//对于主要现金流量：同上面的处理
					if(entry.getLong("maincfitem.id") != 0){
						// Reverses the old main amount under its old assist group before anything
						// is overwritten.
						addLogList(cashFlowLogList, entry, -1, 1, entry.getLong("maincfassgrp.id"), loccur);
						if(entry.getLong("suppcfitem.id") != 0 ){
							DynamicObject account = entry.getDynamicObject("account");
							boolean isPL=GLUtil.isPLAcct(account);
							// The old supplementary item is dropped only where the new main item
							// no longer calls for one: a P&L account with a deal-activity item, or
							// a non-P&L account with a non-deal-activity item. These are the
							// opposite of the pairings that make calculateEntry set needDesign.
							if((isPL && isdealactivity) || (!isPL && !isdealactivity)) {
								addLogList(cashFlowLogList, entry, -1, 2, loccur);
								entry.set("suppcfitem", null);
								entry.set("suppcfamount", 0);
							}
						}
					}
					// The new item and amount are set before the positive log, so addLogList reads
					// the new masterid and amount.
					entry.set("maincfitem", item);
					entry.set("maincfamount", map.get(entryId));
					
					long getCashAssFromAccountAssStart = System.currentTimeMillis();
					// Derives the cash flow assist value from the account assist group the caller
					// passed, not from the entry's own; the result is 0 when none was passed.
					long mainCFAssgrp = getCashAssFromAccountAss(assgrpId, item.getLong("id"));
					long getCashAssFromAccountAssEnd = System.currentTimeMillis();
					CashFlowItemHelper.logFacts.getCashAssFromAccountAssTotal++;
					CashFlowItemHelper.logFacts.getCashAssFromAccountAssTotalCost += (getCashAssFromAccountAssEnd - getCashAssFromAccountAssStart);
					
					entry.set("maincfassgrp", mainCFAssgrp);
					if(entry.getLong("maincfitem.id") != 0){
						addLogList(cashFlowLogList, entry, 1, 1, mainCFAssgrp, loccur);
					}
				}else {
					if(entry.getLong("suppcfitem.id") != 0 ){
						addLogList(cashFlowLogList, entry, -1, 2, loccur);
					}
					// The old supplementary amount has been reversed above and the new one is
					// logged below, so the balance rows carry both the reversal and the new
					// amount.
					entry.set("suppcfitem", item);
					entry.set("suppcfamount", map.get(entryId));
					if(entry.getLong("suppcfitem.id") != 0 ){
						addLogList(cashFlowLogList, entry, 1, 2, loccur);
					}
				}
			}
		}
		calAndSave(bookIds, paramsList, vouList, vou, cashFlowLogList);
	}
	
	/**
	 * 通过科目辅助项提取出现金流量辅助项，考虑到可能有不止一个辅助项的问题，这里需要取得
	 * 存储现金流量辅助项的那个辅助项，然后将它上面的现金流量辅助项过滤出来。
	 * @param accountAssgrpId
	 * @param cashflowId
	 * @return
	 */
	private static Long getCashAssFromAccountAss(Long accountAssgrpId, Long cashflowId){
		// 0 means there is no account assist group, so nothing is extracted and no lookup is done.
		if(accountAssgrpId == 0L){
			return 0L;
		}
		// assvals holds the flex value JSON of the account assist group; the getter picks from it
		// the value that belongs to cashflowId.
		DynamicObject assist = BusinessDataServiceHelper.loadSingleFromCache(accountAssgrpId, "gl_assist","id,assvals");
		String assistValue = assist.getString("assvals");
		CashFLowItemFlexValueGetter cashFLowItemFlexValueGetter = new CashFLowItemFlexValueGetter();
		return cashFLowItemFlexValueGetter.getFromAccountFlexValueJson(new FlexValueJson(assistValue),cashflowId);
	}
	
	/**
	 * Supplementary logs always use assist group 0; only main logs carry a cash flow assist group.
	 */
	private static void addLogList(LogList<CashflowKey> cashFlowLogList,
			DynamicObject entry,
			int negate,
			int type,
			long loccur) {
		addLogList(cashFlowLogList, entry, negate, type, 0L, loccur);
	}
	
	/**
	 * Builds one log from the entry's current main item (type 1) or supplementary item (any other
	 * type), keyed by the item's masterid rather than its id.
	 */
	private static void addLogList(LogList<CashflowKey> cashFlowLogList,
			DynamicObject entry,
			int negate,
			int type,
			long assgrpId,
			long loccur){
		long itemId;
		BigDecimal amt;
		
		if(1==type){//主要
			itemId = entry.getLong("maincfitem.masterid");
			amt = entry.getBigDecimal("maincfamount");
		}else{
			itemId = entry.getLong("suppcfitem.masterid");
			amt = entry.getBigDecimal("suppcfamount");
		}
		
		CashflowKey cashFlowKey = new CashflowKey(itemId,
				loccur,
				assgrpId);
		CashflowLog cashFlowLog = new CashflowLog();
		cashFlowLog.setAmount(amt);
		// Each log counts as one designation. A negate of -1 reverses the log so it backs out what
		// the entry currently carries; any other value leaves it positive.
		cashFlowLog.setCount(1);
		if(negate==-1){//负数，表示减去
			cashFlowLog.negate();
		}
		
		cashFlowLogList.add(cashFlowKey, cashFlowLog);
	}	
	
	/***
	 * 更新余额表
	 * @param vo
	 * @param cashFlowLogList
	 * @param orgBook  组织-帐簿
	 * @param paramList 更新余额表的参数
	 */
	public static void updateBalance(DynamicObject vo, LogList<CashflowKey> cashFlowLogList, Set<String> orgBook, List<Object[]> paramList) {
		// All logs of the voucher are posted to the voucher's own period.
		long orgId = vo.getLong("org_id");
		long bookTypeId = vo.getLong("booktype_id");
		long voucherId = vo.getLong("id");
		long periodId = vo.getLong("period_id");

		Map<Long, LogList<CashflowKey>> cfLogData = new HashMap<>();
		cfLogData.put(periodId, cashFlowLogList);
		if (cashFlowLogList.size() != 0) {
			cfLogData.put(periodId, cashFlowLogList);
		}
		// Every row is written with the operation 'submit'.
		String operate = "submit";
		List<Object[]> newBalParams = getListParams(orgId, bookTypeId, voucherId, cfLogData, operate);
		paramList.addAll(newBalParams);
		// Records the pair in the 'orgId-bookTypeId' form that calBal splits on, so the caller can
		// join the set with commas and pass it to calBal.
		orgBook.add(orgId + "-" + bookTypeId);
	}
	
	/**
	 * 获取批量插入更新参数
	 * 
	 * @param orgId
	 *            组织id
	 * @param bookTypeId
	 *            账簿类型id
	 * @param voucherId
	 *            凭证id
	 * @param logListMap
	 *            凭证日志集合
	 * @param operate
	 *            操作类型
	 * @return
	 */
	private static List<Object[]> getListParams(long orgId, long bookTypeId, long voucherId,
			Map<Long, LogList<CashflowKey>> logListMap, String operate) {
		List<Object[]> result = new ArrayList<Object[]>(logListMap.size());
		for (Map.Entry<Long, LogList<CashflowKey>> entry : logListMap.entrySet()) {
			long periodId = entry.getKey();
			LogList<CashflowKey> logList = entry.getValue();
			Map<CashflowKey, kd.fi.gl.balcal.Log> balMap = logList.getData();
			for (Map.Entry<? extends Key, kd.fi.gl.balcal.Log> logEntry : balMap.entrySet()) {
				// The key values fill the columns from FCFITEMID to FASSGRPID, so a CashflowKey
				// must give exactly three values for the row to line up with insertCashLogSql.
				long[] groupKey = logEntry.getKey().getKeyValues();
				List<Object> params = new ArrayList<Object>(groupKey.length + 6);
				// An id is drawn before the zero check below, so skipped logs still use up ids.
				long id = getIdOnCashFlow();
				params.add(id);
				params.add(new Date());
				params.add(voucherId);
				params.add(orgId);
				params.add(bookTypeId);
				params.add(periodId);
				for (long keyPart : groupKey) {
					params.add(keyPart);
				}
				CashflowLog cashLog = (CashflowLog) logEntry.getValue();
				// A zero log adds no row to the result.
				if (cashLog.isZero()) {
					continue;
				}
				params.add(cashLog.getAmount());
				params.add(cashLog.getCount());
				params.add(operate);
				// FCALCULATED is written as false on every new row.
				params.add(false);
				result.add(params.toArray());
			}
		}
		return result;
	}
	
	private static long getIdOnCashFlow() {
		// Ids come from the platform's long-id generator, keyed by the log entity name.
		return DB.genLongId(CashFlowName);
	}
	
	/**
	 * 更新某个帐所有要生现金流量的帐套。
	 * 
	 * @param orgBooktypes 以逗号分隔的"组织-账簿类型"
	 */
	public static void calBal(String orgBooktypes) {
		// 通过要生成现金流量余额表的帐簿来写现金流量余额表。
		String[] orgBookType = orgBooktypes.split(",");
		// Each element must be 'orgId-bookTypeId' as built by updateBalance; a malformed part
		// makes Long.parseLong throw NumberFormatException and stops the loop, so later books are
		// not processed.
		for (String bookId : orgBookType) {
			String[] ids = bookId.split("-");
			// Runs the cash flow balance calculation over gl_cashflow_log for one org and book
			// type.
			CalculatorCFs.calculator(Long.parseLong(ids[0]), Long.parseLong(ids[1]), null, "gl_cashflow_log", false);
		}
	}
	
 	/**
 	 * Sets mainstatus and suppstatus from a summary of the entries, then copies the description
 	 * and debit and credit totals onto the voucher. mainstatus uses 0 for not applicable, 1 for
 	 * none, 2 for partial and 3 for full; suppstatus uses the same codes, plus a, b and c when the
 	 * voucher has neither cash nor P&L accounts.
 	 */
 	public static void calculateEntry(DynamicObject vchDyn) {
 		// This return also skips the summary, so the description and totals keep their old values.
 		if("1".equals(vchDyn.getString("sourcetype"))) {//该来源类型的凭证不生成现金流量
 			vchDyn.set("mainstatus", "0");
 			vchDyn.set("suppstatus", "0");
 			return;
 		}
 		VoucherEntriesSummary result = calculateCashFlowOnVch(vchDyn);
 		if(result.isExistsCashAccount()) {//1.凭证中存在有现金科目的分录
 			if(result.isExistsPlAccount()) {//1.1 存在损益科目的分录
 				if(result.isMainCfDesignated()) {//1.1.1 存在 现金5个科目中或者损益科目 有主要现金流量项目的分录
					// compareTo ignores scale, so 1000.00 and 1000 match. Example: a cash debit of
					// 1000 with inflow items of 600 gives 2, and another 400 of inflow gives 3; a
					// cash credit of 300 matched by an outflow item of 300 compares -300 with
					// -300, which also gives 3.
					if(result.getDesiginatedMainAmt().compareTo(result.getCashAccountDebitTotal()) == 0){ //1.1.1.1 主要现金流量项目已全部指定
						vchDyn.set("mainstatus", "3");
					}else{//1.1.1.2 主要现金流量项目没有全部指定
						vchDyn.set("mainstatus", "2");
					}
					if(result.isNeedDesign()){//1.1.1.3 需要指定附属现金流量项目，在1.1.1.1和1.1.1.2的情况下都有可能有附属现金流量需指定情况， 所以两处都需要的
						setSuppStatus(vchDyn, result);
					}else{//1.1.1.4 不需要指定附属现金流量项目
						vchDyn.set("suppstatus", "0");
					}
				}else{//1.1.2 整张凭证不存在主要现金流量项目
					vchDyn.set("mainstatus", "1");
					vchDyn.set("suppstatus", "0");
				} 
 			}else {//没有损益科目
				if(result.isExistsNotCachNotPlAccount()){//1.2 凭证中存在 非现金5科目且非损益科目的分录  
					if(result.isMainCfDesignated()){//1.2.1 存在 主要现金流项目的辅助核算分录
						if(result.getDesiginatedMainAmt().compareTo(result.getCashAccountDebitTotal()) == 0){ //1.1.1.1 主要现金流量项目已全部指定
							vchDyn.set("mainstatus", "3");
						}else{//1.1.1.2 主要现金流量项目没有全部指定
							vchDyn.set("mainstatus", "2");
						}
					}else{//1.2.2 不存在主要现金流量项目的辅助核算分录
						vchDyn.set("mainstatus", "1");
					}
					if(result.isNeedDesign()){//1.2.3 需要指定附属现金流量项目
						setSuppStatus(vchDyn, result);
					}else{//1.2.4 不需要指定附属现金流量项目
						vchDyn.set("suppstatus", "0");
					}
				}else{//1.3 凭证中存在 全部是现金科目凭证  例：网银
					vchDyn.set("mainstatus", "0");
					vchDyn.set("suppstatus", "0");
				}
			}
 		}else{//2.凭证中没有现金科目
			if(result.isExistsPlAccount()) {
				vchDyn.set("mainstatus", "0");//2.1 不可能包含主要现金流量项目
				if(result.isExistsNotCachNotPlAccount()){//2.1.1 存在非现金、非损益类科目分录（不考虑二级类）
					setSuppStatus(vchDyn, result);
				}else{//2.1.2 没有非现金、非损益类科目分录
					vchDyn.set("suppstatus", "0");
				}
			}else{//3、不存在现金、损益科目
				vchDyn.set("mainstatus", "0");
				if(result.isSuppCfDesignated()) {//3.1 存在附属现金流量的分录
					// c when the designated supplementary amounts sum to zero (for example 200 and
					// -200); b for any other sum.
					if(result.getDesiginatedSuppAmt().compareTo(BigDecimal.ZERO) == 0) {//3.1.1 收支抵消
						vchDyn.set("suppstatus", "c");
					}else {//3.1.2 收支不抵消
						vchDyn.set("suppstatus", "b");
					}
				}else {//3.2 不存在附属现金流量的分录
					vchDyn.set("suppstatus", "a");
				}
			}
		}
 		// Written in every branch except the early return; a voucher with no entries gets the
 		// summary's initial values.
 		vchDyn.set("vdescription", result.getVchDesc());
 		vchDyn.set("debitlocamount", result.getDebitTotal());
 		vchDyn.set("creditlocamount", result.getCreditTotal());
 	}
 	
	/**
	 * Walks every entry once; the flags and sums it returns drive the status choices in
	 * calculateEntry.
	 */
	private static VoucherEntriesSummary calculateCashFlowOnVch(final DynamicObject vchDyn) {
		VoucherEntriesSummary result = new VoucherEntriesSummary();
		DynamicObjectCollection entries = vchDyn.getDynamicObjectCollection("entries");
		if(entries.isEmpty()) {
			return result;
		}
		// The voucher description is taken from the first entry only.
		result.setVchDesc(entries.get(0).getString("edescription").trim());
		for (DynamicObject entry : entries) {
			calculateEntry(result, entry);
		}
		// When no main item asked for a supplementary designation, one is still needed for a
		// voucher with P&L and other non-cash accounts but no cash account.
		if(!result.isNeedDesign()){ //除现金科目、损益科目 外其他科目有现金流量辅助项
			result.setNeedDesign(!result.isExistsCashAccount() && result.isExistsPlAccount() && result.isExistsNotCachNotPlAccount());
		}
		return result;
	}
 	
	/**
	 * An entry without an account is skipped entirely, and is left out of the debit and credit
	 * totals as well.
	 */
	private static void calculateEntry(VoucherEntriesSummary result, DynamicObject entry) {
		DynamicObject accDyn = entry.getDynamicObject("account");
		if(null == accDyn) {
			return;
		}
		BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
		BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
		result.setDebitTotal(result.getDebitTotal().add(debitLoc));
		result.setCreditTotal(result.getCreditTotal().add(creditLoc));
		//1.收集现金科目的借方金额
		if(GLUtil.isCashAcct(accDyn)) {//现金科目
			if(!result.isExistsCashAccount()){
				result.setExistsCashAccount(true);
			}
			// Net cash debit: debits add and credits subtract, so a cash entry with only a credit
			// of 300 adds -300. Cash entries return here, so their own cash flow items are never
			// counted.
			result.setCashAccountDebitTotal(result.getCashAccountDebitTotal().add(debitLoc).subtract(creditLoc));
			return;
		}
		boolean isPlAccount = GLUtil.isPLAcct(accDyn);
		if(!result.isExistsNotCachNotPlAccount() && !isPlAccount){
			result.setExistsNotCachNotPlAccount(true);
		}
		//2.非现金科目上，判断是否指定主要现金流量
		if(!result.isExistsPlAccount() && isPlAccount) {//2.1非现金科目是否有损益科目
			result.setExistsPlAccount(true); 
		}
		DynamicObject mainItem = entry.getDynamicObject("maincfitem");
		BigDecimal mainCfAmt = entry.getBigDecimal("maincfamount");
		DynamicObject suppItem = entry.getDynamicObject("suppcfitem");
		BigDecimal suppCfAmt = entry.getBigDecimal("suppcfamount");
		if(mainItem != null) {
			if(!result.isMainCfDesignated()) {//2.2 整张凭证是否存在指定主要现金流量项目的分录，不用区分科目
				result.setMainCfDesignated(true);
			}
			boolean in = true;
			// Outflow items (direction o) subtract their amount and every other direction adds, so
			// the total is signed the same way as the net cash debit.
			if("o".equals(mainItem.getString("direction"))) {
				result.setDesiginatedMainAmt(result.getDesiginatedMainAmt().subtract(mainCfAmt));
				in = false;
			}else {
				result.setDesiginatedMainAmt(result.getDesiginatedMainAmt().add(mainCfAmt));
			}
			boolean isDealActivity = mainItem.getBoolean("isdealactivity");
			if(!result.isNeedDesign()) {//2.3针对对应情况，是否需要指定附属现金属现金收支抵消 即损益类科目指定非交易活动 或 非损益类科目指定交易科目
				// needDesign turns true once any entry pairs a P&L account with a
				// non-deal-activity item, or a non-P&L account with a deal-activity item, and then
				// stays true.
				result.setNeedDesign((isPlAccount && !isDealActivity) || (!isPlAccount && isDealActivity));
			}
			if(!result.isMainCfDesignatedOnPlAcct() && isPlAccount) {//2.4损益类科目分录是否指定现金流量项目
				result.setMainCfDesignatedOnPlAcct(true);
			}
			// Deal-activity amounts carry the same sign as the designated main total.
			if(isDealActivity) {//指定交易活动的现金流量项目
				BigDecimal amtOnActivities = result.getAmtOnActivities();
				amtOnActivities = in ? amtOnActivities.add(mainCfAmt) : amtOnActivities.subtract(mainCfAmt);
				result.setAmtOnActivities(amtOnActivities);
			}
		}
		if(isPlAccount) {
			// Net profit is credit minus debit on P&L accounts, whether or not they carry an item.
			result.setNetProfit(result.getNetProfit().add(creditLoc).subtract(debitLoc));
		}
		if(suppItem != null) {
			// Supplementary amounts are added as stored, whatever the item's direction.
			result.setDesiginatedSuppAmt(result.getDesiginatedSuppAmt().add(suppCfAmt));
			if(!result.isSuppCfDesignated()) {
				result.setSuppCfDesignated(true);
			}
		}
	}
	
	/**
	 * The expected supplementary total is the deal-activity amount, less net profit unless the
	 * voucher has cash and no P&L entry carries a main item. Example: an activity amount of 1000
	 * and a net profit of 300 give 700; 0 designated yields 1, 200 yields 2, 700 yields 3. An
	 * expected 0 with nothing designated also yields 3.
	 */
	private static void setSuppStatus(DynamicObject vchDyn, VoucherEntriesSummary result) {
		BigDecimal suppAmt;
		if(result.isExistsCashAccount() && !result.isMainCfDesignatedOnPlAcct()){ //有现金科目，但是损益科目的分录没有指定
			suppAmt = result.getAmtOnActivities();//交易活动指定的现金流量项目金额
		}else{
			suppAmt = result.getAmtOnActivities().subtract(result.getNetProfit());
 		}
		if(suppAmt.compareTo(result.getDesiginatedSuppAmt())!=0) {
			if(result.getDesiginatedSuppAmt().signum() == 0) {
				vchDyn.set("suppstatus", "1");
			}else {
				vchDyn.set("suppstatus", "2");//部分指定
			}
		}else {
			vchDyn.set("suppstatus", "3");//已指定
		}
	}
	
	/**
	 * Fills empty designations in memory from preset rules; it does not save, log balances or
	 * recompute statuses, so the statuses stay as they were until calculateEntry runs.
	 */
	public static void designCF(final DynamicObject voucher) {
		if("1".equals(voucher.getString("sourcetype"))) {
			return;
		}
		// Only status 1 counts as unset, so vouchers in status 2 or 3 keep their partial
		// designations; the supplementary branch runs only when the main status is not 1.
		String mainstatus = voucher.getString("mainstatus");
		String suppstatus = voucher.getString("suppstatus");
		//主要现金流量项目未指定，需预设
		if("1".equals(mainstatus)) {
			DynamicObjectCollection col = voucher.getDynamicObjectCollection("entries");
			long orgId = voucher.getLong(Voucher.id_("org"));
			for (DynamicObject entry : col) {
				DynamicObject account = entry.getDynamicObject("account");
				if(null == account) {
					return;
				}
				// Cash entries never take a main item.
				if(!GLUtil.isCashAcct(account)) {
					// An entry with any debit uses the debit-side rule; the credit side is chosen
					// only when the debit is zero.
					String field = entry.getBigDecimal("debitlocal").signum() != 0 ? "debitlocal" : "creditlocal";
					long assgrpId = entry.getLong("assgrp_id");
					DynamicObject[] cfItems = getPresetCFItem(orgId, assgrpId,field, account);
					DynamicObject mainItem = cfItems[0];
					DynamicObject suppItem = cfItems[1];
					setMainCF(mainItem, suppItem, entry, account);
				}
			}
		}else if("1".equals(suppstatus)) {
			DynamicObjectCollection col = voucher.getDynamicObjectCollection("entries");
			long orgId = voucher.getLong(Voucher.id_("org"));
			for (DynamicObject entry : col) {
				DynamicObject account = entry.getDynamicObject("account");
				if(null == account) {
					return;
				}
				boolean isPL=GLUtil.isPLAcct(account);
				// P&L entries are skipped, because they take no supplementary item here.
				if(!isPL) {
					String field = entry.getBigDecimal("debitlocal").signum() != 0 ? "debitlocal" : "creditlocal";
					long assgrpId = entry.getLong("assgrp_id");
					DynamicObject[] cfItems = getPresetCFItem(orgId, assgrpId,field, account);
					DynamicObject suppItem = cfItems[1];
					if(suppItem!=null) {
						entry.set("suppcfitem", suppItem);
						// The supplementary amount is credit minus debit, so a credit of 500 gives
						// 500 and a debit of 500 gives -500.
						entry.set("suppcfamount", entry.getBigDecimal("creditlocal").subtract(entry.getBigDecimal("debitlocal")));
					}
				}
			}
			
		}
	}
	
	/**
	 * Sets the main item with its amount signed by direction, then a supplementary item only in
	 * the pairings that need one; with no main item nothing changes, even when a supplementary
	 * preset exists.
	 */
	private static void setMainCF(DynamicObject cfItem,
			DynamicObject suppItem,
			DynamicObject entry,
			DynamicObject account) {
		if(cfItem!=null) {
			BigDecimal dc=BigDecimal.ONE;
			if("o".equals(cfItem.getString("direction"))) {
				dc = dc.negate();
			}
			entry.set("maincfitem", cfItem);
			// Example: a credit of 500 with an inflow item gives 500; a debit of 500 with an
			// outflow item gives (0-500)*-1 = 500.
			entry.set("maincfamount", entry.getBigDecimal("creditlocal").subtract(entry.getBigDecimal("debitlocal"))
					.multiply(dc));
			if(suppItem!=null) {
				boolean isdealactivity = cfItem.getBoolean("isdealactivity");
				boolean isPL=GLUtil.isPLAcct(account);
				// A P&L account with a non-deal-activity item stores debit minus credit, so a
				// credit of 500 stores -500; a non-P&L account with a deal-activity item stores
				// credit minus debit. Other pairings leave the supplementary fields untouched.
				if(isPL && !isdealactivity) {
					entry.set("suppcfitem", suppItem);
					entry.set("suppcfamount", entry.getBigDecimal("debitlocal").subtract(entry.getBigDecimal("creditlocal")));
				}else if(!isPL && isdealactivity) {
					entry.set("suppcfitem", suppItem);
					entry.set("suppcfamount", entry.getBigDecimal("creditlocal").subtract(entry.getBigDecimal("debitlocal")));
				}
			}
		}
	}

	/**
	 * Returns {main, supplementary}, where either slot may be null, and uses two levels of local
	 * cache.
	 */
	private static DynamicObject[] getPresetCFItem(long orgId, long assgrp,
			String field,
			DynamicObject acct) {
		CacheKey presetsExistKey = CacheKey.getCacheKey(CacheKeyPrefix.GL_CashFlowPS);
		// Once a false flag is cached, every lookup returns two nulls without checking presets
		// again.
		Boolean hasExist = LocalCacheHelper.get(presetsExistKey, Boolean.class);
		if (hasExist != null) {
			if (!hasExist) {
				return new DynamicObject[]{null, null};
			}
		} else {
			hasExist = QueryServiceHelper.exists("gl_presetcashflowitem", null);
			LocalCacheHelper.put(presetsExistKey, hasExist);
			if (!hasExist) {
				return new DynamicObject[]{null, null};
			}
		}
		// One map per org and account table; its key joins account id, account assist group and
		// side, for example '1001-0-debitlocal'.
		CacheKey cacheKey = CacheKey.getCacheKey(CacheKeyPrefix.GL_CashFlowPS, orgId, acct.getLong("accounttable_id"));
		Map<String, DynamicObject[]> items = LocalCacheHelper.get(cacheKey, Map.class);
		String key = acct.getLong("id") + "-" + assgrp + "-" + field;
		if (items != null) {
			if (items.containsKey(key)) {
				return items.get(key);
			} else {
				// A miss is fetched and put into the map, an all-null result included, so the same
				// combination is not queried again through that map.
				DynamicObject[] presetCF = getPresetCFItemFromDB(orgId, assgrp, field, acct);
				items.put(key, presetCF);
				return presetCF;
			}
		} else {
			DynamicObject[] presetCF = getPresetCFItemFromDB(orgId, assgrp, field, acct);
			items = new HashMap<String, DynamicObject[]>();
			items.put(key, presetCF);
			LocalCacheHelper.put(cacheKey, items);
			return presetCF;
		}
	}

	private static DynamicObject[] getPresetCFItemFromDB(long orgId, long assgrp,
			String field,
			DynamicObject acct) {
		// Debit-side entries ask for rule direction 1 and credit-side entries for -1.
		String dc;
		if("debitlocal".equals(field)) {
			dc="1";
		}else {
			dc="-1";
		}
		
		// Slot 0 is the main request (item type 1) and slot 1 the supplementary one (item type 3);
		// both share account, direction and assist group.
		List<PresetCashFlowItemParam> paramList=new ArrayList<PresetCashFlowItemParam>(2);//0：主要
		PresetCashFlowItemParam param = new PresetCashFlowItemParam();
		param.setAcctId(acct.getLong("id"));
		param.setAcctLongnumber(acct.getString("longnumber"));
		param.setDc(dc);
		param.setAssgrp(assgrp);
		param.setItemType("1");
		paramList.add(param);
		
		PresetCashFlowItemParam suppParam = new PresetCashFlowItemParam();//1：附属
		suppParam.setAcctId(acct.getLong("id"));
		suppParam.setAcctLongnumber(acct.getString("longnumber"));
		suppParam.setDc(dc);
		suppParam.setAssgrp(assgrp);
		suppParam.setItemType("3");
		paramList.add(suppParam);
		
		Map<PresetCashFlowItemParam,Long> map = PresetCashItemUtil.batchGetCashFlowItemIds(paramList, orgId, acct.getLong("accounttable_id"));
		
		// Results are read back with the same param objects that were sent.
		Long mainItemId = map.get(param);
		Long suppItemId = map.get(suppParam);
		
		DynamicObject mainItem = null;
		DynamicObject suppItem = null;
		// A missing or zero id leaves that slot null.
		if(mainItemId != null && mainItemId != 0L){
			mainItem = BusinessDataServiceHelper.loadSingleFromCache(mainItemId,"gl_cashflowitem");
		}
		if(suppItemId != null && suppItemId != 0L){
			suppItem = BusinessDataServiceHelper.loadSingleFromCache(suppItemId,"gl_cashflowitem");
		}
		return new DynamicObject[] {mainItem, suppItem};
	}
	
	/**
	 * Adds one voucher row into cp during a save check: total[0] and total[1] sum debits and
	 * credits, cashtotalamt holds the net cash debit, cashAmt[0] the deal-activity amounts,
	 * cashAmt[1] P&L credit minus debit, and cashAmt[2] the supplementary amounts. Rows for
	 * updating entries go into vchEntryParam.
	 */
	public static void dealForEntry(VoucherSaveValidatorParam cp,
			Row row,
			List<Object[]> vchEntryParam) {
		BigDecimal debitLoc = row.getBigDecimal("entries.debitlocal");
		BigDecimal creditLoc = row.getBigDecimal("entries.creditlocal");
		cp.getTotal()[0] = cp.getTotal()[0].add(debitLoc);
		cp.getTotal()[1] = cp.getTotal()[1].add(creditLoc);
		// Cash rows only add to the totals and to cashtotalamt.
		boolean isCash= GLUtil.isCashAcct(row);
		boolean isPLAcct =GLUtil.isPLAcct(row.getLong("entries.account.accounttype").longValue());
		if(isCash) {//现金科目
			if(!cp.isHashCash()) {//有现金科目
				cp.setHashCash(true);
			}
			cp.setCashtotalamt(cp.getCashtotalamt().add(debitLoc).subtract(creditLoc));
			return ;
		}
		
		if(!cp.isNotC_NotPL()&&!isPLAcct){
			cp.setNotC_NotPL(true);//有非现金，非损益科目
		}
		if(!cp.isHasPL()&&isPLAcct){
			cp.setHasPL(true);//有损益
		}
		// An id of 0 means no item.
		if(row.getLong("entries.maincfitem")!=0){//0为空 有主要现金流量
			DynamicObject mainItem = BusinessDataServiceHelper.loadSingleFromCache(row.getLong("entries.maincfitem"),
					"gl_cashflowitem");
			sumMainCfAmt(cp, mainItem, isPLAcct,row.getBigDecimal("entries.maincfamount"));
		}
		if(row.getLong("entries.suppcfitem")!=0){
			cp.getCashAmt()[2]=cp.getCashAmt()[2].add(row.getBigDecimal("entries.suppcfamount"));
		}
		// While the voucher's main status is 1, a preset main item is looked up for every non-cash
		// row, using the rule for the row's debit or credit side.
		if("1".equals(row.getString("mainstatus"))){//未指定
			long orgId = row.getLong("org");
			long accountId = row.getLong("entries.account");
			String field = debitLoc.signum()!=0?"debitlocal":"creditlocal";
			long assgrpId = row.getLong("entries.assgrp");
			DynamicObject account = getAcct(orgId, accountId);
			DynamicObject[] cfItems = getPresetCFItem(orgId, assgrpId,field, account);
			DynamicObject mainItem = cfItems[0];
			DynamicObject suppItem = cfItems[1];
			// Layout: main item id, main amount, supplementary item id, supplementary amount, slot
			// 4 left at 0, entry id.
			Object[] param = new Object[] {0,BigDecimal.ZERO,0,BigDecimal.ZERO,0,0};
			// A row is added only when a main item was found; otherwise param[1] stays zero and
			// sumMainCfAmt sets needDesign.
			boolean mainItemPreset = setMainCF(mainItem, suppItem, row, account,param);
			if(mainItemPreset) {
				vchEntryParam.add(param);
			}
			sumMainCfAmt(cp, mainItem, isPLAcct, (BigDecimal)param[1]);
		}else if(!isPLAcct && "1".equals(row.getString("suppstatus"))) {//判断科目是否损益科目的原因是，损益科目没有附属现金流量项目
			long orgId = row.getLong("org");
			long accountId = row.getLong("entries.account");
			String field =debitLoc.signum()!=0?"debitlocal":"creditlocal";
			long assgrpId = row.getLong("entries.assgrp");
			DynamicObject account = getAcct(orgId, accountId);
			DynamicObject[] cfItems = getPresetCFItem(orgId, assgrpId,field, account);
			DynamicObject suppItem = cfItems[1];
			if(suppItem!=null) {
				// This branch builds a five-slot row: the stored main item id and amount, the
				// preset supplementary id, credit minus debit, and the entry id.
				Object[] param = new Object[] {0,0,0,0,0};
				param[0]=row.getLong("entries.maincfitem");
				param[1]=row.getBigDecimal("entries.maincfamount");
				param[2]=suppItem.getLong("id");
				param[3]=creditLoc.subtract(debitLoc);
				param[4]=row.getLong("entryid");
				vchEntryParam.add(param);
				// The preset amount counts as designated supplementary.
				cp.getCashAmt()[2]=cp.getCashAmt()[2].add((BigDecimal)param[3]);
			}
		}
		if (isPLAcct) {
			// Net profit grows for every P&L row, whichever branch ran.
			cp.getCashAmt()[1] = cp.getCashAmt()[1].add(creditLoc).subtract(debitLoc);
		}
	}
	
	/**
	 * Does the same as the three-argument version, and also records P&L main designations in
	 * plMainCf. When the AUTO_SET_CFASSGRP parameter is on for the org (default false), it fills
	 * the main cash flow assist group from the account assist value. Every row it adds has six
	 * slots: main id, main amount, supplementary id, supplementary amount, main cash flow assist
	 * group, entry id.
	 */
	public static void dealForEntry(VoucherSaveValidatorParam cp, Row row, List<Object[]> vchEntryParam, CashFLowItemFlexValueGetter cfivg) {
		long orgId = row.getLong("org");
		long mainCfItemId = row.getLong("entries.maincfitem");
		long suppCfItemId = row.getLong("entries.suppcfitem");
		long accountId = row.getLong("entries.account");
		long assgrpId = row.getLong("entries.assgrp");
		long mainCfAssgrpId = row.getLong("entries.maincfassgrp");
		long entryId = row.getLong("entryid");
		long accountTypeId = row.getLong("entries.account.accounttype");
		String accountAssgrpValue = row.getString("entries.assgrp.value");
		BigDecimal mainCfAmount = row.getBigDecimal("entries.maincfamount");
		BigDecimal suppCfAmount = row.getBigDecimal("entries.suppcfamount");
		BigDecimal debitLoc = row.getBigDecimal("entries.debitlocal");
		BigDecimal creditLoc = row.getBigDecimal("entries.creditlocal");
		
		// A row needs an assist value when it has a main item but no main cash flow assist group.
		boolean existsMainCfItem = mainCfItemId > 0L;
		boolean existsMainCfAssgrp = mainCfAssgrpId > 0L;
		boolean needSetMainCfFlexValue = existsMainCfItem && !existsMainCfAssgrp;
		
		cp.getTotal()[0] = cp.getTotal()[0].add(debitLoc);
		cp.getTotal()[1] = cp.getTotal()[1].add(creditLoc);
		boolean isCash= GLUtil.isCashAcct(row);
		boolean isPLAcct =GLUtil.isPLAcct(accountTypeId);
		if(isCash) {//现金科目
			if(!cp.isHashCash()) {//有现金科目
				cp.setHashCash(true);
			}
			cp.setCashtotalamt(cp.getCashtotalamt().add(debitLoc).subtract(creditLoc));
			return ;
		}
		
		if(!cp.isNotC_NotPL()&&!isPLAcct){
			cp.setNotC_NotPL(true);//有非现金，非损益科目
		}
		if(!cp.isHasPL()&&isPLAcct){
			cp.setHasPL(true);//有损益
		}
		if(mainCfItemId!=0){//0为空 有主要现金流量
			DynamicObject mainItem = BusinessDataServiceHelper.loadSingleFromCache(mainCfItemId,
					"gl_cashflowitem");
			sumMainCfAmt(cp, mainItem, isPLAcct,mainCfAmount);

			// 有损益科目指定主要现金流量项目
			if (isPLAcct && !cp.isPlMainCf()) {
				cp.setPlMainCf(true);
			}
		}
		if(suppCfItemId!=0){
			cp.getCashAmt()[2]=cp.getCashAmt()[2].add(suppCfAmount);
		}
		if("1".equals(row.getString("mainstatus"))){//主要未指定
			String field = debitLoc.signum()!=0?"debitlocal":"creditlocal";
			DynamicObject account = getAcct(orgId, accountId);
			DynamicObject[] cfItems = getPresetCFItem(orgId, assgrpId,field, account);
			DynamicObject mainItem = cfItems[0];
			DynamicObject suppItem = cfItems[1];
			Object[] param = new Object[] {0,BigDecimal.ZERO,0,BigDecimal.ZERO,0,0};
			boolean mainItemPreset = setMainCF(mainItem, suppItem, row, account,param);
			if(mainItemPreset) {
				// Derives the assist value for the preset main item whose id is in param[0].
				if(SystemParamHelper.getBooleanParam(GLParam.AUTO_SET_CFASSGRP,orgId, Boolean.FALSE)) {
					param[4]=cfivg.getFromAccountFlexValueJson(new FlexValueJson(accountAssgrpValue),Long.parseLong(param[0].toString()));
				}
				vchEntryParam.add(param);
				// Cleared once a row is added, so the fallback below never adds a second row for
				// the same entry.
				needSetMainCfFlexValue = false;
			}
			sumMainCfAmt(cp, mainItem, isPLAcct, (BigDecimal)param[1]);
		}else if(!isPLAcct && "1".equals(row.getString("suppstatus"))) {//附属未指定
			String field =debitLoc.signum()!=0?"debitlocal":"creditlocal";
			DynamicObject account = getAcct(orgId, accountId);
			DynamicObject[] cfItems = getPresetCFItem(orgId, assgrpId,field, account);
			DynamicObject suppItem = cfItems[1];
			if(suppItem!=null) {
				Object[] param = new Object[] {0,0,0,0,0,0};
				param[0] = mainCfItemId;
				param[1] = mainCfAmount;
				param[2] = suppItem.getLong("id");
				param[3] = creditLoc.subtract(debitLoc);
				if (needSetMainCfFlexValue
						&& SystemParamHelper.getBooleanParam(GLParam.AUTO_SET_CFASSGRP, orgId, Boolean.FALSE)) {
					// Keeps the existing assist group unless one is missing and auto-setting is
					// on.
					param[4] = cfivg.getFromAccountFlexValueJson(new FlexValueJson(accountAssgrpValue), mainCfItemId);
				} else {
					param[4] = mainCfAssgrpId;
				}
				param[5]=entryId;
				vchEntryParam.add(param);
				needSetMainCfFlexValue = false;
				cp.getCashAmt()[2]=cp.getCashAmt()[2].add((BigDecimal)param[3]);
			}
		}
		
		// 未指定主要/附属现金流量项目, 且科目设置了主要现金流量项目与现金流量辅助项的对应关系
		if (needSetMainCfFlexValue
				&& SystemParamHelper.getBooleanParam(GLParam.AUTO_SET_CFASSGRP, orgId, Boolean.FALSE)) {
			// Fallback for rows not handled above: writes only the derived assist group and keeps
			// the stored item ids and amounts; a result of 0 adds no row.
			long cashFlowFlexValueId = cfivg.getFromAccountFlexValueJson(new FlexValueJson(accountAssgrpValue),mainCfItemId);
			if(cashFlowFlexValueId > 0L) {
				Object[] param = new Object[] {0,0,0,0,0,0};
				param[0] = mainCfItemId;
				param[1] = mainCfAmount;
				param[2] = suppCfItemId;
				param[3] = suppCfAmount;
				param[4] = cashFlowFlexValueId;
				param[5] = entryId;
				vchEntryParam.add(param);
			}
			
		}
		
		if (isPLAcct) {
			cp.getCashAmt()[1] = cp.getCashAmt()[1].add(creditLoc).subtract(debitLoc);
		}
	}
	
	/**
	 * Caches account objects per org in a map keyed by account id; a cached null is loaded again
	 * on each call.
	 */
	private static DynamicObject getAcct(long orgId,long acctId) {
		CacheKey cacheKey = CacheKey.getCacheKey(CacheKeyPrefix.GL_CashFlowPS, orgId);
		Map<Long, DynamicObject> acctMap = LocalCacheHelper.get(cacheKey, Map.class);
		if (acctMap == null) {
			acctMap = new HashMap<Long, DynamicObject>();
			DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(acctId, "bd_accountview");
			acctMap.put(acctId, account);
			LocalCacheHelper.put(cacheKey, acctMap);
			return account;
		} else {
			if (acctMap.get(acctId) == null) {
				DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(acctId, "bd_accountview");
				acctMap.put(acctId, account);
				return account;
			} else {
				return acctMap.get(acctId);
			}
		}
	}
	
	/**
	 * Writes the main status to param[0] and the supplementary status to param[1] from the totals
	 * gathered by dealForEntry; branches that set nothing keep the values passed in, for example a
	 * cash voucher with neither P&L nor other accounts.
	 */
	public static void setCFStatus(Object[] param,
			VoucherSaveValidatorParam cp) {
		if(cp.isHashCash()) {//有现金科目
			if(cp.isHasPL()){//并保存有损益
				if(cp.isHashMainCf()) { //并且有指定主要现金流量项目
					// cashtotalused is the signed main total and cashtotalamt the net cash debit,
					// matched the same way as in calculateEntry.
					if(cp.getCashtotalused().compareTo(cp.getCashtotalamt())==0) {//主要现金流量指定的项目中的现金辅助全部指定
						param[0] = "3";
					}else {
						param[0] = "2";//主要现金流量项目已部分指定
					}
					if(cp.isNeedDesign()) {//附属现金流量金额不匹配
						setDesignStatus(param, cp.getCashAmt(),cp.isHashCash(), cp.isPlMainCf());
					}
				}else{
					// With P&L but no main item, both statuses become 1.
					param[0]="1";
					param[1]="1";//主要现金流量项目未指定,附属现金流量项目未指定
				}
			}else if(cp.isNotC_NotPL()){//保存分录中没有损益，有非现金科目不含损益的分录
				if(cp.isHashMainCf()) {
					if(cp.getCashtotalused().compareTo(cp.getCashtotalamt())==0) {
						param[0] = "3";
					}else {
						param[0] = "2";//主要现金流量项目已部分指定
					}
				}else{
					param[0]="1";//未指定主要现金流量项目
				}
				if(cp.isNeedDesign()) {//附属现金流量金额不匹配
					setDesignStatus(param, cp.getCashAmt(), cp.isHashCash(), cp.isPlMainCf());
				}
			}
		}else{//没有现金科目
			if(cp.isHasPL()){
				param[0]="0";//不可能是主要现金流量
				if(cp.isNotC_NotPL()){//有非现金、非损益科目的分录
					setDesignStatus(param, cp.getCashAmt(),cp.isHashCash(),cp.isPlMainCf());
					}else{
						param[1]="0";
					}
				}else{
					// With neither cash nor P&L, the supplementary status is a and the main status
					// keeps the value passed in.
					param[1]="a";
				}
			}
	}
	
	/**
	 * Adds a main item's signed amount to cashtotalused and, for deal-activity items, to
	 * cashAmt[0]; a null item sets needDesign, so setCFStatus then works out a supplementary
	 * status.
	 */
	private static void sumMainCfAmt(VoucherSaveValidatorParam cp,
			DynamicObject mainItem, boolean isPLAcct,BigDecimal mainCFAmt) {
		if(mainItem != null ){
			if(!cp.isHashMainCf()) {//整张凭证中未存在指定项目的分录
				cp.setHashMainCf(true); 
			}
			boolean in = true;
			if("o".equals(mainItem.getString("direction"))) {//支出
				cp.setCashtotalused(cp.getCashtotalused().subtract(mainCFAmt));
				in=false;
			}else {//收入
				cp.setCashtotalused(cp.getCashtotalused().add(mainCFAmt));
			}
			boolean isDealactivity = mainItem.getBoolean("isdealactivity");
			if(!cp.isNeedDesign()) {//损益科目指定非交易活动项目，或非损益科目指定交易活动项目时需要指定附属现金流量
				if(isPLAcct) {
					if(!isDealactivity) {
						cp.setNeedDesign(true);
					}
				}else {
					if(isDealactivity) {
						cp.setNeedDesign(true);
					}
				}
			} 
			if (isDealactivity) {
				cp.getCashAmt()[0] = in ? cp.getCashAmt()[0].add(mainCFAmt) : cp.getCashAmt()[0].subtract(mainCFAmt);
			}
		}else {
			if(!cp.isNeedDesign()) {
				cp.setNeedDesign(true);//主要现金流量项目未指定表明需要指定主要现金流量指定;
			}
		}
	}
	
	/**
	 * Works like setSuppStatus, with cashAmt[0] as the deal-activity amount, cashAmt[1] as net
	 * profit and cashAmt[2] as the designated supplementary amount. Example: 800 - 300 gives 500
	 * expected; 0 designated gives 1, 250 gives 2, 500 gives 3.
	 */
	private static void setDesignStatus(Object[] param,BigDecimal[] cashAmt, boolean hasCash, boolean isPlMainCf) {
		BigDecimal suppAmt=cashAmt[0].subtract(cashAmt[1]);
		if(hasCash && !isPlMainCf){
			suppAmt = cashAmt[0];
		}
		if(suppAmt.compareTo(cashAmt[2])!=0) {
			if(cashAmt[2].signum()==0) {
				param[1]="1";//附属未指定
			}else {
				param[1]="2";//附属部分指定
			}
		}else {
			param[1]="3";//已指定
		}
	}

	/**
	 * Row version of setMainCF: fills param slots 0, 1, 2, 3 and 5 with the same amounts, leaves
	 * slot 4 to the caller, and returns whether a main item was found.
	 */
	private static boolean setMainCF(DynamicObject cfItem,
			DynamicObject suppItem,
			Row row,
			DynamicObject account,Object[] param) {
		if(cfItem!=null) {
			BigDecimal dc=BigDecimal.ONE;
			if("o".equals(cfItem.getString("direction"))) {
				dc = dc.negate();
			}
			param[0] = cfItem.getLong("id");
			param[1] = row.getBigDecimal("entries.creditlocal").subtract(row.getBigDecimal("entries.debitlocal"))
					.multiply(dc);
			if(suppItem!=null) {
				boolean isdealactivity = cfItem.getBoolean("isdealactivity");
				boolean isPL=GLUtil.isPLAcct(account);
				if(isPL && !isdealactivity) {
					param[2] = suppItem.getLong("id");
					param[3] = row.getBigDecimal("entries.debitlocal").subtract(row.getBigDecimal("entries.creditlocal"));
				}else if(!isPL && isdealactivity) {
					param[2] = suppItem.getLong("id");
					param[3] = row.getBigDecimal("entries.creditlocal").subtract(row.getBigDecimal("entries.debitlocal"));
				}
			}
			param[5] = row.getLong("entryid");
			return true;
		}
		return false;
	}
	
	/**
	 * 预设现金流量
	 * @param voucherId 凭证ID
	 * @param map 要设置预设现金流量的分录ID及金额
	 * @param type  1：主要，2：附属
	 * @param bookIds
	 * @param paramsList 支持批量插入现金流量余额表的参数
	 */
	public static void calVoucherStatusV1(long voucherId, Map<Long, BigDecimal> map, String type,
			Set<String> bookIds, List<Object[]> paramsList, List<DynamicObject> vouList, Map<Long, DynamicObject> cfItemMap,
			Map<Long, Long> entryidItemIdMap, Long itemId, Long assgrpId,
			Map<Long, DynamicObject> vchMap) {
		//因为前端可能使用分录复制，，所以每次都要判断一下
		long loadSingleStart = System.currentTimeMillis();
		CashFlowItemHelper.logFacts.loadSingleTotal++;
		CashFlowItemHelper.logFacts.loadSingleVchs.add(voucherId);
		// The voucher comes preloaded from vchMap instead of being loaded here; the load counters
		// and timing still record this lookup.
		DynamicObject vou = vchMap.get(voucherId);
		long loadSingleEnd = System.currentTimeMillis();
		CashFlowItemHelper.logFacts.loadSingleTotalCost += (loadSingleEnd - loadSingleStart);
		long loccur = vou.getDynamicObject("localcur").getLong("id");
		LogList<CashflowKey> cashFlowLogList = new LogList<CashflowKey>();
		DynamicObjectCollection entrys = vou.getDynamicObjectCollection("entries");
		for(DynamicObject entry:entrys) {
			CashFlowItemHelper.logFacts.entriesTotal++;
			long entryId = entry.getLong("id");
			if (map.get(entryId) != null) {
				// A non-null itemId applies to every entry; otherwise each entry's item comes from
				// entryidItemIdMap. A missing id, or an item absent from cfItemMap, throws
				// KDBizException before calAndSave runs.
				Long itemIdParam = itemId;
				if(itemIdParam == null) {
					itemIdParam = entryidItemIdMap.get(entryId);
					if(itemIdParam == null) {
						throw new KDBizException("itemId is null, entryId: " + entryId);
					}
				}
				DynamicObject item = cfItemMap.get(itemIdParam);
				if(item == null) {
					throw new KDBizException("item is null, itemId: " + itemIdParam);
				}
				Long assgrpIdParam = assgrpId;
				// Without an explicit assist group, the entry's own account assist group is used
				// to derive the main cash flow assist group.
				if (null == assgrpIdParam) {
					assgrpIdParam = entry.getLong("assgrp.id");
				}
				// The item's deal-activity flag decides whether the existing supplementary item is
				// dropped, using the same pairing rule as calVoucherStatus.
				boolean isdealactivity = item.getBoolean("isdealactivity");
				if("1".equals(type)){//主要
					//对于主要现金流量：删除指定分录原有现金流量余额
					if(entry.getLong("maincfitem.id") != 0){
						addLogList(cashFlowLogList, entry, -1, 1, entry.getLong("maincfassgrp.id"), loccur);
						if(entry.getLong("suppcfitem.id") != 0 ){
							DynamicObject account = entry.getDynamicObject("account");
							boolean isPL=GLUtil.isPLAcct(account);
							if((isPL && isdealactivity) || (!isPL && !isdealactivity)) {
								addLogList(cashFlowLogList, entry, -1, 2, loccur);
								entry.set("suppcfitem", null);
								entry.set("suppcfamount", 0);
							}
						}
					}
					entry.set("maincfitem", item);
					entry.set("maincfamount", map.get(entryId));
					long getCashAssFromAccountAssStart = System.currentTimeMillis();
					long mainCFAssgrp = getCashAssFromAccountAss(assgrpIdParam, item.getLong("id"));
					long getCashAssFromAccountAssEnd = System.currentTimeMillis();
					CashFlowItemHelper.logFacts.getCashAssFromAccountAssTotal++;
					CashFlowItemHelper.logFacts.getCashAssFromAccountAssTotalCost += (getCashAssFromAccountAssEnd - getCashAssFromAccountAssStart);
					
					entry.set("maincfassgrp", mainCFAssgrp);
					if(entry.getLong("maincfitem.id") != 0){
						addLogList(cashFlowLogList, entry, 1, 1, mainCFAssgrp, loccur);
					}
				}else{//附属
					if(entry.getLong("suppcfitem.id") != 0 ){
						addLogList(cashFlowLogList, entry, -1, 2, loccur);
					}
					entry.set("suppcfitem", item);
					entry.set("suppcfamount", map.get(entryId));
					if(entry.getLong("suppcfitem.id") != 0 ){
						addLogList(cashFlowLogList, entry, 1, 2, loccur);
					}
				}
			}
		}
		calAndSave(bookIds, paramsList, vouList, vou, cashFlowLogList);
	}
	
	/**
	 * Counters written directly by the helper methods through the static logFacts.
	 */
	public static class LogFacts {
		/**
		 * Distinct voucher ids handled; toString reports only the size of this set.
		 */
		private Set<Long> loadSingleVchs = new HashSet<Long>(8);
		private Long loadSingleTotal = 0L;
		private Long entriesTotal = 0L;
		private Long loadSingleTotalCost = 0L;
		private Long saveTotalCost = 0L;
		private Long publishTotalCost = 0L;
		private Long getCashAssFromAccountAssTotal = 0L;
		private Long getCashAssFromAccountAssTotalCost = 0L;
		
		/**
		 * Resets every counter and replaces the id set, so a new run reports only its own work.
		 */
		public void init() {
			this.loadSingleVchs = new HashSet<Long>(8);
			this.loadSingleTotal = 0L;
			this.entriesTotal = 0L;
			this.loadSingleTotalCost = 0L;
			this.saveTotalCost = 0L;
			this.publishTotalCost = 0L;
			this.getCashAssFromAccountAssTotal = 0L;
			this.getCashAssFromAccountAssTotalCost = 0L;
		}

		@Override
		public String toString() {
			return "LogFacts{" +
					"loadSingleVchs.size=" + loadSingleVchs.size() +
					", loadSingleTotal=" + loadSingleTotal +
					", entriesTotal=" + entriesTotal +
					", loadSingleTotalCost=" + loadSingleTotalCost +
					", saveTotalCost=" + saveTotalCost +
					", publishTotalCost=" + publishTotalCost +
					", getCashAssFromAccountAssTotal=" + getCashAssFromAccountAssTotal +
					", getCashAssFromAccountAssTotalCost=" + getCashAssFromAccountAssTotalCost +
					'}';
		}
	}
}
