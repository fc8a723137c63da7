/*
 * Checks how AdjustSchemeInfo reads an exchange revaluation scheme loaded from
 * gl_adjustexchangerate. It covers the scheme's period, business and rate dates, its currency
 * rates, its profit and loss accounts, the balances it will revalue and the voucher headers it
 * prepares. Each test starts from the periodend.sql data that seed reloads. The helpers rates and
 * balances turn the scheme's results into sorted plain strings, so a whole result can be compared
 * in one assertion.
 */
package kd.fi.gl.finalprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.gl.TestData;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.finalprocess.info.AdjustSchemeInfo;

class AdjustSchemeInfoTest {

    @BeforeEach
    void seed() throws Exception {
        TestData.reset();
        // Every test reloads the same data, so SQL edits made inside one test never reach another.
        TestData.load("examples/periodend.sql");
    }

    private static AdjustSchemeInfo scheme(long id) {
        // Builds a fresh scheme on each call, so a test that edits the tables must call this after
        // its edits.
        return new AdjustSchemeInfo(BusinessDataServiceHelper.loadSingle(id, "gl_adjustexchangerate"), OperateOption.create());
    }

    /** Currency id -> rate, as plain text. */
    private static Map<Long, String> rates(AdjustSchemeInfo info) {
        Map<Long, String> out = new TreeMap<>();
        for (Map.Entry<Long, ExchangeRate> e : info.getCurrency2rate().entrySet()) {
            // stripTrailingZeros makes 7.3000 and 7.3 print the same, whatever scale the stored
            // rate has.
            out.put(e.getKey(), e.getValue().getValue().stripTrailingZeros().toPlainString());
        }
        return out;
    }

    /** The balances to revalue as "account currency assgrp endfor endlocal", sorted. */
    private static List<String> balances(AdjustSchemeInfo info) {
        List<String> out = new ArrayList<>();
        // try-with-resources closes the DataSet once forEach has read every row.
        try (DataSet ds = info.getBalance()) {
            ds.forEach(r -> out.add(r.getString("acctnumber") + " " + r.getLong("currency") + " " + r.getLong("assgrp") + " "
                    + r.getBigDecimal("endfor").stripTrailingZeros().toPlainString() + " "
                    + r.getBigDecimal("endlocal").stripTrailingZeros().toPlainString()));
        }
        // A null comparator sorts in natural String order, so the assertions do not depend on the
        // order the query returns rows.
        out.sort(null);
        return out;
    }

    @Test
    void schemeWithEnteredRatesAndNoNegatives() {
        AdjustSchemeInfo info = scheme(1L);
        assertEquals(2025001L, info.getPeriodDyn().getLong("id"));
        // Comparing millisecond values lets the returned date match a Timestamp whatever Date
        // subclass it is.
        assertEquals(Timestamp.valueOf("2025-01-31 00:00:00").getTime(), info.getBizDate().getTime());
        // USD entered, EUR from table 7 on the period's last day
        assertEquals(Map.of(2L, "7.3", 3L, "7.8"), rates(info));
        assertEquals(6603L, info.getProfitAccountId());
        assertEquals(6604L, info.getLossAccountId());
        assertTrue(info.existsCurrencyIdInProfitAccountCurrencyIds(2L));
        // The loss account allows only currency 1, so USD (2) fails the loss check while it passes
        // the profit check.
        assertEquals(List.of(1L), info.getLossAccountCurrencyIds());
        assertFalse(info.existsCurrencyIdInLossAccountCurrencyIds(2L));
        assertEquals(List.of("f0002"), info.getLossAccountFlexs());
        // the debit account's negative USD balance is left out, the credit account's negative ones kept
        assertEquals(List.of("1002 1 0 5000 5000", "1002 2 0 100 700", "1122 3 0 50 400", "2202 2 501 -20 -140",
                "2202 2 502 -5 -35"), balances(info));

        VoucherInfo loss = info.getLossVoucherInfo();
        // The loss voucher is a separate object, so setting its period or type leaves the main
        // voucher unchanged.
        assertNotSame(info.getVoucherInfo(), loss);
        assertEquals(1L, loss.getBook());
        assertEquals(2025001L, loss.getPeriod());
    }

    @Test
    void vouchersOfOtherPeriodsOrTypesFallInOtherGroups() {
        AdjustSchemeInfo info = scheme(1L);
        // The main and loss vouchers get field values chosen so that a key built by adding them
        // would collide, and their group keys must still differ.
        info.getVoucherInfo().setVoucherType(1L);
        VoucherInfo loss = info.getLossVoucherInfo();
        loss.setPeriod(2025002L);
        loss.setVoucherType(0L);
        // book 1 + period 2025001 + type 1 and book 1 + period 2025002 + type 0 add up the same
        assertNotEquals(info.getVoucherInfo().getGruopKey(), loss.getGruopKey());
    }

    @Test
    void aCurrencyWithABlankEnteredRateKeepsTheTableRate() throws Exception {
        // Adds JPY with a table rate of 0.048, and an entered-rate row whose rate is NULL that
        // must fall back to that table rate.
        TestData.sql("INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (4, 'JPY', 'Yen')",
                "INSERT INTO t_bd_exrate (fid, fexratetableid, forgcurid, fcurid, fexrate, fquotation, feffectdate, fexpirydate)"
                        + " VALUES (5, 7, 4, 1, 0.048, '0', '2025-01-01', '2025-12-31')",
                "INSERT INTO t_gl_adjexrate_cur (fentryid, fid, floccurrencyid, frate) VALUES (4, 1, 4, NULL)");
        assertEquals(Map.of(2L, "7.3", 3L, "7.8", 4L, "0.048"), rates(scheme(1L)));
    }

    @Test
    void schemeWithNextPeriodRatesAndAccountAssistGroups() {
        AdjustSchemeInfo info = scheme(2L);
        // Scheme 2 takes its rate date as the day after the period ends, which gives USD 7.2
        // instead of the 7.3 in scheme 1.
        assertEquals(Timestamp.valueOf("2025-02-01 00:00:00").getTime(), info.getRateDate().getTime());
        assertEquals(Map.of(2L, "7.2", 3L, "7.8"), rates(info));
        // without a split the loss side is the profit side
        assertEquals(6603L, info.getLossAccountId());
        assertTrue(info.existsCurrencyIdInLossAccountCurrencyIds(3L));
        // 1122 has no group of its customers and projects, 2202 only project P1's, 1002 no assist: USD and EUR only
        assertEquals(List.of("1002 2 0 100 700", "2202 2 501 -20 -140"), balances(info));
    }

    @Test
    void anUntickedAccountIsLeftOutBesideAccountsWithAssistGroups() throws Exception {
        // Clearing the tick on account entry 3 drops the 1002 USD balance and leaves only the 2202
        // assist-group row.
        TestData.sql("UPDATE t_gl_adjexrate_acct SET floccheckbox = '0' WHERE fentryid = 3");
        assertEquals(List.of("2202 2 501 -20 -140"), balances(scheme(2L)));
    }
}
