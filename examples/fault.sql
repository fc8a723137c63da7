-- Seeds one fault for each check into examples/checks.sql: a balance row and a cash-flow row that
-- disagree with their vouchers, an entry with a cash-flow assist group on an item without assist
-- dimensions, and an entry whose org and period were never filled.
UPDATE t_gl_balance SET fdebitlocal = 250 WHERE fid = 32;
UPDATE t_gl_cashflow SET famount = 180 WHERE fid = 42;
INSERT INTO t_gl_voucherentry (fentryid, fid, fseq, forgid, fperiodid, faccountid, fcurrencyid, fmaincfitemid, fmaincfassgrpid) VALUES
  (13, 1, 3, 100, 2025001, 1001, 1, 501, 9);
UPDATE t_gl_voucherentry SET forgid = 0, fperiodid = 0 WHERE fentryid = 12;
