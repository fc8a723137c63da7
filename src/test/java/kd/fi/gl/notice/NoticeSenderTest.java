package kd.fi.gl.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.gl.TestData;

class NoticeSenderTest {

    private static final List<Long> VOUCHERS = List.of(1L, 2L);

    @BeforeEach
    void seed() throws Exception {
        TestData.reset();
        TestData.load("examples/notices.sql");
    }

    /** The notices of a table as "noticetype org peerorg amount checkstatus entry", in that order. */
    private static List<String> notices(String table) {
        // Descending type puts the sending side ('1') before the receiving side ('0').
        return DB.query(DBRoute.of("gl"), "SELECT fnoticetype, forgid, fpeerorgid, famount, fcheckstatus, fvoucherentryid FROM "
                + table + " ORDER BY fnoticetype DESC", new Object[0], rs -> {
                    List<String> out = new ArrayList<>();
                    while (rs.next()) {
                        out.add(rs.getString(1) + " " + rs.getLong(2) + " " + rs.getLong(3) + " "
                                + rs.getBigDecimal(4).stripTrailingZeros().toPlainString() + " " + rs.getString(5) + " " + rs.getLong(6));
                    }
                    return out;
                });
    }

    @Test
    void acNoticesFollowTheMainBookVoucher() throws Exception {
        assertEquals(2, new ACNoticeSender().send(VOUCHERS));
        // Each entry gives a pair: org 100 sends to 200, and 200 receives from 100.
        assertEquals(List.of("1 100 200 1000 0 12", "0 200 100 1000 0 12"), notices("t_gl_acnotice"));
        assertEquals("Customer:Beta Co.", DB.query(DBRoute.of("gl"), "SELECT MAX(fassgrp) FROM t_gl_acnotice", new Object[0],
                rs -> rs.next() ? rs.getString(1) : null));

        // Beta checked its notice, then the send side was lost and the voucher changed: both are saved again, the
        // check state kept.
        TestData.sql("UPDATE t_gl_acnotice SET fcheckstatus = '1'", "DELETE FROM t_gl_acnotice WHERE fnoticetype = '1'",
                "UPDATE t_gl_voucherentry SET foriginalcredit = 600, flocalcredit = 600 WHERE fentryid = 12");
        // The resend rebuilds the deleted sending notice and moves both to 600, but the receiving
        // side keeps check status '1'.
        assertEquals(2, new ACNoticeSender().send(VOUCHERS));
        assertEquals(List.of("1 100 200 600 0 12", "0 200 100 600 1 12"), notices("t_gl_acnotice"));

        TestData.sql("DELETE FROM t_gl_voucherentry WHERE fentryid = 12");
        // Once the entry is gone its notices are removed and nothing is sent.
        assertEquals(0, new ACNoticeSender().send(VOUCHERS));
        assertEquals(List.of(), notices("t_gl_acnotice"));
    }

    @Test
    void aLongAssistTextIsCutToWidth85() throws Exception {
        // 45 Han characters would be 9 + 90 = 99 wide, over 85.
        TestData.sql("UPDATE t_bd_customer SET fname = '" + "汉".repeat(45) + "'");
        assertEquals(2, new ACNoticeSender().send(VOUCHERS));
        // "Customer:" is 9 wide, each Han character 2: 38 of them fit in 85
        assertEquals("Customer:" + "汉".repeat(38), DB.query(DBRoute.of("gl"), "SELECT MIN(fassgrp) FROM t_gl_acnotice HAVING "
                + "MIN(fassgrp) = MAX(fassgrp)", new Object[0], rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void cfNoticesFollowTheMainBookVoucher() throws Exception {
        assertEquals(2, new CFNoticeSender().send(VOUCHERS));
        assertEquals(List.of("1 100 200 1000 0 11", "0 200 100 1000 0 11"), notices("t_gl_cfnotice"));

        TestData.sql("UPDATE t_gl_voucherentry SET fmaincfamount = 700 WHERE fentryid = 11");
        assertEquals(2, new CFNoticeSender().send(VOUCHERS));
        assertEquals(List.of("1 100 200 700 0 11", "0 200 100 700 0 11"), notices("t_gl_cfnotice"));

        // With no assist group on the main cash-flow item there is no counterpart, so both notices
        // are removed.
        TestData.sql("UPDATE t_gl_voucherentry SET fmaincfassgrpid = 0 WHERE fentryid = 11");
        assertEquals(0, new CFNoticeSender().send(VOUCHERS));
        assertEquals(List.of(), notices("t_gl_cfnotice"));
    }

    @Test
    void noNoticeWithoutACounterpartOrgOnTheAccountsAssistTypeWithAMainBookOpenOnTheBookedDate() throws Exception {
        // The customer is the sender's own internal company.
        TestData.sql("UPDATE t_bd_customer SET finternal_companyid = 100");
        assertEquals(0, new ACNoticeSender().send(VOUCHERS));
        // Beta's main book starts after the booked date.
        TestData.sql("UPDATE t_bd_customer SET finternal_companyid = 200",
                "INSERT INTO t_bd_period (fid, fbegindate) VALUES (2025002, DATE '2025-02-01')",
                "UPDATE t_bd_accountbooks SET fstartperiodid = 2025002 WHERE fid = 2000");
        assertEquals(0, new ACNoticeSender().send(VOUCHERS));
        // The account names the org dimension as the receiving one; the group has only a customer.
        TestData.sql("UPDATE t_bd_accountbooks SET fstartperiodid = 2025001 WHERE fid = 2000",
                "UPDATE t_bd_account SET facnoticesource = 'f0002' WHERE fid = 1122");
        assertEquals(0, new ACNoticeSender().send(VOUCHERS));
        TestData.sql("UPDATE t_bd_account SET facnoticesource = 'f0001' WHERE fid = 1122");
        // With the source set back to f0001, both notices are sent again.
        assertEquals(2, new ACNoticeSender().send(VOUCHERS));
    }
}
