-- One book (org 100, book type 10) with posted vouchers in two periods and the balance and cash-flow
-- logs they wrote, not yet calculated: t_gl_balance and t_gl_cashflow are empty.
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber) VALUES (2025001, '202501', 2025, 1), (2025002, '202502', 2025, 2), (2025003, '202503', 2025, 3);
INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, fbasecurrencyid, fstartperiodid, fcurperiodid, fcashinitperiodid) VALUES (1000, 100, 10, 1, 2025001, 2025002, 2025001);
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
INSERT INTO t_gl_balance_log (fid, forgid, fbooktypeid, fperiodid, faccounttableid, faccountid, fcurrencyid, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fcount, fvoucherid) VALUES
  (51, 100, 10, 2025001, 7, 1001, 1, 500, 500, 0, 0, 1, 1),
  (52, 100, 10, 2025001, 7, 6001, 1, 0, 0, 500, 500, 1, 1),
  (53, 100, 10, 2025002, 7, 1001, 1, 200, 200, 0, 0, 1, 2),
  (54, 100, 10, 2025002, 7, 6001, 1, 0, 0, 200, 200, 1, 2);
INSERT INTO t_gl_cashflow_log (fid, fvoucherid, forgid, fbooktypeid, fperiodid, fcfitemid, fcurrencyid, famount, fcount) VALUES
  (61, 1, 100, 10, 2025001, 501, 1, 500, 1), (62, 2, 100, 10, 2025002, 501, 1, 200, 1);
