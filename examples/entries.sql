-- Voucher entries lacking the org and period of their vouchers (the redundant columns VoucherEntryInitProducer fills).
INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillstatus, fnumber) VALUES
  (1, 100, 10, 2025001, 'C', 'V001'), (2, 100, 10, 2025002, 'C', 'V002'), (3, 200, 10, 2025002, 'A', 'V003');
INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, forgid, fperiodid, faccountid, flocaldebit, flocalcredit) VALUES
  (11, 1, 1, 0, 0, 1001, 500, 0), (12, 1, 2, 0, 0, 6001, 0, 500),
  (21, 2, 1, 100, 0, 1001, 200, 0), (22, 2, 2, 0, 2025002, 6001, 0, 200),
  (31, 3, 1, 0, 0, 1001, 80, 0);
