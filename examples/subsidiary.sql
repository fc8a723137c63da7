-- Two orgs (100 Alpha, 200 Beta), book type 10, periods 2025001-2025002, posted vouchers and the balances
-- they make; Alpha opens with 200 in cash. Account 1122 carries the customer dimension f0001 (groups 901, 902).
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fperiodtypeid, fbegindate, fenddate) VALUES
  (2025001, '202501', 2025, 1, 1, '2025-01-01', '2025-01-31'), (2025002, '202502', 2025, 2, 1, '2025-02-01', '2025-02-28');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'A', 'Alpha'), (200, 'B', 'Beta');
INSERT INTO t_bd_accountbookstype (fid, fnumber, fname, faccounttype) VALUES (10, 'M', 'Main', '1');
INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, fbasecurrencyid, fstartperiodid, fcurperiodid, fperiodtypeid, faccounttableid, fisbizunit) VALUES
  (1000, 100, 10, 1, 2025001, 2025002, 1, 7, '1'), (2000, 200, 10, 1, 2025001, 2025002, 1, 7, '1');
INSERT INTO t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, faccounttableid, fdc, fstartdate, fenddate) VALUES
  (1001, 1001, '1001', 'Cash', 'Assets_Cash', '1001', 7, '1', '2000-01-01', '2999-12-31'),
  (1122, 1122, '1122', 'Receivable', 'Assets_Receivable', '1122', 7, '1', '2000-01-01', '2999-12-31'),
  (2202, 2202, '2202', 'Payable', 'Liabilities_Payable', '2202', 7, '-1', '2000-01-01', '2999-12-31');
INSERT INTO t_gl_vouchertype (fid, fnumber, fname) VALUES (1, 'J', 'Journal');
INSERT INTO t_meta_entityobject (fid, fnumber) VALUES (9, 'bd_customer');
INSERT INTO t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesourceid) VALUES (1, 'KH', 'Customer', 'f0001', '1', 9);
INSERT INTO t_bd_accountcheckitem (fentryid, fid, fasstactitemid) VALUES (1, 1122, 1);
INSERT INTO t_bd_customer (fid, fmasterid, fnumber, fname) VALUES (801, 801, 'C01', 'Cust One'), (802, 802, 'C02', 'Cust Two');
INSERT INTO t_gl_assist_bd (fid, fhg, fasstype, fassval) VALUES (901, 901, 'f0001', 801), (902, 902, 'f0001', 802);
INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbookid, fbillstatus, fnumber, fvouchertypeid, fbizdate, fbookeddate) VALUES
  (1, 100, 10, 2025001, 1000, 'C', 'V001', 1, '2025-01-10', '2025-01-10'), (2, 100, 10, 2025001, 1000, 'C', 'V002', 1, '2025-01-20', '2025-01-20'),
  (3, 100, 10, 2025002, 1000, 'C', 'V003', 1, '2025-02-05', '2025-02-05'), (4, 100, 10, 2025002, 1000, 'B', 'V004', 1, '2025-02-10', '2025-02-10'),
  (5, 200, 10, 2025001, 2000, 'C', 'V001', 1, '2025-01-15', '2025-01-15'), (6, 100, 10, 2025002, 1000, 'A', 'V005', 1, '2025-02-11', '2025-02-11');
INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, faccountid, fassgrpid, fcurrencyid, foriginaldebit, flocaldebit, foriginalcredit, flocalcredit, fentrydc, fdescription) VALUES
  (11, 1, 1, 1001, 0, 1, 100, 100, 0, 0, '1', 'loan'), (12, 1, 2, 2202, 0, 1, 0, 0, 100, 100, '-1', 'loan'),
  (21, 2, 1, 1122, 901, 1, 40, 40, 0, 0, '1', 'sale'), (22, 2, 2, 1001, 0, 1, 0, 0, 40, 40, '-1', 'sale'),
  (31, 3, 1, 1001, 0, 1, 50, 50, 0, 0, '1', 'loan'), (32, 3, 2, 2202, 0, 1, 0, 0, 50, 50, '-1', 'loan'),
  (41, 4, 1, 1122, 902, 1, 70, 70, 0, 0, '1', 'sale'), (42, 4, 2, 1001, 0, 1, 0, 0, 70, 70, '-1', 'sale'),
  (51, 5, 1, 1001, 0, 1, 30, 30, 0, 0, '1', 'loan'), (52, 5, 2, 2202, 0, 1, 0, 0, 30, 30, '-1', 'loan'),
  (61, 6, 1, 1001, 0, 1, 9, 9, 0, 0, '1', 'saved only'), (62, 6, 2, 2202, 0, 1, 0, 0, 9, 9, '-1', 'saved only');
INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccountid, faccounttableid, fcurrencyid, fassgrpid,
    fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal) VALUES
  (101, 100, 10, 2025001, 2025002, 1001, 7, 1, 0, 200, 200, 100, 100, 40, 40, 100, 100, 40, 40, 260, 260),
  (102, 100, 10, 2025002, 999999999, 1001, 7, 1, 0, 260, 260, 50, 50, 70, 70, 150, 150, 110, 110, 240, 240),
  (103, 100, 10, 2025001, 2025002, 2202, 7, 1, 0, 0, 0, 0, 0, 100, 100, 0, 0, 100, 100, -100, -100),
  (104, 100, 10, 2025002, 999999999, 2202, 7, 1, 0, -100, -100, 0, 0, 50, 50, 0, 0, 150, 150, -150, -150),
  (105, 100, 10, 2025001, 999999999, 1122, 7, 1, 901, 0, 0, 40, 40, 0, 0, 40, 40, 0, 0, 40, 40),
  (106, 100, 10, 2025002, 999999999, 1122, 7, 1, 902, 0, 0, 70, 70, 0, 0, 70, 70, 0, 0, 70, 70),
  (107, 200, 10, 2025001, 999999999, 1001, 7, 1, 0, 0, 0, 30, 30, 0, 0, 30, 30, 0, 0, 30, 30),
  (108, 200, 10, 2025001, 999999999, 2202, 7, 1, 0, 0, 0, 0, 0, 30, 30, 0, 0, 30, 30, -30, -30);
