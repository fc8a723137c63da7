-- Period close: a book (org 100, book type 10, period type 1) whose GL has closed 2025001 and 2025002, linked
-- fixed-asset, receivable, inventory-costing, cash and payable books that have closed 2025002 too (all now in
-- 2025003), cash flows in 2025001-2025002 with the cash-flow initialization never finished, and an account-table
-- version change in the adjustment period 2025013 that org 100 has not enabled (org 200 has).
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fisadjustperiod, fperiodtypeid, fbegindate, fenddate) VALUES
  (2025001, '202501', 2025, 1, '0', 1, '2025-01-01', '2025-01-31'), (2025002, '202502', 2025, 2, '0', 1, '2025-02-01', '2025-02-28'),
  (2025003, '202503', 2025, 3, '0', 1, '2025-03-01', '2025-03-31'), (2025013, '202513', 2025, 13, '1', 1, '2025-12-01', '2025-12-31');
INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, fperiodtypeid, fcurperiodid, faccounttableid, fcashinitperiodid) VALUES
  (1000, 100, 10, 1, 2025003, 12, 0), (2000, 200, 10, 1, 2025003, 12, 2025001);
INSERT INTO t_bd_accountbooks_assetbook (fpkid, fid, fbasedataid) VALUES (1, 1000, 301);
INSERT INTO t_bd_accountbooks_policybook (fpkid, fid, fbasedataid) VALUES (2, 1000, 401);
INSERT INTO t_bd_accountbooks_costaccount (fpkid, fid, fbasedataid) VALUES (3, 1000, 501);
INSERT INTO t_bd_accountbooks_casorg (fpkid, fid, fbasedataid) VALUES (4, 1000, 100);
INSERT INTO t_bd_accountbooks_aporg (fpkid, fid, fbasedataid) VALUES (5, 1000, 100);
INSERT INTO t_fa_assetbook (fid, forgid, fperiodtypeid, fcurperiodid) VALUES (301, 100, 1, 2025003);
INSERT INTO t_ar_policy (fid, forgid, fbooktypeid) VALUES (401, 100, 10);
INSERT INTO t_ar_init (fid, forgid, fbooktypeid, fpolicyid, fperiodtypeid, fcurperiodid) VALUES (402, 100, 10, 401, 1, 2025003);
INSERT INTO t_cal_calpolicy (fid, fperiodtypeid) VALUES (503, 1);
INSERT INTO t_cal_sysctrlentity (fid) VALUES (502);
INSERT INTO t_cal_sysctrlentry (fentryid, fid, fcostaccountid, fcalpolicyid, fcurrentperiodid) VALUES (504, 502, 501, 503, 2025003);
INSERT INTO t_cas_cashmgtinit (fid, forgid, fperiodtypeid, fcurrentperiodid) VALUES (601, 100, 1, 2025003);
INSERT INTO t_ap_init (fid, forgid, fperiodtypeid, fcurperiodid, fisfinishinit) VALUES (701, 100, 1, 2025003, '1');
INSERT INTO t_gl_cashflow (fid, forgid, fbooktypeid, fperiodid, fendperiodid, fcfitemid, fcurrencyid, famount, fyearamount, fcount) VALUES
  (41, 100, 10, 2025001, 2025002, 9001, 1, 500, 500, 1), (42, 100, 10, 2025002, 999999999, 9001, 1, 200, 700, 1);
INSERT INTO t_gl_book_version (fid, forgid, fbooktypeid, fenableperiodid, foldaccttabid, faccounttableid, fenabledate) VALUES
  (801, 100, 10, 2025013, 11, 12, '2025-12-31'), (802, 200, 10, 2025013, 11, 12, '2025-12-31');
INSERT INTO t_bd_accounttableref (fid, fmasterid, foldacttableid, fnewacttableid, fenabledate) VALUES (811, 811, 11, 12, '2025-12-31');
INSERT INTO t_bd_accttabref_record (fid, forgid, faccountrefid, fenablestatus) VALUES (821, 100, 811, 'B'), (822, 200, 811, 'C');
INSERT INTO t_fcm_checkitem (fid, fappid, fsubbizappid, forgid, fnumber, fiseffective) VALUES (901, 'gl', '10', 100, 'BizSystemCloseStatus', '1');
