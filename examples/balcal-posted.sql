-- On top of examples/balcal.sql: the logs posted (the balances the calculators made from them), then
-- voucher V002 changed from 200 to 300, ready for a recalculation of period 2025002.
UPDATE t_gl_balance_log SET fcalculated = '1';
UPDATE t_gl_cashflow_log SET fcalculated = '1';
INSERT INTO t_gl_balance (fid, forgid, fbooktypeid, fperiodid, fendperiodid, faccountid, faccounttableid, fcurrencyid, fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fcount) VALUES
  (31, 100, 10, 2025001, 2025002, 1001, 7, 1, 0, 0, 500, 500, 0, 0, 500, 500, 0, 0, 500, 500, 1),
  (32, 100, 10, 2025002, 999999999, 1001, 7, 1, 500, 500, 200, 200, 0, 0, 700, 700, 0, 0, 700, 700, 1),
  (33, 100, 10, 2025001, 2025002, 6001, 7, 1, 0, 0, 0, 0, 500, 500, 0, 0, 500, 500, -500, -500, 1),
  (34, 100, 10, 2025002, 999999999, 6001, 7, 1, -500, -500, 0, 0, 200, 200, 0, 0, 700, 700, -700, -700, 1);
INSERT INTO t_gl_cashflow (fid, forgid, fbooktypeid, fperiodid, fendperiodid, fcfitemid, fcurrencyid, famount, fyearamount, fcount) VALUES
  (41, 100, 10, 2025001, 2025002, 501, 1, 500, 500, 1),
  (42, 100, 10, 2025002, 999999999, 501, 1, 200, 700, 1);
UPDATE t_gl_voucherentry SET foriginaldebit = 300, flocaldebit = 300, fmaincfamount = 300 WHERE fentryid = 21;
UPDATE t_gl_voucherentry SET foriginalcredit = 300, flocalcredit = 300 WHERE fentryid = 22;
