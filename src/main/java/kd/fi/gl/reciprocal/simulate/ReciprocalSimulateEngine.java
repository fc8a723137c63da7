/*
 * Builds a simulated reciprocal write-off result as of each scheme's booked date, once per child
 * organization. For each org, returnWOAmount first totals log amounts whose counterpart entry was
 * booked after that date. splitLoadRecordIds then reads the current entries up to the date, sorted
 * so that each account/assgrp/currency group is contiguous, and cuts them into RcpTask batches
 * that carry the matching totals. Each batch runs as a SingleReciprocalSimulateEngine on
 * GLThreadService. run collects the futures in submission order into one fifteen-column DataSet,
 * dropping status "2" rows with a zero balance and repeats within a batch.
 */
package kd.fi.gl.reciprocal.simulate;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.RcpTask;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.GLUtil;

public class ReciprocalSimulateEngine {

	private static final String ACCOUNTTABLE = "accounttable";
	/**
	 * Columns read in splitLoadRecordIds: id keys the lookups into the write-off maps, while
	 * masterid is what goes into the task's source/target sets and its amount map.
	 */
	private static final String SELECT_FIELDS = "id, account, assgrp, currency, sourcetype, amount, status, masterid";

	/**
	 * The two entry columns are the join keys against gl_acccurrent ids; the two amounts are what
	 * returnWOAmount sums.
	 */
	private static final String SELECT_LOG_FIELDS = "buyerentry,writeoffentry,amountfor,amount";

	private static final int INIT_FILTER_CAPACITY = 8;

	private static final String MASTERID = "masterid";
	private static final String STATUS = "status";
	private static final String ID = "id";
	private static final String ASOPID = "id as opid";
	private static final String OPID = "opid";
	private static final String AMOUNT = "amount";
	private static final String AMOUNTFOR = "amountfor";
	private static final String BUYERENTRY = "buyerentry";
	private static final String WRITEOFFENTRY = "writeoffentry";
	private static final String WRITEOFFDATE="writeoffdate";
	private static final String ORG = "org";
	private static final String BOOKTYPE = "booktype";
	private static final String PERIOD = "period";
	private static final String ACCOUNT = "account";
	private static final String CURRENCY = "currency";
	private static final String VOUCHERID = "voucherid";
	private static final String ASSGRP = "assgrp";
	private static final String SOURCETYPE = "sourcetype";
	private static final String BIZNUM = "biznum";
	private static final String BOOKEDDATE = "bookeddate";
	/**
	 * Row count after which splitLoadRecordIds closes a task, checked only when a new
	 * account/assgrp/currency key begins, so a task can grow past it.
	 */
	private static final int BATCH_COUNT = 1000;

	/**
	 * Each scheme is expanded in run into one clone per child org.
	 */
	private List<ReciprocalScheme> schemes;

	public ReciprocalSimulateEngine(List<ReciprocalScheme> schemelist) {
		this.schemes = schemelist;
	}

	private static Log logger = LogFactory.getLog(ReciprocalSimulateEngine.class);

	public DataSet run() {
		Queue<Future<List<ReciprocalRecord>>> taskQueue = new ArrayDeque<Future<List<ReciprocalRecord>>>(10);
		for (ReciprocalScheme comScheme : schemes) {
			Set<Long> childOrgs = comScheme.getChildOrgs();
			// If no period matches the booked date, the scheme keeps whatever booked-date period
			// it had; when that is null, getPeriodIds applies no upper period bound.
			DynamicObject bookDatePeriod = GLUtil.getPeriodByDate(comScheme.getBookedDate(),
					comScheme.getPeriodType());
			if (bookDatePeriod != null) {
				comScheme.setBookedDatePeriod(bookDatePeriod.getLong(ID));
			}
			for (Long org : childOrgs) {
				// 每个组织使用方案的副本，并重置部分核销选项
				ReciprocalScheme scheme = comScheme.clone();
				scheme.setOrg(org);
				// These four options are forced off on every org clone, whatever the source scheme
				// set.
				scheme.setVerifiDiffBusiNo(false);
				scheme.setNoVerifiBusiNoEmpty(false);
				scheme.setEquaCanVerfi(false);
				scheme.setExculdeUnPostVoucher(false);

				Map<Long, SimulateRecord> writeOffAndWOAmountMap = new HashMap<Long, SimulateRecord>();
				Map<Long, SimulateRecord> buyerAndWOAmountMap =new HashMap<Long, SimulateRecord>();
				// Must run before splitting, because the two maps it fills are read while building
				// each task's amount map.
				returnWOAmount(scheme, writeOffAndWOAmountMap,buyerAndWOAmountMap);
				List<RcpTask> tasks = splitLoadRecordIds(scheme, writeOffAndWOAmountMap,buyerAndWOAmountMap);
				if (DebugTrace.enable()) {
					logger.info("=====reciprocalAging_ReciprocalSimulateEngine_当前方案:{}_组织:{}_tasks:{}=====",
							scheme.getNumber(), scheme.getOrg(), JSON.toJSONString(tasks));

				}

				for (RcpTask task : tasks) {
					if (DebugTrace.enable()) {
						String taskId = task.getTaskId();
						Set<Long> entryIds = task.getEntryIds("-1");
						logger.info(
								"=====reciprocalAging_taskId:{}_ReciprocalSimulateEngine_run_当前方案:{}_组织:{}_tasksEntryIds:{}=====",
								taskId, scheme.getNumber(), scheme.getOrg(),
								entryIds == null ? 0 : JSON.toJSONString(entryIds));

					}
					// The per-org scheme is reused across tasks, so each submission gets a clone
					// taken after that task's map is set; the next pass of the loop replaces the
					// map on the shared scheme.
					scheme.setSimulateMap(task.getRecordAndWOAmountMap());
					ReciprocalScheme snapshotScheme = scheme.clone();
					Future<List<ReciprocalRecord>> future = GLThreadService.submitAndGetResult(
							"AccCurrent_Simulate_WriteOff",
							new SingleReciprocalSimulateEngine(snapshotScheme, task));
					taskQueue.add(future);
				}
			}
		}
		logger.info("generate_tasks count {}", taskQueue.size());
		// Column order must match the Object[] appended below; for example, the sixth column
		// receives the assist values serialized as a JSON string.
		RowMeta meta = new RowMeta(
				new String[] { ID, "orgname", "booktype", "accountid", "assgrp", "assval", "currencyfor",
						"currencylocal", "amountbal", "amountbalfor", "bizDate", "expiredate", "voucherid",
						"description", "biznum" },
				new DataType[] { DataType.LongType, DataType.LongType, DataType.LongType, DataType.LongType,
						DataType.LongType, DataType.StringType, DataType.LongType, DataType.LongType,
						DataType.BigDecimalType, DataType.BigDecimalType, DataType.DateType, DataType.DateType,
						DataType.LongType, DataType.StringType, DataType.StringType });

		DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(meta);
		// 用于排除同一任务内的重复记录
		Set<Long> existSet = new HashSet<Long>(32);
		int count = 0;
		// Futures are drained in submission order and get() blocks until each one finishes; the
		// first failure is logged and rethrown, leaving any later futures unread.
		while (!taskQueue.isEmpty()) {
			try {
				List<ReciprocalRecord> records = taskQueue.poll().get();
				// Cleared for each task, so the same id returned by two different tasks is
				// appended twice.
				existSet.clear();
				if (records != null) {
					for (final ReciprocalRecord record : records) {
						// 跳过已核销且余额为0的记录
						// 解决同一个任务内有重复的结果
						if (("2".equals(record.getStatus()) && BigDecimal.ZERO.compareTo(record.getAmountBal()) == 0)
								|| existSet.contains(record.getId())) {
							continue;
						}
						existSet.add(record.getId());
						// Used only for the size logged after the loop.
						count++;
						dataSetBuilder.append(new Object[] { record.getId(), record.getOrg(), record.getBookType(),
								record.getAccount(), record.getAssgrp(), JSON.toJSONString(record.getAssgrpVals()),
								record.getCurrency(), record.getLocalCurrency(), record.getAmountBal(),
								record.getAmountBalFor(), record.getBizDate(), record.getExpireDate(),
								record.getVoucherId(), record.getDescription(), record.getBizNum() });
					}
				}
			} catch (Exception e) {
				logger.error("failed to do reciprocal simulate on :" + e.getMessage(), e);
				throw new KDBizException(e, BosErrorCode.systemError);
			}
		}
		logger.info("=====reciprocalAging_ReciprocalSimulateEngine_run_rstRecords_size:{}=====", count);
		return dataSetBuilder.build();
	}

	private List<RcpTask> splitLoadRecordIds(ReciprocalScheme scheme, Map<Long, SimulateRecord> writeOffAndWOAmountMap,
			Map<Long, SimulateRecord> buyerAndWOAmountMap) {
		List<RcpTask> tasks = new ArrayList<RcpTask>(16);
		Map<Long, SimulateRecord> recordAndWOAmountMap = new HashMap<Long, SimulateRecord>(8);
		// Selects only entries booked on or before the booked date, in periods up to the
		// booked-date period or period 0.
		List<QFilter> lstFilters = getFilters(scheme, true);
		// The sort puts account, assgrp and currency ahead of the date fields, which keeps each
		// key's rows adjacent; the grouping below depends on that.
		String orderFields = this.getOrderString(scheme);
		try (DataSet dsRst = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"gl_acccurrent", SELECT_FIELDS, lstFilters.toArray(new QFilter[0]),
				orderFields)) {
			String currentKey = "";
			RcpTask task = new RcpTask();
			task.setRecordAndWOAmountMap(recordAndWOAmountMap);
			int iCount = 0;
			for (Row row : dsRst) {
				Long id = row.getLong(ID);
				// org and booktype are fixed by the filters, so this key names one group. Example:
				// key A has 600 rows, then key B has 500. At B's first row iCount is 600, so B
				// joins the same task and it reaches 1100. The next key C starts a new task
				// because 1100 >= 1000.
				String key = row.get(ACCOUNT) + "-" + row.get(ASSGRP) + "-" + row.get(CURRENCY);
				String srcType = row.getString(SOURCETYPE);
				if (currentKey.equals(key)) {
					task.addEntryId(srcType, id);
				} else {
					currentKey = key;
					if (iCount >= BATCH_COUNT) {
						iCount = 0;
						tasks.add(task);
						task = new RcpTask();
						recordAndWOAmountMap = new HashMap<Long, SimulateRecord>(8);
						task.setRecordAndWOAmountMap(recordAndWOAmountMap);
					}
					task.addEntryId(srcType, id);
					// Account and assgrp are recorded once per key, on its first row, since later
					// rows of the key share them.
					task.addAccount((Long) row.get(ACCOUNT));
					task.addAssgrp((Long) row.get(ASSGRP));
				}
				// Counts every row, including status "0" ones.
				iCount++;
				// Status "0" rows stay in the task's entry ids but are not added as source or
				// target entries and get no write-off amount.
				if ("0".equals(row.getString(STATUS))) {
					continue;
				}
				Long masterId = row.getLong(MASTERID);
				// A positive amount goes to the source side with the buyer-side totals; a zero or
				// negative amount goes to the target side with the write-off-side totals. Lookups
				// use the row id, but the task map is keyed by masterid.
				if (row.getBigDecimal(AMOUNT).compareTo(BigDecimal.ZERO) > 0) {
					task.addSrcEntryId(masterId);
					SimulateRecord simulateRecord = buyerAndWOAmountMap.get(id);
					if (simulateRecord != null) {
						recordAndWOAmountMap.put(masterId, simulateRecord);
					}
				} else {
					task.addTgtEntryId(masterId);
					SimulateRecord simulateRecord = writeOffAndWOAmountMap.get(id);
					if (simulateRecord != null) {
						recordAndWOAmountMap.put(masterId, simulateRecord);
					}
				}
			}
			// Adds the last open task; a query returning no rows yields an empty task list.
			if (iCount > 0) {
				tasks.add(task);
			}
		}
		return tasks;
	}

	/**
	 * true builds the filters for loading entries up to the booked date; false builds them for
	 * entries booked later with a status other than '0'.
	 */
	private List<QFilter> getFilters(ReciprocalScheme scheme, boolean isBeforeBookedDate) {
		List<QFilter> lstFilters = new ArrayList<QFilter>(INIT_FILTER_CAPACITY);
		lstFilters.add(new QFilter(ORG, "=", scheme.getOrg()));
		lstFilters.add(new QFilter(BOOKTYPE, "=", scheme.getBookType()));
		lstFilters.add(new QFilter(ACCOUNTTABLE, "=", scheme.getAccountTableId()));
		// An empty account or currency list adds no condition, so every account or currency
		// passes.
		if (scheme.getAccountList().size() > 0) {
			lstFilters.add(new QFilter(ACCOUNT, "in", scheme.getAccountList()));
		}
		if (scheme.getCurrencyList().size() > 0) {
			lstFilters.add(new QFilter(CURRENCY, "in", scheme.getCurrencyList()));

		}
		if (isBeforeBookedDate) {
			List<Long> periodIds = new ArrayList<Long>(16);
			@SuppressWarnings("deprecation")
			AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(scheme.getOrg().longValue(),
					scheme.getBookType().longValue());
			// Period ids come from the book's own period type, capped at the booked-date period
			// id.
			periodIds.addAll(getPeriodIds(bookInfo.getPeriodTypeId(), scheme.getBookedDatePeriod()));
			// 同时包含期间为0的记录
			periodIds.add(0L);
			lstFilters.add(new QFilter(BOOKEDDATE, "<=", scheme.getBookedDate()));
			lstFilters.add(new QFilter(PERIOD, "in", periodIds));
		} else {
			lstFilters.add(new QFilter(BOOKEDDATE, ">", scheme.getBookedDate()));
			lstFilters.add(new QFilter(STATUS, "!=", '0'));
		}
		// 在有效期范围内的核销记录
		Calendar calendar = Calendar.getInstance();
		// Validity is checked against the booked date.
		calendar.setTime(scheme.getBookedDate());
		// 取结束日期的最早时间
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		Date effecitveDate = calendar.getTime();

		// The entry must be in effect on that day: effective on or before it and ineffective on or
		// after it.
		lstFilters.add(new QFilter("uneffectivedate", ">=", effecitveDate));
		lstFilters.add(new QFilter("effectivedate", "<=", effecitveDate));

		return lstFilters;
	}

	/**
	 * Returns ids of periods of the given type whose id does not exceed endPeriod, or all periods
	 * of the type when endPeriod is null, in the cached map's value order.
	 */
	private List<Long> getPeriodIds(Long periodtype, Long endPeriod) {
		List<QFilter> periodFilters = new ArrayList<QFilter>(16);
		QFilter periodTypeFilter = new QFilter("periodtype.id", "=", periodtype);
		periodFilters.add(periodTypeFilter);
		if (endPeriod != null) {
			QFilter endPeriodFilter = new QFilter(ID, "<=", endPeriod);
			periodFilters.add(endPeriodFilter);
		}
		Map<Object, DynamicObject> periodDynMap = BusinessDataServiceHelper.loadFromCache("bd_period",
				periodFilters.toArray(new QFilter[0]));

		List<Long> periodList = new ArrayList<Long>(16);
		for (DynamicObject period : periodDynMap.values()) {
			periodList.add(period.getLong(ID));

		}
		return periodList;
	}

	/**
	 * verifiOrder "0" sorts by business date before business number, and any other value does the
	 * reverse; createtime and id settle ties.
	 */
	private String getOrderString(ReciprocalScheme scheme) {
		StringBuilder orderFields = new StringBuilder();
		orderFields.append("org, booktype, account, assgrp, currency, sourcetype");
		if ("0".equals(scheme.getVerifiOrder())) {
			orderFields.append(",bizdate, biznum");
		} else {
			orderFields.append(",biznum, bizdate");
		}
		orderFields.append(",createtime,id");
		return orderFields.toString();
	}

	/**
	 * Narrower than getFilters: no account table, period, date or validity conditions, so every
	 * log row of the org, book type, accounts and currencies is read.
	 */
	private List<QFilter> getLogFilters(ReciprocalScheme scheme) {
		List<QFilter> lstFilters = new ArrayList<QFilter>(INIT_FILTER_CAPACITY);
		lstFilters.add(new QFilter(ORG, "=", scheme.getOrg()));
		lstFilters.add(new QFilter(BOOKTYPE, "=", scheme.getBookType()));
		lstFilters.add(new QFilter(BOOKTYPE, "=", scheme.getBookType()));
		if (scheme.getAccountList().size() > 0) {
			lstFilters.add(new QFilter(ACCOUNT, "in", scheme.getAccountList()));
		}
		if (scheme.getCurrencyList().size() > 0) {
			lstFilters.add(new QFilter(CURRENCY, "in", scheme.getCurrencyList()));
		}
		return lstFilters;
	}

	// 核销分录 核销时间后的搜索出，已被核销的和冲销分录相对应的正向分录 组装到map里 分录id，核销金额
	public void returnWOAmount(ReciprocalScheme scheme, Map<Long, SimulateRecord> writeOffAndWOAmountMap,
			Map<Long, SimulateRecord> buyerAndWOAmountMap) {
		DataSet logDt = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"gl_reciprocal_log", SELECT_LOG_FIELDS,
				getLogFilters(scheme).toArray(new QFilter[0]), null);
		// 核销分录，分录id关联出正向分录的amountfor，amount
		String[] logDtField = GLUtil.getDataSetCols(logDt).toArray(new String[0]);
		// Ids of entries booked after the booked date, with a status other than '0', in effect on
		// that date.
		List<QFilter> acctFilters = getFilters(scheme, false);

		DataSet acctDt = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"gl_acccurrent", ID, acctFilters.toArray(new QFilter[0]), null);
		// 正向分录id
		String[] acctDtField = GLUtil.getDataSetCols(acctDt).toArray(new String[0]);

		// 按照核销分录ID汇总正向金额
		try (DataSet writeOffEntryDt = logDt.copy().join(acctDt.copy(), JoinType.INNER).on(BUYERENTRY, ID)
				.select(logDtField, acctDtField).finish().groupBy(new String[] { WRITEOFFENTRY }).sum(AMOUNT)
				.sum(AMOUNTFOR).finish()) {
			while (writeOffEntryDt.hasNext()) {
				Row row = writeOffEntryDt.next();
				Long acctId = row.getLong(WRITEOFFENTRY);
				BigDecimal amountfor = row.getBigDecimal(AMOUNTFOR);
				BigDecimal amount = row.getBigDecimal(AMOUNT);

				SimulateRecord sr = writeOffAndWOAmountMap.get(acctId);
				// groupBy makes each write-off entry appear once, so each map entry is created and
				// added to a single time here.
				if (sr == null) {
					sr = new SimulateRecord();
					writeOffAndWOAmountMap.put(acctId, sr);
				}
				sr.addAmountFor(amountfor);
				sr.addAmount(amount);
			}
		}
		// Mirror of the join above: log rows whose write-off entry is a later-booked entry, summed
		// per buyer entry.
		try (DataSet buyerEntryDt = logDt
				.join(acctDt, JoinType.INNER)
				.on(WRITEOFFENTRY, ID)
				.select(logDtField, acctDtField)
				.finish()
				.groupBy(new String[]{BUYERENTRY})
				.sum(AMOUNT)
				.sum(AMOUNTFOR).finish()) {
			while (buyerEntryDt.hasNext()) {
				Row row = buyerEntryDt.next();
				Long acctId = row.getLong(BUYERENTRY);
				BigDecimal amountfor = row.getBigDecimal(AMOUNTFOR);
				BigDecimal amount = row.getBigDecimal(AMOUNT);
				// Each buyer entry is likewise unique after grouping, so this map gets one total
				// per entry.
				SimulateRecord sr = buyerAndWOAmountMap.get(acctId);
				if (sr == null) {
					sr = new SimulateRecord();
					buyerAndWOAmountMap.put(acctId, sr);
				}
				sr.addAmountFor(amountfor);
				sr.addAmount(amount);
			}
		}

	}
}
