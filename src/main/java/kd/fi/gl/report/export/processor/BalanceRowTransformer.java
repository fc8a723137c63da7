/*
 * Turns batches of voucher entry rows into subsidiary ledger output. Each entry gets a running
 * balance. Each group of rows sharing a key (flex values, org, account, direction, currency, unit)
 * gets its period-begin row and, per period, a period total row (type "3") and a year-to-date row
 * (type "4"). reset() must run first: it loads the period-begin rows with their year amounts into
 * periodBeginMap and starts the grand total (type "5"). process() runs once per batch; when a
 * batch stops inside a group, that group's running figures are parked in lastTmpGroupData and
 * later resumed by process() or flushed by getPreGroupList. On the last batch the groups with only
 * a period-begin row and the grand total are added, and every row is mapped to a Row through the
 * chain's RowMeta.
 */
package kd.fi.gl.report.export.processor;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.gl.report.export.constant.ContextKey;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;
import kd.fi.gl.report.export.convert.PeriodBeginConverter;
import kd.fi.gl.report.subsidiary.SubsidiaryColIndex;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.GLUtil;

/**
 * The four fields below carry state from one process() call to the next, so batches have to arrive
 * in order and after reset() has loaded the begin rows.
 */
public class BalanceRowTransformer extends AbstractBatchTransformer<SubsidiaryRow, Row> {

    private static final Log logger = LogFactory.getLog(BalanceRowTransformer.class);

    /**
     * Period-begin rows by group key, in insertion order, which also orders the begin-only groups
     * in processOnlyPeriodBeginData. process() drops a group's entry once it moves past that
     * group, so after the last batch only groups without any voucher remain.
     */
    private Map<String, SubsidiaryRow> periodBeginMap = new LinkedHashMap<>(64);

    /**
     * Key of the group handled most recently. Its begin row stays in periodBeginMap until a
     * different key turns up, because a group parked at a batch boundary still needs it in the
     * next batch.
     */
    private String lastSubsidiaryKey = "";

    /**
     * Parked figures of a group cut off by a batch boundary. Row key is the group key; columns are
     * "lastVoucherData", "periodData", "yearData" and "crossYear", which is a marker only. Each
     * parked row carries the period the group stopped in.
     */
    private Table<String, String, SubsidiaryRow> lastTmpGroupData = HashBasedTable.create();

    /**
     * Grand total row, created with the first period-begin row. Its endLocal accumulates the
     * signed opening balances, and its local debit and credit grow with every period total row
     * that is emitted.
     */
    private SubsidiaryRow periodTotalDataRow = null;

    public BalanceRowTransformer(int batchSize) {
        super(batchSize);
    }

    /**
     * Reads the year-to-date amounts first so they can be copied onto the matching begin rows; if
     * two year rows share a key, the later one wins. Each dataset is closed after it has been
     * drained.
     */
    private void initPeriodBeginData() {
        long tick = System.currentTimeMillis();
        IDatasetRowTypeConverter<SubsidiaryRow> converter = new PeriodBeginConverter();
        FilterInfo filterInfo = (FilterInfo) getOwnedChain().getContextProp(ContextKey.FILTER_INFO);
        String accountNameField = (String) getOwnedChain().getContextProp(ContextKey.ACCOUNT_NAME_FIELD);
        Long orgId = getOwnedChain().getExportOption().getOrgId();

        Map<String, SubsidiaryRow> yearMap = new HashMap<>(64);
        // Both sources are built from the same org, filter and account name field, so their rows
        // produce comparable group keys.
        DataSet yearDataSet = SubsidiaryReportDatasetBuilder.buildYearBalanceSource(orgId, filterInfo, accountNameField);
        while (yearDataSet.hasNext()) {
            SubsidiaryRow row = converter.convertTo(getOwnedChain().getContext(), yearDataSet.next());
            String subsidiaryKey = buildSubsidiaryKey(row);
            yearMap.put(subsidiaryKey, row);
        }
        yearDataSet.close();
        DataSet periodBeginDataSet = SubsidiaryReportDatasetBuilder.buildPeriodBeginBalanceSource(orgId, filterInfo, accountNameField);
        while (periodBeginDataSet.hasNext()) {
            SubsidiaryRow row = converter.convertTo(getOwnedChain().getContext(), periodBeginDataSet.next());
            String subsidiaryKey = buildSubsidiaryKey(row);
            // Puts the begin balance into display form (direction in endDC) before it is stored;
            // the voucher balance formula in process() expects previous balances in this form.
            showByAccountDc(row, filterInfo);
            SubsidiaryRow yearRow = yearMap.get(subsidiaryKey);
            // Without a matching year row the begin row keeps the year amounts the converter gave
            // it.
            if (null != yearRow) {
                row.setYearDebitFor(yearRow.getYearDebitFor());
                row.setYearDebitLocal(yearRow.getYearDebitLocal());
                row.setYearDebitQty(yearRow.getYearDebitQty());
                row.setYearCreditFor(yearRow.getYearCreditFor());
                row.setYearCreditLocal(yearRow.getYearCreditLocal());
                row.setYearCreditQty(yearRow.getYearCreditQty());
            }
            // A repeated key replaces the earlier begin row.
            periodBeginMap.put(subsidiaryKey, row);

            // Created once, from the first begin row, so its base currency is that row's.
            if (Objects.isNull(periodTotalDataRow)) {
                periodTotalDataRow = new SubsidiaryRow();
                periodTotalDataRow.setRowtype("5");
                periodTotalDataRow.setVoucherDesc(ResManager.loadKDString("本期总合计", "ReportRowType_4", "fi-gl-common"));
                periodTotalDataRow.setDebitLocal(BigDecimal.ZERO);
                periodTotalDataRow.setCreditLocal(BigDecimal.ZERO);
                periodTotalDataRow.setEndLocal(BigDecimal.ZERO);
                periodTotalDataRow.setBaseCurrency(row.getBaseCurrency());
            }

            // A negative endDC turns the display amount back into a signed one: endLocal 100 with
            // endDC -1 adds -100 to the total.
            BigDecimal periodBeginEndLocal = row.getEndLocal();
            if (row.getEndDC() < 0) {
                periodBeginEndLocal = periodBeginEndLocal.negate();
            }
            periodTotalDataRow.setEndLocal(periodTotalDataRow.getEndLocal().add(periodBeginEndLocal));
        }
        periodBeginDataSet.close();
        logger.info("subsidiary_multiorg init periodBeginData.orgId:{},cost:{}ms", orgId, System.currentTimeMillis() - tick);
    }

    /**
     * Each reset drops the parked group and reloads the period-begin balances and the grand total from the data sources.
     */
    @Override
    public void reset() {
        super.reset();
        // Clearing first keeps a group parked before the reset from being resumed or flushed
        // afterwards.
        lastTmpGroupData.clear();
        //初始化科目期初数据
        initPeriodBeginData();
    }

    /**
     * For each group key of the batch, walks periodMap in its iteration order. lastYearData
     * carries the previous period's year row forward, so balances and year amounts chain in that
     * order. Only the last key in keyList can be parked, and only when its final voucher equals
     * the row getLastItemOfPreBatch() returns and this is not the last batch.
     */
    @Override
    protected List<Row> process(List<SubsidiaryRow> batchEntries) {
        Map<Long, SubsidiaryPeriod> periodMap = (Map<Long, SubsidiaryPeriod>) getOwnedChain().getContext().query(ContextKey.PERIOD_MAP);
        Map<Long, Long> orgBookStartPeriodMap = (Map<Long, Long>) getOwnedChain().getContext().query(ContextKey.ORG_BOOKSTARTPERIOD_MAP);
        FilterInfo filterInfo = (FilterInfo) getOwnedChain().getContext().query(ContextKey.FILTER_INFO);
        // Runs before the group loop, so a group parked by the previous batch is flushed ahead of
        // this batch's rows while its begin row is still in periodBeginMap.
        List<SubsidiaryRow> preGroupList = getPreGroupList(batchEntries, filterInfo, periodMap);

        //以[核算维度..., orgName, accountMasterId/accountId, accountDc, currencyId, measureUnitId]为key
        //以[periodId]为column分组存储voucher rowlist
        Table<String, Long, List<SubsidiaryRow>> subsidiaryTable = HashBasedTable.create();
        // Each new key gets an empty list for every period in periodMap at or after its org's book
        // start period. A row whose period has no list (before the start or outside periodMap)
        // finds null below and is left out of the output.
        batchEntries.forEach(row -> {
            String subsidiaryKey = buildSubsidiaryKey(row);
            Long period = row.getPeriodId();
            if (!subsidiaryTable.containsRow(subsidiaryKey)) {
                for (SubsidiaryPeriod subsidiaryPeriod : periodMap.values()) {
                    if (subsidiaryPeriod.getPeriod() < orgBookStartPeriodMap.get(row.getOrgId())) {
                        continue;
                    }
                    subsidiaryTable.put(subsidiaryKey, subsidiaryPeriod.getPeriod(), new LinkedList<>());
                }
            }
            List<SubsidiaryRow> rows = subsidiaryTable.get(subsidiaryKey, period);
            if (null != rows) {
                rows.add(row);
            }
        });

        // Copied into a list so the index k can tell the last group, the only one that may be
        // parked.
        List<String> keyList = new ArrayList<>(subsidiaryTable.rowKeySet());
        int groupCount = keyList.size();
        for (int k = 0; k < groupCount; k++) {
            String subsidiaryKey = keyList.get(k);
            SubsidiaryRow lastYearData = null;
            // A missing begin row is only logged here with its key; the clone below reads it
            // anyway.
            if (periodBeginMap.get(subsidiaryKey) == null) {
                logger.info("subsidiaryKey is:{}", subsidiaryKey);
            }

            // A clone is used because it is written into the output and shapes the total rows,
            // while the map entry must stay as loaded for a later batch or a resumed group.
            SubsidiaryRow periodBeginData = (SubsidiaryRow) periodBeginMap.get(subsidiaryKey).clone();
            // A change of key means the previous group is done, so its begin row is removed;
            // otherwise processOnlyPeriodBeginData would emit it a second time. The current key
            // stays until the next change or the last batch.
            if (StringUtils.isEmpty(lastSubsidiaryKey)) {
                lastSubsidiaryKey = subsidiaryKey;
            } else if (!subsidiaryKey.equals(lastSubsidiaryKey)) {
                periodBeginMap.remove(lastSubsidiaryKey);
                lastSubsidiaryKey = subsidiaryKey;
            }
            Map<Long, List<SubsidiaryRow>> periodVoucherMap = subsidiaryTable.row(subsidiaryKey);
            for (SubsidiaryPeriod subsidiaryPeriod : periodMap.values()) {
                if (subsidiaryPeriod.getPeriod() < orgBookStartPeriodMap.get(periodBeginData.getOrgId())) {
                    continue;
                }
                //如果当前期间是上批次处理的最后一个期间，则取出暂存的本期合计数据与当前批次分录数据继续累计；早于该期间的跳过
                SubsidiaryRow tmpPeriodDataRow = null;
                // A resumed group skips the periods it finished in the earlier batch; in the
                // period it stopped in, the parked period row seeds the sums below.
                if (lastTmpGroupData.containsRow(subsidiaryKey)) {
                    SubsidiaryRow lastTmpPeriodDataRow = lastTmpGroupData.get(subsidiaryKey, "periodData");
                    if (subsidiaryPeriod.getPeriod() < lastTmpPeriodDataRow.getPeriodId()) {
                        continue;
                    } else if (Objects.equals(subsidiaryPeriod.getPeriod(), lastTmpPeriodDataRow.getPeriodId())) {
                        tmpPeriodDataRow = lastTmpPeriodDataRow;
                    }
                }

                // Never null here, since this loop uses the same book start check that created the
                // lists.
                List<SubsidiaryRow> voucherRows = periodVoucherMap.get(subsidiaryPeriod.getPeriod());
                // With "nozeroperiod" set, periods without vouchers, here or parked, produce no total rows. The
                // period-begin row is still emitted when this is its own period and the group was
                // not resumed.
                if (filterInfo.getBoolean("nozeroperiod") && voucherRows.size() == 0 && tmpPeriodDataRow == null) {
                    if (periodBeginData.getPeriodId().equals(subsidiaryPeriod.getPeriod()) && !lastTmpGroupData.containsRow(subsidiaryKey)) {
                        voucherRows.add(0, periodBeginData);
                    }
                    continue;
                }
                // The period's closing balance comes from its last voucher. If there are none, it
                // comes from the previous period's year row, or for the first period from the
                // parked last voucher when it resumes a parked group, else from the period-begin row.
                SubsidiaryRow lastVoucherData = null != lastYearData ? lastYearData
                        : getTmpDataRow(subsidiaryPeriod, subsidiaryKey, "lastVoucherData").orElse(periodBeginData);

                // Sums start at zero in each period, except in a resumed period, where they
                // continue from the parked amounts.
                BigDecimal creditforSum = null != tmpPeriodDataRow ? tmpPeriodDataRow.getCreditFor() : BigDecimal.ZERO;
                BigDecimal creditlocalSum = null != tmpPeriodDataRow ? tmpPeriodDataRow.getCreditLocal() : BigDecimal.ZERO;
                BigDecimal creditqtySum = null != tmpPeriodDataRow ? tmpPeriodDataRow.getCreditQty() : BigDecimal.ZERO;
                BigDecimal debitforSum = null != tmpPeriodDataRow ? tmpPeriodDataRow.getDebitFor() : BigDecimal.ZERO;
                BigDecimal debitlocalSum = null != tmpPeriodDataRow ? tmpPeriodDataRow.getDebitLocal() : BigDecimal.ZERO;
                BigDecimal debitqtySum = null != tmpPeriodDataRow ? tmpPeriodDataRow.getDebitQty() : BigDecimal.ZERO;

                if (!CollectionUtils.isEmpty(voucherRows)) {
                    // lastVoucherData points at the last row object itself, so it sees the balance
                    // this loop writes into it.
                    lastVoucherData = voucherRows.get(voucherRows.size() - 1);
                    for (int i = 0; i < voucherRows.size(); i++) {
                        SubsidiaryRow voucherData = voucherRows.get(i);
                        //凭证行的科目名称和编码取期初余额行中的值
                        voucherData.setAccountName(periodBeginData.getAccountName());
                        voucherData.setAccountNumber(periodBeginData.getAccountNumber());
                        //计算单据余额，公式：余额=上条余额+借-贷
                        SubsidiaryRow preVoucherData;
                        // The first voucher of a period builds on the parked last voucher when
                        // resuming, else on the previous period's year row, whose balance is that
                        // period's closing balance, else on the begin row.
                        if (i == 0) {
                            Optional<SubsidiaryRow> tmpLastVoucherDataRowOp = getTmpDataRow(subsidiaryPeriod, subsidiaryKey, "lastVoucherData");
                            SubsidiaryRow lastVoucherDataRow = tmpLastVoucherDataRowOp.isPresent() ? tmpLastVoucherDataRowOp.get() : lastYearData;
                            preVoucherData = null != lastVoucherDataRow ? lastVoucherDataRow : periodBeginData;
                        } else {
                            preVoucherData = voucherRows.get(i - 1);
                        }
                        // The previous balance is in display form, so it is multiplied by its
                        // endDC to get a signed value back. Example: previous endLocal 100 with
                        // endDC -1 and a voucher debiting 30 give 30 - 0 + (-100) = -70, which
                        // showByAccountDc then turns back into display form.
                        BigDecimal endDc = new BigDecimal(preVoucherData.getEndDC());
                        voucherData.setEndLocal(voucherData.getDebitLocal().subtract(voucherData.getCreditLocal()).add(preVoucherData.getEndLocal().multiply(endDc)));
                        voucherData.setEndFor(voucherData.getDebitFor().subtract(voucherData.getCreditFor()).add(preVoucherData.getEndFor().multiply(endDc)));
                        voucherData.setEndQty(voucherData.getDebitQty().subtract(voucherData.getCreditQty()).add(preVoucherData.getEndQty().multiply(endDc)));
                        showByAccountDc(voucherData, filterInfo);

                        // Sums use the raw debit and credit amounts, which the balance step does
                        // not change.
                        creditforSum = creditforSum.add(voucherData.getCreditFor());
                        creditlocalSum = creditlocalSum.add(voucherData.getCreditLocal());
                        creditqtySum = creditqtySum.add(voucherData.getCreditQty());
                        debitforSum = debitforSum.add(voucherData.getDebitFor());
                        debitlocalSum = debitlocalSum.add(voucherData.getDebitLocal());
                        debitqtySum = debitqtySum.add(voucherData.getDebitQty());
                    }
                }
                // A resumed group already emitted its begin row in the earlier batch, so it is not
                // inserted again.
                if (periodBeginData.getPeriodId().equals(subsidiaryPeriod.getPeriod()) && !lastTmpGroupData.containsRow(subsidiaryKey)) {
                    //如果本期为期初期间，则将期初行插入到本期数据的首行
                    voucherRows.add(0, periodBeginData);
                }
                // The total rows are clones of the begin row, so they keep its group fields (org,
                // account, currency, flex values); period, amounts and closing balance are
                // overwritten.
                SubsidiaryRow periodDataRow = (SubsidiaryRow) periodBeginData.clone();
                periodDataRow.setRowtype("3");
                periodDataRow.setPeriodYear(subsidiaryPeriod.getPeriodyear());
                periodDataRow.setPeriodId(subsidiaryPeriod.getPeriod());
                periodDataRow.setBookedDate(subsidiaryPeriod.getEnddate());
                periodDataRow.setVoucherDesc(ResManager.loadKDString("本期合计", "ReportRowType_2", "fi-gl-common"));
                periodDataRow.setCreditFor(creditforSum);
                periodDataRow.setCreditLocal(creditlocalSum);
                periodDataRow.setCreditQty(creditqtySum);
                periodDataRow.setDebitFor(debitforSum);
                periodDataRow.setDebitLocal(debitlocalSum);
                periodDataRow.setDebitQty(debitqtySum);
                // With no vouchers in the period, lastVoucherData is the carried-forward row, so
                // the period closes at the previous balance.
                periodDataRow.setEndDC(lastVoucherData.getEndDC());
                periodDataRow.setEndLocal(lastVoucherData.getEndLocal());
                periodDataRow.setEndFor(lastVoucherData.getEndFor());
                periodDataRow.setEndQty(lastVoucherData.getEndQty());
                periodDataRow.setEndPrice(BigDecimal.ZERO);

                SubsidiaryRow yearDataRow = (SubsidiaryRow) periodDataRow.clone();
                yearDataRow.setRowtype("4");
                yearDataRow.setVoucherDesc(ResManager.loadKDString("本年累计", "ReportRowType_3", "fi-gl-common"));
                // Only a change of year between two periods of this pass counts as crossing; the
                // first period of a pass never does. lastYearData is then cleared so the year
                // amounts start again from zero.
                boolean isCrossYear = false;
                if (null != lastYearData && !Objects.equals(lastYearData.getPeriodYear(), periodDataRow.getPeriodYear())) {
                    isCrossYear = true;
                    lastYearData = null;
                }
                Optional<SubsidiaryRow> tmpYearDataRowOp = getTmpDataRow(subsidiaryPeriod, subsidiaryKey, "yearData");
                // The parked year row is used when resuming in this period, else the previous
                // period's year row, which is null after a year change.
                SubsidiaryRow tmpYearDataRow = tmpYearDataRowOp.isPresent() ? tmpYearDataRowOp.get() : lastYearData;

                BigDecimal lastYearCreditfor = BigDecimal.ZERO;
                BigDecimal lastYearCreditlocal = BigDecimal.ZERO;
                BigDecimal lastYearCreditqty = BigDecimal.ZERO;
                BigDecimal lastYearDebitfor = BigDecimal.ZERO;
                BigDecimal lastYearDebitlocal = BigDecimal.ZERO;
                BigDecimal lastYearDebitqty = BigDecimal.ZERO;
                if (isCrossYear) {
                    //如果跨年，则本年需要重新累计
                    if (null != tmpYearDataRow) {
                        lastYearCreditfor = tmpYearDataRow.getCreditFor();
                        lastYearCreditlocal = tmpYearDataRow.getCreditLocal();
                        lastYearCreditqty = tmpYearDataRow.getCreditQty();
                        lastYearDebitfor = tmpYearDataRow.getDebitFor();
                        lastYearDebitlocal = tmpYearDataRow.getDebitLocal();
                        lastYearDebitqty = tmpYearDataRow.getDebitQty();
                    }
                } else {
                    // Within a year the base is the previous period's year amounts, or for the
                    // first period the begin row's year-to-date amounts loaded from the year
                    // source.
                    lastYearCreditfor = null != tmpYearDataRow ? tmpYearDataRow.getCreditFor() : periodBeginData.getYearCreditFor();
                    lastYearCreditlocal = null != tmpYearDataRow ? tmpYearDataRow.getCreditLocal() : periodBeginData.getYearCreditLocal();
                    lastYearCreditqty = null != tmpYearDataRow ? tmpYearDataRow.getCreditQty() : periodBeginData.getYearCreditQty();
                    lastYearDebitfor = null != tmpYearDataRow ? tmpYearDataRow.getDebitFor() : periodBeginData.getYearDebitFor();
                    lastYearDebitlocal = null != tmpYearDataRow ? tmpYearDataRow.getDebitLocal() : periodBeginData.getYearDebitLocal();
                    lastYearDebitqty = null != tmpYearDataRow ? tmpYearDataRow.getDebitQty() : periodBeginData.getYearDebitQty();
                }


                // 每个科目本年累计的余额和明细表最后一行的余额相同
                yearDataRow.setEndDC(lastVoucherData.getEndDC());
                yearDataRow.setEndLocal(lastVoucherData.getEndLocal());
                yearDataRow.setEndFor(lastVoucherData.getEndFor());
                yearDataRow.setEndQty(lastVoucherData.getEndQty());
                // Carried to the next period as both its opening balance and the base of its year
                // amounts.
                lastYearData = yearDataRow;

                //如果遍历的key的位置不是最后一个或者当前行不是上批次处理的最后一行或者是最后一批次
                if (k != groupCount - 1 || !Objects.equals(getLastItemOfPreBatch(), lastVoucherData) || isLastBatchFlag()) {
                    // Only emitted period rows reach the grand total, so a parked period is added
                    // once, when it is finished.
                    voucherRows.add(periodDataRow);
                    sumPeriodTotalDataRow(periodDataRow);
                    //非期初期间时，本年累计需叠加本期发生额
                    if (!Objects.equals(yearDataRow.getPeriodId(), periodBeginData.getPeriodId())) {
                        // Example: base year debit 500 and period debit 30 give a year debit of
                        // 530; in the begin period the year row stays at 500.
                        yearDataRow.setCreditFor(periodDataRow.getCreditFor().add(lastYearCreditfor));
                        yearDataRow.setCreditLocal(periodDataRow.getCreditLocal().add(lastYearCreditlocal));
                        yearDataRow.setCreditQty(periodDataRow.getCreditQty().add(lastYearCreditqty));
                        yearDataRow.setDebitFor(periodDataRow.getDebitFor().add(lastYearDebitfor));
                        yearDataRow.setDebitLocal(periodDataRow.getDebitLocal().add(lastYearDebitlocal));
                        yearDataRow.setDebitQty(periodDataRow.getDebitQty().add(lastYearDebitqty));
                    } else {
                        yearDataRow.setCreditFor(lastYearCreditfor);
                        yearDataRow.setCreditLocal(lastYearCreditlocal);
                        yearDataRow.setCreditQty(lastYearCreditqty);
                        yearDataRow.setDebitFor(lastYearDebitfor);
                        yearDataRow.setDebitLocal(lastYearDebitlocal);
                        yearDataRow.setDebitQty(lastYearDebitqty);
                    }
                    voucherRows.add(yearDataRow);
                } else {
                    //存储到临时变量，下一批次再处理
                    // only the group cut by this batch stays parked, not one resumed earlier
                    lastTmpGroupData.clear();
                    //记录最后一条有效的单据数据行
                    lastTmpGroupData.put(subsidiaryKey, "lastVoucherData", lastVoucherData);
                    // The period row keeps its sums and period id, which tell the next batch where
                    // and how to resume.
                    lastTmpGroupData.put(subsidiaryKey, "periodData", periodDataRow);
                    if (isCrossYear) {
                        //标记为跨年了，下个批次需要重新累计本年金额
                        lastTmpGroupData.put(subsidiaryKey, "crossYear", new SubsidiaryRow());
                    }

                    // The parked year row holds only the base amounts, not this period's; whoever
                    // finishes the period, process() on resume or getPreGroupList, adds the period
                    // amounts to it.
                    yearDataRow.setCreditFor(lastYearCreditfor);
                    yearDataRow.setCreditLocal(lastYearCreditlocal);
                    yearDataRow.setCreditQty(lastYearCreditqty);
                    yearDataRow.setDebitFor(lastYearDebitfor);
                    yearDataRow.setDebitLocal(lastYearDebitlocal);
                    yearDataRow.setDebitQty(lastYearDebitqty);
                    lastTmpGroupData.put(subsidiaryKey, "yearData", yearDataRow);
                    // Later periods of this group are left out of this batch; their rows come from
                    // the resumed group or from getPreGroupList.
                    break;
                }
            }
        }
        return afterProcess(periodMap, preGroupList, subsidiaryTable);
    }

    /**
     * Output order: the flushed parked group, then each group's period lists in the table's value
     * order, then on the last batch the begin-only groups and finally the grand total.
     */
    private List<Row> afterProcess(Map<Long, SubsidiaryPeriod> periodMap, List<SubsidiaryRow> preGroupList,
                                   Table<String, Long, List<SubsidiaryRow>> subsidiaryTable) {

        List<SubsidiaryRow> resultList = new LinkedList<>();
        if (!CollectionUtils.isEmpty(preGroupList)) {
            resultList.addAll(preGroupList);
        }
        subsidiaryTable.values().stream().forEach(x -> resultList.addAll(x));
        if (isLastBatchFlag()) {
            // The last group has no following key to trigger its removal in process(), so it is
            // removed here before the begin-only groups are built.
            periodBeginMap.remove(lastSubsidiaryKey);
            //处理仅有期初数据的科目
            if (!CollectionUtils.isEmpty(periodMap)) {
                resultList.addAll(processOnlyPeriodBeginData());
            }
            // periodTotalDataRow stays null while no org has had a period-begin row: nothing to total.
            if (getOwnedChain().isFinalDataSetFlag() && periodTotalDataRow != null) {
                BigDecimal debitLocal = periodTotalDataRow.getDebitLocal();
                BigDecimal creditLocal = periodTotalDataRow.getCreditLocal();
                BigDecimal endLocal = periodTotalDataRow.getEndLocal();
                // Example: opening sum -100, debit 30, credit 0 give -70, so endDC becomes -1 and
                // endLocal 70.
                endLocal = debitLocal.subtract(creditLocal).add(endLocal);
                periodTotalDataRow.setEndDC(endLocal.compareTo(BigDecimal.ZERO));
                periodTotalDataRow.setEndLocal(endLocal.abs());
                resultList.add(periodTotalDataRow);
            }
        }
        return convertTo(resultList);
    }

    /**
     * Builds rows for groups that have a begin row but never appeared in a batch: the begin row,
     * then for every period in periodMap (without the book start check) a period row and a year
     * row carrying the begin balance. With "nozeroperiod" set, only the begin row is emitted.
     */
    private List<SubsidiaryRow> processOnlyPeriodBeginData() {
        List<SubsidiaryRow> resultList = new LinkedList<>();
        Map<Long, SubsidiaryPeriod> periodMap = (Map<Long, SubsidiaryPeriod>) getOwnedChain().getContext().query(ContextKey.PERIOD_MAP);
        FilterInfo filterInfo = (FilterInfo) getOwnedChain().getContext().query(ContextKey.FILTER_INFO);
        Table<String, Long, List<SubsidiaryRow>> subsidiaryTable = HashBasedTable.create();
        // The begin row goes under its own period, so that period's list starts with it and the
        // total rows follow.
        periodBeginMap.forEach((k, v) -> {
            List<SubsidiaryRow> rows = new LinkedList<>();
            rows.add(v);
            subsidiaryTable.put(k, v.getPeriodId(), rows);
        });
        List<String> keyList = new ArrayList<>(subsidiaryTable.rowKeySet());
        int groupCount = keyList.size();
        for (int k = 0; k < groupCount; k++) {
            String subsidiaryKey = keyList.get(k);
            SubsidiaryRow periodBeginData = periodBeginMap.get(subsidiaryKey);
            Map<Long, List<SubsidiaryRow>> periodVoucherMap = subsidiaryTable.row(subsidiaryKey);
            for (SubsidiaryPeriod subsidiaryPeriod : periodMap.values()) {
                List<SubsidiaryRow> voucherRows = periodVoucherMap.get(subsidiaryPeriod.getPeriod());
                if (filterInfo.getBoolean("nozeroperiod")) {
                    continue;
                }
                if (CollectionUtils.isEmpty(voucherRows)) {
                    voucherRows = new ArrayList<>(2);
                    subsidiaryTable.put(subsidiaryKey, subsidiaryPeriod.getPeriod(), voucherRows);
                }
                // A plain clone: its debit and credit are whatever the begin row carries, and its
                // closing balance is the opening balance.
                SubsidiaryRow periodDataRow = (SubsidiaryRow) periodBeginData.clone();
                periodDataRow.setRowtype("3");
                periodDataRow.setPeriodYear(subsidiaryPeriod.getPeriodyear());
                periodDataRow.setPeriodId(subsidiaryPeriod.getPeriod());
                periodDataRow.setBookedDate(subsidiaryPeriod.getEnddate());
                periodDataRow.setVoucherDesc(ResManager.loadKDString("本期合计", "ReportRowType_2", "fi-gl-common"));
                periodDataRow.setEndPrice(BigDecimal.ZERO);
                voucherRows.add(periodDataRow);

                //本年合计
                SubsidiaryRow yearDataRow = (SubsidiaryRow) periodDataRow.clone();
                yearDataRow.setRowtype("4");
                yearDataRow.setVoucherDesc(ResManager.loadKDString("本年累计", "ReportRowType_3", "fi-gl-common"));
                // In the begin row's year, the year amounts are its year-to-date values; in any
                // other year they are zero.
                if (Objects.equals(periodBeginData.getPeriodYear(), yearDataRow.getPeriodYear())) {
                    yearDataRow.setCreditFor(periodBeginData.getYearCreditFor());
                    yearDataRow.setCreditLocal(periodBeginData.getYearCreditLocal());
                    yearDataRow.setCreditQty(periodBeginData.getYearCreditQty());
                    yearDataRow.setDebitFor(periodBeginData.getYearDebitFor());
                    yearDataRow.setDebitLocal(periodBeginData.getYearDebitLocal());
                    yearDataRow.setDebitQty(periodBeginData.getYearDebitQty());
                } else {
                    yearDataRow.setCreditFor(BigDecimal.ZERO);
                    yearDataRow.setCreditLocal(BigDecimal.ZERO);
                    yearDataRow.setCreditQty(BigDecimal.ZERO);
                    yearDataRow.setDebitFor(BigDecimal.ZERO);
                    yearDataRow.setDebitLocal(BigDecimal.ZERO);
                    yearDataRow.setDebitQty(BigDecimal.ZERO);
                }
                voucherRows.add(yearDataRow);
            }
        }
        subsidiaryTable.values().stream().forEach(x -> resultList.addAll(x));
        //清理期初集合，防止后续批次重复处理
        periodBeginMap.clear();
        return resultList;

    }

    /**
     * 处理上个批次遗留下来的数据
     */
    private List<SubsidiaryRow> getPreGroupList(List<SubsidiaryRow> batchEntries, FilterInfo filterInfo, Map<Long, SubsidiaryPeriod> periodMap) {
        List<SubsidiaryRow> preGroupList = new LinkedList<>();
        // An empty batch (an org without vouchers) has no parked group to flush.
        if (batchEntries.isEmpty()) {
            return preGroupList;
        }
        // Only the first row's key is compared: if it matches the parked key, process() resumes
        // the group instead, so nothing is flushed here.
        String firstKey = buildSubsidiaryKey(batchEntries.get(0));
        if (!lastTmpGroupData.isEmpty() && !lastTmpGroupData.containsRow(firstKey)) {
            // At most one group is parked, because parking clears the table before storing.
            String subsidiaryKey = lastTmpGroupData.rowKeySet().iterator().next();
            SubsidiaryRow periodDataRow = lastTmpGroupData.get(subsidiaryKey, "periodData");
            // With "nozeroperiod" set and no local debit or credit in the parked period, no rows
            // are emitted for it here.
            if (filterInfo.getBoolean("nozeroperiod")
                    && periodDataRow.getCreditLocal().compareTo(BigDecimal.ZERO) == 0
                    && periodDataRow.getDebitLocal().compareTo(BigDecimal.ZERO) == 0) {
                return preGroupList;
            }
            SubsidiaryRow yearDataRow = lastTmpGroupData.get(subsidiaryKey, "yearData");
            // Cloned before yearDataRow is changed below. In the cross-year case its amounts
            // become the period's alone, because the year restarted in this period.
            SubsidiaryRow crossYearDataRow = (SubsidiaryRow) yearDataRow.clone();
            for (SubsidiaryPeriod subsidiaryPeriod : periodMap.values()) {
                // The parked period is finished here: its period row and year row are emitted, and
                // its amounts are added to the grand total.
                if (Objects.equals(subsidiaryPeriod.getPeriod(), periodDataRow.getPeriodId())) {
                    preGroupList.add(periodDataRow);
                    sumPeriodTotalDataRow(periodDataRow);
                    //如果是跨年插入新增年合计行
                    if (lastTmpGroupData.containsColumn("crossYear")) {
                        crossYearDataRow.setCreditFor(periodDataRow.getCreditFor());
                        crossYearDataRow.setCreditLocal(periodDataRow.getCreditLocal());
                        crossYearDataRow.setCreditQty(periodDataRow.getCreditQty());
                        crossYearDataRow.setDebitFor(periodDataRow.getDebitFor());
                        crossYearDataRow.setDebitLocal(periodDataRow.getDebitLocal());
                        crossYearDataRow.setDebitQty(periodDataRow.getDebitQty());
                        preGroupList.add(crossYearDataRow);
                    } else {
                        // in the period-begin period the parked year row already holds the period's amounts
                        if (!Objects.equals(periodDataRow.getPeriodId(), periodBeginMap.get(subsidiaryKey).getPeriodId())) {
                            // Example: parked base debit 500 and period debit 30 give 530.
                            yearDataRow.setCreditFor(periodDataRow.getCreditFor().add(yearDataRow.getCreditFor()));
                            yearDataRow.setCreditLocal(periodDataRow.getCreditLocal().add(yearDataRow.getCreditLocal()));
                            yearDataRow.setCreditQty(periodDataRow.getCreditQty().add(yearDataRow.getCreditQty()));
                            yearDataRow.setDebitFor(periodDataRow.getDebitFor().add(yearDataRow.getDebitFor()));
                            yearDataRow.setDebitLocal(periodDataRow.getDebitLocal().add(yearDataRow.getDebitLocal()));
                            yearDataRow.setDebitQty(periodDataRow.getDebitQty().add(yearDataRow.getDebitQty()));
                        }
                        preGroupList.add(yearDataRow);
                    }
                }
                //补充其余期间数据行
                // (none with "nozeroperiod" set: the group has no vouchers in them)
                if (subsidiaryPeriod.getPeriod() > periodDataRow.getPeriodId() && !filterInfo.getBoolean("nozeroperiod")) {
                    // Each later period gets zero amounts but keeps the parked period's closing
                    // balance and row type, since the group has no later vouchers in this data.
                    SubsidiaryRow nextPeriodDataRow = (SubsidiaryRow) periodDataRow.clone();
                    nextPeriodDataRow.setPeriodYear(subsidiaryPeriod.getPeriodyear());
                    nextPeriodDataRow.setPeriodId(subsidiaryPeriod.getPeriod());
                    nextPeriodDataRow.setBookedDate(subsidiaryPeriod.getEnddate());
                    nextPeriodDataRow.setCreditFor(BigDecimal.ZERO);
                    nextPeriodDataRow.setCreditLocal(BigDecimal.ZERO);
                    nextPeriodDataRow.setCreditQty(BigDecimal.ZERO);
                    nextPeriodDataRow.setDebitFor(BigDecimal.ZERO);
                    nextPeriodDataRow.setDebitLocal(BigDecimal.ZERO);
                    nextPeriodDataRow.setDebitQty(BigDecimal.ZERO);
                    SubsidiaryRow nextPeriodYearRow = null;
                    if (!Objects.equals(subsidiaryPeriod.getPeriodyear(), periodDataRow.getPeriodYear())) {
                        // a period of a later year restarts the year totals: the period row's zero amounts
                        nextPeriodYearRow = (SubsidiaryRow) nextPeriodDataRow.clone();
                        nextPeriodYearRow.setRowtype("4");
                        nextPeriodYearRow.setVoucherDesc(yearDataRow.getVoucherDesc());
                    } else if (lastTmpGroupData.containsColumn("crossYear")) {
                        nextPeriodYearRow = (SubsidiaryRow) crossYearDataRow.clone();
                    } else {
                        nextPeriodYearRow = (SubsidiaryRow) yearDataRow.clone();
                    }
                    nextPeriodYearRow.setPeriodYear(subsidiaryPeriod.getPeriodyear());
                    nextPeriodYearRow.setPeriodId(subsidiaryPeriod.getPeriod());
                    nextPeriodYearRow.setBookedDate(subsidiaryPeriod.getEnddate());

                    preGroupList.add(nextPeriodDataRow);
                    preGroupList.add(nextPeriodYearRow);
                }
            }
            //确保每个批次不重复处理
            lastTmpGroupData.clear();
            return preGroupList;
        }
        return preGroupList;
    }

    /**
     * Returns the parked row of the given column only when this group is parked and that row's
     * period is the current one; otherwise empty.
     */
    private Optional<SubsidiaryRow> getTmpDataRow(SubsidiaryPeriod subsidiaryPeriod, String subsidiaryKey, String tmpKey) {
        if (lastTmpGroupData.containsRow(subsidiaryKey)) {
            SubsidiaryRow tmpDataRow = lastTmpGroupData.get(subsidiaryKey, tmpKey);
            if (Objects.equals(subsidiaryPeriod.getPeriod(), tmpDataRow.getPeriodId())) {
                return Optional.of(tmpDataRow);
            }
        }
        return Optional.empty();
    }

    /**
     * Only local amounts are summed; afterProcess combines them with the opening sum held in
     * endLocal.
     */
    private void sumPeriodTotalDataRow(SubsidiaryRow periodData) {
        periodTotalDataRow.setDebitLocal(periodTotalDataRow.getDebitLocal().add(periodData.getDebitLocal()));
        periodTotalDataRow.setCreditLocal(periodTotalDataRow.getCreditLocal().add(periodData.getCreditLocal()));
    }

    /**
     * Maps each row into an Object[] laid out by SubsidiaryColIndex and turns the arrays into Row
     * objects through Algo datasets built on the chain's RowMeta. Detail rows keep list order;
     * grand total rows go last, and only the first of them is taken.
     */
    private List<Row> convertTo(List<SubsidiaryRow> resultList) {
        List<Row> rowList = new LinkedList<>();
        RowMeta rowMeta = (RowMeta) getOwnedChain().getContextProp(ContextKey.ROW_META);
        List<String> flexFieldNames = (List<String>) getOwnedChain().getContextProp(ContextKey.FLEX_FIELD_NAMES);
        SubsidiaryColIndex subsidiaryColIndex = SubsidiaryColIndex.of(rowMeta, flexFieldNames);
        List<Object[]> detailDataList = new ArrayList<>(8);
        List<Object[]> totalDataList = new ArrayList<>(8);
        resultList.forEach(x -> {
            // Columns not set below stay null, and the row type itself is not written.
            Object[] data = new Object[rowMeta.getFieldCount()];
            data[subsidiaryColIndex.getAccountid()] = x.getAccountId();
            data[subsidiaryColIndex.getAccountname()] = x.getAccountName();
            data[subsidiaryColIndex.getAccountnumber()] = x.getAccountNumber();
            data[subsidiaryColIndex.getAccountdc()] = x.getAccountDc();
            data[subsidiaryColIndex.getOrgname()] = x.getOrgName();
            data[subsidiaryColIndex.getOrgid()] = x.getOrgId();
            data[subsidiaryColIndex.getBizdate()] = x.getBizDate();
            data[subsidiaryColIndex.getDatefield()] = x.getBookedDate();
            data[subsidiaryColIndex.getVoucherdesc()] = x.getVoucherDesc();
            data[subsidiaryColIndex.getVoucherid()] = x.getVoucherId();
            data[subsidiaryColIndex.getFentryid()] = x.getVoucherEntryId();
            data[subsidiaryColIndex.getVouchernumber()] = x.getVoucherNum();
            data[subsidiaryColIndex.getPeriod()] = x.getPeriodId();
            data[subsidiaryColIndex.getLocalrate()] = x.getLocalRateId();
            data[subsidiaryColIndex.getMeasureunit()] = x.getMeasureUnitId();
            data[subsidiaryColIndex.getCurrencycolumn()] = x.getCurrencyId();
            data[subsidiaryColIndex.getBasecurrency()] = x.getBaseCurrency();
            data[subsidiaryColIndex.getDc()] = x.getEndDC();
            data[subsidiaryColIndex.getEndfor()] = x.getEndFor();
            data[subsidiaryColIndex.getEndlocal()] = x.getEndLocal();
            data[subsidiaryColIndex.getEndqty()] = x.getEndQty();
            data[subsidiaryColIndex.getEndprice()] = x.getEndPrice();
            data[subsidiaryColIndex.getCreditfor()] = x.getCreditFor();
            data[subsidiaryColIndex.getCreditlocal()] = x.getCreditLocal();
            data[subsidiaryColIndex.getCreditqty()] = x.getCreditQty();
            data[subsidiaryColIndex.getCreditprice()] = x.getCreditPrice();
            data[subsidiaryColIndex.getDebitfor()] = x.getDebitFor();
            data[subsidiaryColIndex.getDebitlocal()] = x.getDebitLocal();
            data[subsidiaryColIndex.getDebitqty()] = x.getDebitQty();
            data[subsidiaryColIndex.getDebitprice()] = x.getDebitPrice();

            // Grand total rows get no flex values.
            if (Objects.equals(x.getRowtype(), "5")) {
                totalDataList.add(data);
            } else {
                List<Integer> flexIndexes = subsidiaryColIndex.getFlexIndexes();
                for (int i = 0; i < flexIndexes.size(); i++) {
                    // The i-th flex tuple value goes to the i-th flex index, so both lists must
                    // line up by position.
                    data[flexIndexes.get(i)] = x.getFlexTuple()[i].item2;
                }
                detailDataList.add(data);
            }
        });
        DataSet detailDataSet = Algo.create("BalanceRowTransformer.rebuildDetailDataSet").createDataSet(detailDataList.iterator(), rowMeta);
        while (detailDataSet.hasNext()) {
            rowList.add(detailDataSet.next());
        }
        detailDataSet.close();
        if (!CollectionUtils.isEmpty(totalDataList)) {
            //总合计行只取一行，直接创建一个短DataSet即可
            DataSet totalDataSet = Algo.create("BalanceRowTransformer.rebuildTotalDataSet").createDataSet(totalDataList.iterator(), rowMeta);
            rowList.add(totalDataSet.next());
            totalDataSet.close();
        }
        return rowList;
    }

    /**
     * 设置余额方向
     * 1> 余额为0时方向置0。
     * 2> 未启用按科目方向显示且余额<0时，方向取反，金额取绝对值，数量取负。
     *
     * @param row        科目数据行
     * @param filterInfo 过滤条件
     */
    private void showByAccountDc(SubsidiaryRow row, FilterInfo filterInfo) {
        // Example: accountDc 1 and endLocal -50 with display by account off give endDC -1 and
        // endLocal 50; with it on, endDC stays 1 and endLocal stays -50.
        Map<Long, Boolean> orgAccountdcMap = (Map<Long, Boolean>) getOwnedChain().getContext().query(ContextKey.ORG_ACCOUNTDC_MAP);
        Boolean isShowByAccountDC = orgAccountdcMap.get(row.getOrgId());
        BigDecimal endlocal = row.getEndLocal();
        // A null or zero local balance keeps its amounts and gets direction 0; the foreign balance
        // is not looked at for this test.
        if (endlocal != null && !GLUtil.isZero(endlocal)) {
            int accountDc = row.getAccountDc();
            BigDecimal dcVal = new BigDecimal(accountDc);
            BigDecimal endForVal = row.getEndFor().multiply(dcVal);
            BigDecimal endLocalVal = row.getEndLocal().multiply(dcVal);
            BigDecimal endQtyVal = row.getEndQty().multiply(dcVal);
            if (!isShowByAccountDC && (endForVal.compareTo(BigDecimal.ZERO) < 0 || endLocalVal.compareTo(BigDecimal.ZERO) < 0)) {
                dcVal = dcVal.multiply(new BigDecimal("-1"));
                endForVal = endForVal.abs();
                endLocalVal = endLocalVal.abs();
                endQtyVal = endQtyVal.negate();
            }
            row.setEndDC(dcVal.intValue());
            row.setEndQty(endQtyVal);
            row.setEndLocal(endLocalVal);
            row.setEndFor(endForVal);
            // Example: endFor 100 and endQty -4 give 100 / -4 = -25, reported as 25 at scale 10.
            if (filterInfo.getBoolean("showqty") && row.getEndQty().compareTo(BigDecimal.ZERO) != 0) {
                // 单价 = abs(期末原币余额 / 期末数量)
                row.setEndPrice(row.getEndFor().divide(row.getEndQty(), 10, RoundingMode.HALF_UP).abs());
            }
        } else {
            row.setEndDC(0);
        }
    }

    /**
     * Only the begin rows are dropped here; reset() reloads them for the next run.
     */
    @Override
    public void fireFinished() throws Exception {
        super.fireFinished();
        periodBeginMap.clear();
    }


    /**
     * Example: flex value 11, org "A", no master id, account 7, direction 1, currency 3 and unit 9
     * give "11_A_7_1_3_9".
     */
    private String buildSubsidiaryKey(SubsidiaryRow row) {
        String orgname = row.getOrgName();
        Long accountid = row.getAccountId();
        Long accountmasterid = row.getAccountMasterId();
        Integer accountdc = row.getAccountDc();
        Long currencycolumn = row.getCurrencyId();
        Long measureunit = row.getMeasureUnitId();
        int flexFieldCount = row.getFlexTuple().length;
        Object[] orderKeyArr = new Object[flexFieldCount + 5];
        for (int i = 0; i < flexFieldCount; i++) {
            // A null flex value becomes 0, so null and 0 yield the same key.
            orderKeyArr[i] = Objects.isNull(row.getFlexTuple()[i].item2) ? 0 : row.getFlexTuple()[i].item2;
        }
        orderKeyArr[flexFieldCount] = orgname;
        // The master id wins when present, so account ids sharing a master id fall into one group.
        orderKeyArr[flexFieldCount + 1] = Objects.isNull(accountmasterid) ? accountid : accountmasterid;
        orderKeyArr[flexFieldCount + 2] = accountdc;
        orderKeyArr[flexFieldCount + 3] = currencycolumn;
        orderKeyArr[flexFieldCount + 4] = measureunit;
        return Joiner.on("_").join(orderKeyArr);
    }
}
