package kd.fi.gl.cashflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.TestData;
import kd.fi.gl.exception.GLException;

class CashFlowTest {

    @BeforeEach
    void seed() throws Exception {
        TestData.reset();
        TestData.sql("INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber) VALUES (2025001, '2025001', 2025, 1), "
                + "(2025002, '2025002', 2025, 2)",
            // item tree: 10 (both ways) over 11 (inflow) and 12 (outflow)
            "INSERT INTO t_gl_cashflowitem (fid, fmasterid, fnumber, fparentid, fisleaf, fdirection) VALUES "
                + "(10, 10, 'CF01', 0, '0', 'b'), (11, 11, 'CF0101', 10, '1', 'i'), (12, 12, 'CF0102', 10, '1', 'o')",
            "INSERT INTO t_gl_cashflow (fid, forgid, fbooktypeid, fperiodid, fendperiodid, fcfitemid, famount, fyearamount) VALUES "
                + "(1, 100, 10, 2025001, 2025002, 11, 100, 100), (2, 100, 10, 2025002, 999999999, 11, 50, 150), "
                + "(3, 100, 10, 2025002, 999999999, 12, 30, 30), (4, 200, 10, 2025002, 999999999, 11, 9, 9)");
    }

    @Test
    void cashFlowQueryRollsLeafAmountsUpTheItemTree() {
        DataSet ds = CashFlowQueryExecutor.getInstance().getCashFlow("test", "org, cfitem, amount, yearamount",
                new long[] {100}, 10, 2025002, 2025002, new QFilter[] {new QFilter("cfitem", "in", List.of(10L, 11L, 12L))});
        List<String> rows = new ArrayList<>();
        for (Row r : ds) {
            rows.add(r.getLong("cfitem") + " " + r.getBigDecimal("amount").stripTrailingZeros().toPlainString() + " "
                    + r.getBigDecimal("yearamount").stripTrailingZeros().toPlainString());
        }
        rows.sort(null);
        // the parent nets its outflow child off its inflow child: 50 - 30 and 150 - 30
        assertEquals(List.of("10 20 120", "11 50 150", "12 30 30"), rows);
    }

    @Test
    void cashFlowQueryRejectsABeginPeriodAfterTheEnd() {
        assertThrows(GLException.class, () -> CashFlowQueryExecutor.getInstance().getCashFlow("test", "org, amount",
                new long[] {100}, 10, 2025002, 2025001, null));
    }
}
