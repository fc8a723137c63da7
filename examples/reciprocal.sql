-- Current accounts of one book (org 100, book type 10, account table 7), consistent: the receivable 1122 and
-- payable 2202 are reconciliation accounts whose reciprocal init ended at period 2025002; voucher 1 (debit 100) and
-- voucher 2 (credit 100) on 1122 have their current-account rows 101 and 102, written off against each other by
-- log 201; row 100 is an initial row (period 0, no voucher entry), still open.
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber) VALUES (2025001, '202501', 2025, 1), (2025002, '202502', 2025, 2);
INSERT INTO t_bd_account (fid, fmasterid, fnumber, faccounttableid, faccheck) VALUES (1122, 1122, '1122', 7, '1'), (2202, 2202, '2202', 7, '1');
INSERT INTO t_gl_reci_init_state (fid, forgid, fbooktypeid, faccounttableid, faccountid, fendinitperiod, fisendinit) VALUES
  (1, 100, 10, 7, 1122, 2025002, '1'), (2, 100, 10, 7, 2202, 2025002, '1');
INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillstatus, fnumber, flocalcurid) VALUES
  (1, 100, 10, 2025002, 'C', 'V001', 1), (2, 100, 10, 2025002, 'C', 'V002', 1);
INSERT INTO t_gl_voucherentry (fentryid, fid, forgid, fperiodid, faccountid, fassgrpid, fcurrencyid, foriginaldebit, flocaldebit, foriginalcredit, flocalcredit) VALUES
  (11, 1, 100, 2025002, 1122, 5, 1, 100, 100, 0, 0), (21, 2, 100, 2025002, 1122, 5, 1, 0, 0, 100, 100);
INSERT INTO t_gl_acccurrent (fid, forgid, fbooktypeid, fperiodid, facctableid, faccountid, fassgrpid, fcurrencyid, flocalcurrencyid, famountfor, famountbalfor, famount, famountbal, fstatus, fvchentryid, fvoucherid) VALUES
  (100, 100, 10, 0, 7, 1122, 5, 1, 1, 30, 30, 30, 30, '0', 0, 0),
  (101, 100, 10, 2025002, 7, 1122, 5, 1, 1, 100, 0, 100, 0, '2', 11, 1),
  (102, 100, 10, 2025002, 7, 1122, 5, 1, 1, -100, 0, -100, 0, '2', 21, 2);
INSERT INTO t_gl_reciprocal_log (fid, forgid, fbooktypeid, faccountid, fcurrencyid, fbuyerentryid, fwriteoffentryid, famountfor, famount) VALUES
  (201, 100, 10, 1122, 1, 101, 102, 100, 100);
