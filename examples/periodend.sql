-- Period-end data: one book (org 100, book type 10, base currency CNY, rate table 7, account table 1) in 2025001,
-- foreign-currency balances with project assist groups, rates, and two exchange gain/loss schemes.
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fperiodtypeid, fbegindate, fenddate) VALUES
  (2025001, '202501', 2025, 1, 1, '2025-01-01', '2025-01-31'), (2025002, '202502', 2025, 2, 1, '2025-02-01', '2025-02-28');
INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, fbasecurrencyid, fstartperiodid, fcurperiodid, fperiodtypeid, fexratetableid, faccounttableid)
  VALUES (1, 100, 10, 1, 2025001, 2025001, 1, 7, 1);
INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (1, 'CNY', 'Yuan'), (2, 'USD', 'Dollar'), (3, 'EUR', 'Euro');
INSERT INTO t_bd_account (fid, fmasterid, fnumber, faccounttableid, fdc, fischangecurrency, facctcurrency, fisassist, fstartdate, fenddate) VALUES
  (1002, 1002, '1002', 1, '1', '1', 'allcurrency', '0', '2000-01-01', '2999-12-31'),
  (1122, 1122, '1122', 1, '1', '1', 'allcurrency', '1', '2000-01-01', '2999-12-31'),
  (2202, 2202, '2202', 1, '-1', '1', 'allcurrency', '1', '2000-01-01', '2999-12-31'),
  (6601, 6601, '6601', 1, '1', '0', 'allcurrency', '0', '2000-01-01', '2999-12-31'),
  (6603, 6603, '6603', 1, '1', '0', 'allcurrency', '0', '2000-01-01', '2999-12-31'),
  (6604, 6604, '6604', 1, '1', '0', 'descurrency', '1', '2000-01-01', '2999-12-31');
INSERT INTO t_bd_accountcurrency (fentryid, fid, fcurrencyid) VALUES (1, 6604, 1);
INSERT INTO t_bd_accountcheckitem (fentryid, fid, fasstactitemid) VALUES (1, 6604, 2);
INSERT INTO t_meta_entityobject (fid, fnumber) VALUES (1, 'bd_customer');
INSERT INTO t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesourceid) VALUES
  (1, 'cust', 'Customer', 'f0001', '1', 1), (2, 'proj', 'Project', 'f0002', '3', 0);
INSERT INTO t_bd_customer (fid, fmasterid, fnumber, fname) VALUES (31, 31, 'C1', 'Beta'), (32, 32, 'C2', 'Gamma');
INSERT INTO t_gl_assist (fid, fvalue) VALUES (501, '{"f0002":"P1"}'), (502, '{"f0002":"P2"}');
INSERT INTO t_gl_assist_txt (fid, fhg, fasstype, fassval) VALUES (501, 501, 'f0002', 'P1'), (502, 502, 'f0002', 'P2');
INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccounttableid, faccountid, fcurrencyid, fassgrpid, fdebitlocal, fcreditlocal, fendfor, fendlocal) VALUES
  (1, 100, 10, 2025001, 999999999, 1, 1002, 1, 0, 1000, 0, 5000, 5000),
  (2, 100, 10, 2025001, 999999999, 1, 1002, 2, 0, 300, 0, 100, 700),
  (3, 100, 10, 2025001, 999999999, 1, 1122, 3, 0, 0, 0, 50, 400),
  (4, 100, 10, 2025001, 999999999, 1, 1122, 2, 0, 0, 0, -10, -70),
  (5, 100, 10, 2025001, 999999999, 1, 2202, 2, 501, 80, 0, -20, -140),
  (6, 100, 10, 2025001, 999999999, 1, 2202, 2, 502, 40, 0, -5, -35),
  (7, 100, 10, 2025001, 999999999, 1, 6601, 1, 0, 500, 500, 0, 0);
-- The expense 6601 was carried forward to profit and loss by a posted voucher of source type '1'.
INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbookid, fbillstatus, fsourcetype) VALUES (1, 100, 10, 2025001, 1, 'C', '1');
INSERT INTO t_gl_voucherentry (fentryid, fid, faccountid, fcurrencyid, foriginalcredit, flocalcredit, fentrydc) VALUES (1, 1, 6601, 1, 500, 500, '-1');
-- Rates to CNY: USD 7.1 in January and 7.2 in February, EUR 7.8 all year; table 8 is another table.
INSERT INTO t_bd_exrate (fid, fexratetableid, forgcurid, fcurid, fexrate, fquotation, feffectdate, fexpirydate) VALUES
  (1, 7, 2, 1, 7.1, '0', '2025-01-01', '2025-01-31'), (2, 7, 2, 1, 7.2, '0', '2025-02-01', '2025-02-28'),
  (3, 7, 3, 1, 7.8, '0', '2025-01-01', '2025-12-31'), (4, 8, 2, 1, 6.9, '0', '2025-01-01', '2025-12-31');
-- Scheme 1: every account and currency, the USD rate entered, no negatives, profit and loss split (6603 / 6604).
-- Scheme 2: rates of the next period's first day, USD and EUR only, accounts 1122 (customers C1, C2 x projects
-- P1, P3), 2202 (project P1) and 1002.
INSERT INTO t_gl_adjexrate (fid, forgid, fbookstypeid, fbypl, fplaccountid, flossaccountid, fsetaccountgroup, fsetcuruencygroup,
  fadjuststyle, fnonegative, fratemonthbtngrp, fdate) VALUES
  (1, 100, 10, '1', 6603, 6604, '1', '1', '2', '1', '1', '1'), (2, 100, 10, '0', 6603, 0, '2', '2', '3', '0', '2', '1');
INSERT INTO t_gl_adjexrate_cur (fentryid, fid, floccurrencyid, frate) VALUES (1, 1, 2, 7.3), (2, 2, 2, NULL), (3, 2, 3, NULL);
INSERT INTO t_gl_adjexrate_acct (fentryid, fid, faccountid) VALUES (1, 2, 1122), (2, 2, 2202), (3, 2, 1002);
INSERT INTO t_gl_adjexrate_asst (fentryid, fid, ffieldnameid, ftxtval) VALUES (1, 1, 1, NULL), (2, 1, 2, 'P1;P3'), (3, 2, 2, 'P1');
INSERT INTO t_gl_adjexrate_asstval (fpkid, fid, fbasedataid) VALUES (1, 1, 31), (2, 1, 32);
