/*
 * Drives AmortGenVchInfo for amortization scheme 1 one period at a time. It checks the amount
 * taken for the current period, the per-account target and destination detail tables, and the
 * voucher entries that the two entry generators build from them. seed creates the book, three
 * periods, the accounts, the scheme and its target, detail and destination rows. amortize moves
 * the book's current period and rebuilds the info. record writes back a run's history and
 * amortized total, so the next period's info sees the earlier runs.
 */
package kd.fi.gl.finalprocessing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Table;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.TestData;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.finalprocessing.amort.dest.DestEntryGenerator;
import kd.fi.gl.finalprocessing.amort.plantype.DefaultTargetEntryGenerator;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;

/**
 * Voucher amortization. Scheme 1 (average style) spreads 1,000.00 (USD 200.00 at 5) over 2025001-2025003;
 * its target row splits into account 11 (600.00) and account 12 with assist group 501 (400.00). Destination 60% to
 * the two leaves under 6601 and the rest (an amount row) to 6602 with assist groups 501 and 502; the voucher built
 * from it has one entry per account and assist-group cell on each side.
 */
class AmortTest {

    @BeforeEach
    void seed() throws Exception {
        TestData.reset();
        // The two detail rows hold 120/600 and 80/400 (original/local), which add up to the plan
        // amount of 200 at rate 5 and the total of 1,000. Destination D2 gets assist groups 501
        // and 502 through its row id.
        TestData.sql("INSERT INTO t_bd_currency (fid, fnumber, famtprecision) VALUES (1, 'CNY', 2), (2, 'USD', 2)",
                "INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, fbasecurrencyid, fperiodtypeid, fcurperiodid, faccounttableid)"
                        + " VALUES (1, 100, 10, 1, 5, 2025001, 7)",
                "INSERT INTO t_bd_period (fid, fperiodyear, fperiodnumber, fperiodtypeid, fbegindate, fenddate) VALUES"
                        + " (2025001, 2025, 1, 5, '2025-01-01', '2025-01-31'), (2025002, 2025, 2, 5, '2025-02-01', '2025-02-28'),"
                        + " (2025003, 2025, 3, 5, '2025-03-01', '2025-03-31')",
                "INSERT INTO t_bd_account (fid, flongnumber, faccounttableid, fisleaf, fstartdate, fenddate) VALUES"
                        + " (660, '6601', 7, '0', '2000-01-01', '2999-12-31'), (661, '6601.01', 7, '1', '2000-01-01', '2999-12-31'),"
                        + " (662, '6601.02', 7, '1', '2000-01-01', '2999-12-31'), (670, '6602', 7, '1', '2000-01-01', '2999-12-31')",
                "INSERT INTO t_gl_voucheramortacheme (fid, faccountbooksid, fcurrencyid, famortstyle, famortabstract, ftotalamount,"
                        + " fstartperiodid, fplanperiod) VALUES (1, 1, 1, '1', 'Rent', 1000, 2025001, 3)",
                "INSERT INTO t_gl_amort_target (fentryid, fid, ftargetrowid, ftargetcurrencyid, fplanamount, frate) VALUES (1, 1, 'T1', 2, 200, 5)",
                "INSERT INTO t_gl_amort_detail (fentryid, fid, fdetailrowid, fdetailaccountid, fdetailassgrpid, fdetailoritotal, fdetailloctotal)"
                        + " VALUES (1, 1, 'T1', 11, 0, 120, 600), (2, 1, 'T1', 12, 501, 80, 400)",
                "INSERT INTO t_gl_amort_dest (fentryid, fid, fdestrowid, fdestaccountid, fdestcurrencyid, fdesttype, fdestratio, fdestamount,"
                        + " fdestlocal) VALUES (1, 1, 'D1', 660, 1, '1', 60, 600, 600), (2, 1, 'D2', 670, 1, '2', 0, 400, 400)",
                "INSERT INTO t_gl_finalprocess_assgrp (fid, frowid, fassgrpid) VALUES (1, 'D2', 501), (2, 'D2', 502)");
    }

    private static AmortGenVchInfo amortize(long periodId) throws Exception {
        // The info is built for the book's current period, so this update chooses which period is
        // amortized.
        TestData.sql("UPDATE t_bd_accountbooks SET fcurperiodid = " + periodId);
        OperateOption option = OperateOption.create();
        option.setVariableValue("inittable", "true");
        return new AmortGenVchInfo(BusinessDataServiceHelper.loadSingle(1L, "gl_voucheramortacheme"), option);
    }

    /** Records a run as the generation does: its detail table in the history, its amount in the amortized total. */
    private static void record(int row, AmortGenVchInfo info) throws Exception {
        // Serialises the target detail table with standard Java serialisation and stores it
        // Base64-encoded as one history row of the scheme.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(info.getTargetDetailInfoTable());
        }
        // Adds only this run's local amount to famortamount. The next info then works out its
        // share, and in the last period the rest, from what has already been taken.
        TestData.sql("INSERT INTO t_gl_amort_policy (fentryid, fid, fperioddetail) VALUES (" + row + ", 1, '"
                + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "')",
                "UPDATE t_gl_voucheramortacheme SET famortamount = famortamount + " + info.getAmountForNow().getLocAmount());
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // setScale(2) without a rounding mode throws if the value needs rounding, so this also
        // checks that the amount is already in whole cents.
        assertEquals(new BigDecimal(expected), actual.setScale(2));
    }

    private static void assertCell(String ori, String loc, Tuple<BigDecimal, BigDecimal> cell) {
        // item1 is the original-currency amount and item2 is the local amount.
        assertAmount(ori, cell.item1);
        assertAmount(loc, cell.item2);
    }

    @Test
    void averageStyleSplitsEachPeriodAndTheLastTakesTheRest() throws Exception {
        AmortGenVchInfo first = amortize(2025001);
        assertFalse(first.isLastPeriod());
        // 200 USD over three periods gives 66.67, and 1,000 local over three gives 333.33.
        assertAmount("66.67", first.getAmountForNow().getOriAmount());
        assertAmount("333.33", first.getAmountForNow().getLocAmount());
        Table<Long, Long, Tuple<BigDecimal, BigDecimal>> target = first.getTargetDetailInfoTable();
        // Each detail row is divided by three: 120/3 = 40.00 and 600/3 = 200.00; for row 12, 80/3
        // = 26.67 and 400/3 = 133.33.
        assertCell("40.00", "200.00", target.get(11L, 0L));
        assertCell("26.67", "133.33", target.get(12L, 501L));
        Map<String, Table<Long, Long, Tuple<BigDecimal, BigDecimal>>> dest = first.getDestDetailInfoTable();
        // D1 takes 60% of 333.33, which rounds to 200.00 and is split into 100.00 for each leaf
        // under 6601. D2 gets the remaining 133.33, split as 66.67 and 66.66 so the two cells add
        // up to it exactly.
        assertCell("100.00", "100.00", dest.get("D1").get(661L, 0L));
        assertCell("100.00", "100.00", dest.get("D1").get(662L, 0L));
        assertCell("66.67", "66.67", dest.get("D2").get(670L, 501L));
        assertCell("66.66", "66.66", dest.get("D2").get(670L, 502L));
        record(1, first);
        record(2, amortize(2025002));

        // After two recorded runs famortamount is 666.66, so the last period takes the rest: 1,000
        // - 666.66 = 333.34.
        AmortGenVchInfo last = amortize(2025003);
        assertTrue(last.isLastPeriod());
        assertAmount("66.66", last.getAmountForNow().getOriAmount());
        assertAmount("333.34", last.getAmountForNow().getLocAmount());
        assertCell("40.00", "200.00", last.getTargetDetailInfoTable().get(11L, 0L));
        // Row 12 also takes its rest: 400 - 2 x 133.33 = 133.34 and 80 - 2 x 26.67 = 26.66. Row 11
        // divides evenly, so it is unchanged.
        assertCell("26.66", "133.34", last.getTargetDetailInfoTable().get(12L, 501L));
        // In the last period the 502 cell of D2 gets 66.67, where the first period gave it 66.66.
        assertCell("66.67", "66.67", last.getDestDetailInfoTable().get("D2").get(670L, 502L));
    }

    @Test
    void aOnePeriodPlanTakesEveryDetailWhole() throws Exception {
        // With one plan period the first period is also the last, so each detail is taken whole
        // without division.
        TestData.sql("UPDATE t_gl_voucheramortacheme SET fplanperiod = 1");
        AmortGenVchInfo only = amortize(2025001);
        assertTrue(only.isLastPeriod());
        assertAmount("200.00", only.getAmountForNow().getOriAmount());
        assertAmount("1000.00", only.getAmountForNow().getLocAmount());
        assertCell("120.00", "600.00", only.getTargetDetailInfoTable().get(11L, 0L));
        assertCell("80.00", "400.00", only.getTargetDetailInfoTable().get(12L, 501L));
    }

    @Test
    void customStyleTakesTheListedAmounts() throws Exception {
        TestData.sql("UPDATE t_gl_voucheramortacheme SET famortstyle = '2', famortamount = 800",
                "INSERT INTO t_gl_amort_custompolicy (fentryid, fid, fcperiodid, fcamount) VALUES"
                        + " (1, 1, 2025001, 100), (2, 1, 2025002, 60), (3, 1, 2025003, 40)");
        AmortGenVchInfo second = amortize(2025002);
        // Style 2 takes each period's original amount from the custom policy rows, and the local
        // amount follows at rate 5: 60 gives 300.00 and 40 gives 200.00.
        assertAmount("60.00", second.getAmountForNow().getOriAmount());
        assertAmount("300.00", second.getAmountForNow().getLocAmount());
        AmortGenVchInfo last = amortize(2025003);
        assertAmount("40.00", last.getAmountForNow().getOriAmount());
        assertAmount("200.00", last.getAmountForNow().getLocAmount());
    }

    @Test
    void entriesPerAccountAndAssistGroupCell() throws Exception {
        // USD is quoted indirectly against the local currency, so the entries' rate is foreign over local.
        TestData.sql("INSERT INTO t_bd_exrate (fid, forgcurid, fcurid, fexrate, fquotation, feffectdate, fexpirydate)"
                + " VALUES (1, 2, 1, 0.2, '1', '2025-01-01', '2025-12-31')");
        // The query for this period now finds the USD rate row just inserted.
        AmortGenVchInfo info = amortize(2025001);
        VoucherInfo voucher = new VoucherInfo();
        // The target generator writes its credit entries first, and each destination generator
        // then appends its debit entries, so the sequence numbers follow this call order.
        new DefaultTargetEntryGenerator().build(Map.of("amortInfo", info, "targetRow", info.getTargetEntry().get(0))).generateEntry(voucher);
        for (DynamicObject destRow : info.getDestEntry()) {
            new DestEntryGenerator().build(Map.of("amortInfo", info, "destRow", destRow)).generateEntry(voucher);
        }
        List<String> entries = new ArrayList<>();
        voucher.getEntries().forEach(entry -> {
            DynamicObject e = entry.toDynamicObject();
            entries.add(String.join(" ", e.getString("seq"), e.getString("account_id") + "/" + e.getString("assgrp_id"),
                    e.getString("currency_id"), e.getString("entrydc"), e.getString("debitori"), e.getString("debitlocal"),
                    e.getString("creditori"), e.getString("creditlocal"), e.getString("localrate"), e.getString("edescription")));
        });
        // Target entries have entrydc -1 with their amounts on the credit side in USD. Destination
        // entries are local-currency debits at 1.0000. All of them carry the scheme's abstract as
        // the description.
        assertEquals(List.of("1 11/0 2 -1 0 0 40.00 200.00 0.2000 Rent", "2 12/501 2 -1 0 0 26.67 133.33 0.2000 Rent",
                "3 661/0 1 1 100.00 100.00 0 0 1.0000 Rent", "4 662/0 1 1 100.00 100.00 0 0 1.0000 Rent",
                "5 670/501 1 1 66.67 66.67 0 0 1.0000 Rent", "6 670/502 1 1 66.66 66.66 0 0 1.0000 Rent"), entries);
    }
}
