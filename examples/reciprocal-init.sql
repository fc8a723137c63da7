-- A book (org 100, book type 10, account table 7) starting in 2025-01 with one reconciliation account
-- (1122): two initial current-account rows, a stale record from before the start, and
-- vouchers on it (V2 is a draft).
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fperiodtypeid, fbegindate, fenddate) VALUES
  (2024012, '202412', 2024, 12, 1, '2024-12-01', '2024-12-31'), (2025001, '202501', 2025, 1, 1, '2025-01-01', '2025-01-31'),
  (2025002, '202502', 2025, 2, 1, '2025-02-01', '2025-02-28');
INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, fbasecurrencyid, fperiodtypeid, fstartperiodid, fcurperiodid, faccounttableid) VALUES
  (1000, 100, 10, 1, 1, 2025001, 2025002, 7);
INSERT INTO t_bd_account (fid, fmasterid, fnumber, faccounttableid, faccheck) VALUES (1122, 1122, '1122', 7, '1'), (6001, 6001, '6001', 7, '0');
INSERT INTO t_gl_initacccurrent (fid, forgid, fbooktypeid, faccountid, fcurrencyid, famountfor, famount, fbizdate, fbiznum, fmodifydate) VALUES
  (71, 100, 10, 1122, 1, 300, 300, '2024-12-10', 'INV-9', '2025-01-01'), (72, 100, 10, 1122, 1, -100, -100, '2024-12-20', 'PRE-3', '2025-01-01');
INSERT INTO t_gl_acccurrent (fid, fmasterid, forgid, fbooktypeid, fperiodid, facctableid, faccountid, famount, famountbal, fstatus) VALUES
  (90, 90, 100, 10, 2024012, 7, 1122, 40, 40, '0');
INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillstatus, fnumber, flocalcurid, fbizdate, fbookeddate) VALUES
  (1, 100, 10, 2025001, 'C', 'V1', 1, '2025-01-15', '2025-01-15'), (2, 100, 10, 2025002, 'A', 'V2', 1, '2025-02-03', '2025-02-03'),
  (3, 100, 10, 2025002, 'C', 'V3', 1, '2025-02-10', '2025-02-10');
INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, forgid, fperiodid, faccountid, fcurrencyid, foriginaldebit, flocaldebit, foriginalcredit, flocalcredit, fdescription) VALUES
  (11, 1, 1, 100, 2025001, 1122, 1, 500, 500, 0, 0, 'sale'), (12, 1, 2, 100, 2025001, 6001, 1, 0, 0, 500, 500, 'sale'),
  (21, 2, 1, 100, 2025002, 1122, 1, 80, 80, 0, 0, 'draft'), (22, 2, 2, 100, 2025002, 6001, 1, 0, 0, 80, 80, 'draft'),
  (31, 3, 1, 100, 2025002, 1122, 1, 0, 0, 200, 200, 'receipt'), (32, 3, 2, 100, 2025002, 6001, 1, 200, 200, 0, 0, 'receipt');
