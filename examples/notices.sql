-- Two orgs, Alpha (100) and Beta (200), each with a main book (book type 10) from January 2025. Alpha's voucher 1
-- in its main book receives 1000 from its customer "Beta Co.", which is Beta's internal company: the bank entry
-- carries the cash-flow item with notices and an org assist group (Beta), the receivable entry an account with
-- notices and a customer assist group. Voucher 2 is the same in a secondary book (type 20), which sends none.
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'A', 'Alpha'), (200, 'B', 'Beta');
INSERT INTO t_bd_accountbookstype (fid, fnumber, faccounttype) VALUES (10, 'main', '1'), (20, 'second', '2');
INSERT INTO t_bd_period (fid, fnumber, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES
  (2025001, '202501', 2025, 1, DATE '2025-01-01', DATE '2025-01-31');
INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, fbasecurrencyid, fstartperiodid, fcurperiodid) VALUES
  (1000, 100, 10, 1, 2025001, 2025001), (2000, 200, 10, 1, 2025001, 2025001), (3000, 100, 20, 1, 2025001, 2025001);
INSERT INTO t_bd_account (fid, fmasterid, fnumber, fname, facnotice, facnoticesource) VALUES
  (1002, 1002, '1002', 'Bank', '0', NULL), (1122, 1122, '1122', 'Receivables', '1', 'f0001');
INSERT INTO t_gl_cashflowitem (fid, fmasterid, fnumber, fname, fdirection, fnotice) VALUES (701, 701, 'CF01', 'Sales receipts', 'i', '1');
INSERT INTO t_meta_entityobject (fid, fnumber) VALUES (1, 'bos_org'), (2, 'bd_customer');
INSERT INTO t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluesourceid) VALUES (1, '001', 'Customer', 'f0001', 2), (2, '002', 'Org', 'f0002', 1);
INSERT INTO t_bd_customer (fid, fmasterid, fnumber, fname, finternal_companyid) VALUES (81, 81, 'C81', 'Beta Co.', 200);
INSERT INTO t_gl_assist_bd (fid, fhg, fasstype, fassval) VALUES (501, 501, 'f0001', 81), (502, 502, 'f0002', 200);
INSERT INTO t_gl_vouchertype (fid, fnumber, fname) VALUES (1, 'JV', 'JV');
INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fbookid, fperiodid, fbillstatus, fnumber, fvouchertypeid, fbookeddate, flocalcurid, fcreatorid) VALUES
  (1, 100, 10, 1000, 2025001, 'C', '0001', 1, DATE '2025-01-15', 1, 9),
  (2, 100, 20, 3000, 2025001, 'C', '0001', 1, DATE '2025-01-15', 1, 9);
INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, faccountid, fassgrpid, fcurrencyid, fentrydc, foriginaldebit, flocaldebit,
    foriginalcredit, flocalcredit, fmaincfitemid, fmaincfassgrpid, fmaincfamount, fdescription) VALUES
  (11, 1, 1, 1002, 0, 1, '1', 1000, 1000, 0, 0, 701, 502, 1000, 'Receipt from Beta'),
  (12, 1, 2, 1122, 501, 1, '-1', 0, 0, 1000, 1000, 0, 0, 0, 'Receipt from Beta'),
  (21, 2, 1, 1002, 0, 1, '1', 1000, 1000, 0, 0, 701, 502, 1000, 'Receipt from Beta'),
  (22, 2, 2, 1122, 501, 1, '-1', 0, 0, 1000, 1000, 0, 0, 0, 'Receipt from Beta');
