package kd.fi.gl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.finalprocess.constant.VoucherAmortConstant;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;

/**
 * Helpers of the voucher amortization scheme (gl_voucheramortacheme).
 */
public class VoucherAmortSchemeUtils {

    /**
     * Ratios are percentages; 25 means a quarter.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private VoucherAmortSchemeUtils() {
    }

    /** The amount precision of a detail or destination row's currency. */
    public static int getOriScale(DynamicObject row) {
        DynamicObject currency = row.getDynamicObject(VoucherAmortConstant.DETAIL_CURRENCY);
        // The detail currency comes first, then the destination currency. A row with neither
        // throws.
        return (currency == null ? row.getDynamicObject(VoucherAmortConstant.DEST_CURRENCY) : currency).getInt("amtprecision");
    }

    /** The amount precision of the scheme's local currency. */
    public static int getLocScale(DynamicObject scheme) {
        return scheme.getDynamicObject(VoucherAmortConstant.CURRENCY_LOCAL).getInt("amtprecision");
    }

    /**
     * The leaf accounts at or under the destination row's account (by long number) in the account table the book
     * uses in the current period, valid then.
     */
    public static Set<Long> getLeafAccountIds(DynamicObject destRow, AmortGenVchInfo info) {
        AccountBookInfo book = info.getAccountBookInfo();
        long periodId = info.getCurPeriodId();
        long accountTableId = AccSysUtil.getCurPeriodAccountTableId(book.getOrgId(), book.getBookTypeId(), periodId);
        // The like pattern matches every long number starting with this one, so the account itself
        // and its descendants are included.
        String longNumber = destRow.getDynamicObject(VoucherAmortConstant.DEST_ACCOUNT).getString("longnumber");
        // A TreeSet, so ids come back sorted and duplicates collapse.
        return new TreeSet<>(AccountUtils.getAccountIdSet(book.getOrgId(), accountTableId, periodId, true,
                new QFilter("longnumber", "like", longNumber + "%")));
    }

    /** The assist groups set on each scheme row: row id to assist group ids. */
    public static Map<String, Set<Long>> batchLoadRowId2Assgrp(Set<String> destRowIds) {
        Map<String, Set<Long>> rowToHgs = new HashMap<>();
        QueryServiceHelper.query(VoucherAmortConstant.ASSGRP_FORMID, "rowid, assgrp",
                new QFilter("rowid", "in", destRowIds).toArray()).forEach(row ->
                rowToHgs.computeIfAbsent(row.getString("rowid"), k -> new TreeSet<>()).add(row.getLong("assgrp")));
        return rowToHgs;
    }

    /**
     * Splits this period's local amount over the destination rows, called row by row: a ratio row takes its
     * percentage, an amount row its share of the total; the last row takes what is left.
     */
    public static class DestAmountCalculator {

        private final AmortGenVchInfo info;

        /**
         * The sum already handed to the rows before the last. An instance serves one voucher's
         * rows, called in order with the last row called last.
         */
        private BigDecimal allotted = BigDecimal.ZERO;

        public DestAmountCalculator(AmortGenVchInfo info) {
            this.info = info;
        }

        public AmountInfo calculate(DynamicObject destRow) {
            BigDecimal now = info.getAmountForNow().getLocAmount();
            DynamicObjectCollection destEntry = info.getDestEntry();
            BigDecimal loc;
            // An identity test: only the very object at the end of the entry counts as the last
            // row. It takes the remainder, so the rows add up exactly to this period's amount. For
            // example, 100.00 split at 33.33% each gives 33.33, 33.33 and 33.34.
            if (destRow == destEntry.get(destEntry.size() - 1)) {
                loc = now.subtract(allotted);
            } else {
                BigDecimal share = VoucherAmortConstant.DestType.RATIO.getValue().equals(destRow.getString(VoucherAmortConstant.DEST_TYPE))
                        ? destRow.getBigDecimal(VoucherAmortConstant.DEST_RATIO).divide(HUNDRED)
                        : destRow.getBigDecimal(VoucherAmortConstant.DEST_LOC).divide(info.getAmountForTotal().getLocAmount(), 10, RoundingMode.HALF_UP);
                loc = now.multiply(share).setScale(getLocScale(info.getDataEntity()), RoundingMode.HALF_UP);
                allotted = allotted.add(loc);
            }
            // Only the currency and the local amount are filled.
            return new AmountInfo.Builder().currencyId(destRow.getLong(VoucherAmortConstant.DEST_CURRENCY + "_id")).locAmount(loc).build();
        }
    }
}
