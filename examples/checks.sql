-- A small ledger: one book (org 100, book type 10) with two periods of posted vouchers,
-- their account balances and cash flows, all consistent.
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber) VALUES (2025001, '202501', 2025, 1), (2025002, '202502', 2025, 2);
INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, fbasecurrencyid, fstartperiodid, fcurperiodid) VALUES (1000, 100, 10, 1, 2025001, 2025002);
INSERT INTO t_bd_accounttype (fid, faccounttype) VALUES (1, '1'), (4, '4');
INSERT INTO t_bd_account (fid, fmasterid, fnumber, faccounttableid, faccounttypeid) VALUES (1001, 1001, '1001', 7, 1), (6001, 6001, '6001', 7, 4);
INSERT INTO t_gl_cashflowitem (fid, fmasterid, fnumber, fisassist) VALUES (501, 501, 'CF01', '0');
INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbookid, fbillstatus, fnumber) VALUES
  (1, 100, 10, 2025001, 1000, 'C', 'V001'), (2, 100, 10, 2025002, 1000, 'C', 'V002');
INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, forgid, fperiodid, faccountid, fcurrencyid, foriginaldebit, flocaldebit, foriginalcredit, flocalcredit, fentrydc, fmaincfitemid, fmaincfamount) VALUES
  (11, 1, 1, 100, 2025001, 1001, 1, 500, 500, 0, 0, '1', 501, 500),
  (12, 1, 2, 100, 2025001, 6001, 1, 0, 0, 500, 500, '-1', 0, 0),
  (21, 2, 1, 100, 2025002, 1001, 1, 200, 200, 0, 0, '1', 501, 200),
  (22, 2, 2, 100, 2025002, 6001, 1, 0, 0, 200, 200, '-1', 0, 0);
INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccountid, faccounttableid, fcurrencyid, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fendfor, fendlocal, fcount) VALUES
  (31, 100, 10, 2025001, 2025002, 1001, 7, 1, 500, 500, 0, 0, 500, 500, 1),
  (32, 100, 10, 2025002, 999999999, 1001, 7, 1, 200, 200, 0, 0, 700, 700, 1),
  (33, 100, 10, 2025001, 2025002, 6001, 7, 1, 0, 0, 500, 500, -500, -500, 1),
  (34, 100, 10, 2025002, 999999999, 6001, 7, 1, 0, 0, 200, 200, -700, -700, 1);
INSERT INTO t_gl_cashflow (fid, forgid, fbooktypeid, fperiodid, fendperiodid, fcfitemid, fcurrencyid, famount, fyearamount, fcount) VALUES
  (41, 100, 10, 2025001, 2025002, 501, 1, 500, 500, 1),
  (42, 100, 10, 2025002, 999999999, 501, 1, 200, 700, 1);
