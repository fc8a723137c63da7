-- Seeds into examples/reciprocal.sql one fault of each kind the current-account checks find; the row ids name the
-- unit's code (3xx rows, 2xx logs, voucher 3x with entry 3x1 on account 1122 unless said):
--  0 row 300 of an entry that is gone        1 row 301 on account 2202       2 row 302 with assist group 6
--  3 row 303 of 55 for an entry of 50        4 entry 341 (on 2202) without a row
--  5 row 305 of period 2025001, before the end-init period
--  6 row 306 partly written off (log 206 against row 307) but with status 0
--  7 row 308 fully written off without a log
--  8 row 309: amount 100, balance 50, but only 30 written off (log 208 against row 310)
--  9 log 209 writes row 311 (on 1122) off against row 312 (on 2202)
-- 10 log 210 writes row 313 off against row 399, which does not exist
INSERT INTO t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillstatus, fnumber, flocalcurid) VALUES
  (31, 100, 10, 2025002, 'C', 'V031', 1), (32, 100, 10, 2025002, 'C', 'V032', 1), (33, 100, 10, 2025002, 'C', 'V033', 1),
  (34, 100, 10, 2025002, 'C', 'V034', 1), (35, 100, 10, 2025001, 'C', 'V035', 1), (36, 100, 10, 2025002, 'C', 'V036', 1),
  (37, 100, 10, 2025002, 'C', 'V037', 1), (38, 100, 10, 2025002, 'C', 'V038', 1), (39, 100, 10, 2025002, 'C', 'V039', 1),
  (40, 100, 10, 2025002, 'C', 'V040', 1), (41, 100, 10, 2025002, 'C', 'V041', 1), (42, 100, 10, 2025002, 'C', 'V042', 1),
  (43, 100, 10, 2025002, 'C', 'V043', 1);
INSERT INTO t_gl_voucherentry (fentryid, fid, forgid, fperiodid, faccountid, fassgrpid, fcurrencyid, foriginaldebit, flocaldebit, foriginalcredit, flocalcredit) VALUES
  (311, 31, 100, 2025002, 1122, 5, 1, 30, 30, 0, 0), (321, 32, 100, 2025002, 1122, 5, 1, 40, 40, 0, 0),
  (331, 33, 100, 2025002, 1122, 5, 1, 50, 50, 0, 0), (341, 34, 100, 2025002, 2202, 0, 1, 0, 0, 60, 60),
  (351, 35, 100, 2025001, 1122, 5, 1, 70, 70, 0, 0), (361, 36, 100, 2025002, 1122, 5, 1, 80, 80, 0, 0),
  (371, 37, 100, 2025002, 1122, 5, 1, 0, 0, 50, 50), (381, 38, 100, 2025002, 1122, 5, 1, 90, 90, 0, 0),
  (391, 39, 100, 2025002, 1122, 5, 1, 100, 100, 0, 0), (401, 40, 100, 2025002, 1122, 5, 1, 0, 0, 30, 30),
  (411, 41, 100, 2025002, 1122, 5, 1, 10, 10, 0, 0), (421, 42, 100, 2025002, 2202, 5, 1, 0, 0, 10, 10),
  (431, 43, 100, 2025002, 1122, 5, 1, 40, 40, 0, 0);
INSERT INTO t_gl_acccurrent (fid, forgid, fbooktypeid, fperiodid, facctableid, faccountid, fassgrpid, fcurrencyid, flocalcurrencyid, famountfor, famountbalfor, famount, famountbal, fstatus, fvchentryid, fvoucherid) VALUES
  (300, 100, 10, 2025002, 7, 1122, 5, 1, 1, 20, 20, 20, 20, '0', 999, 9),
  (301, 100, 10, 2025002, 7, 2202, 5, 1, 1, 30, 30, 30, 30, '0', 311, 31),
  (302, 100, 10, 2025002, 7, 1122, 6, 1, 1, 40, 40, 40, 40, '0', 321, 32),
  (303, 100, 10, 2025002, 7, 1122, 5, 1, 1, 55, 55, 55, 55, '0', 331, 33),
  (305, 100, 10, 2025001, 7, 1122, 5, 1, 1, 70, 70, 70, 70, '0', 351, 35),
  (306, 100, 10, 2025002, 7, 1122, 5, 1, 1, 80, 30, 80, 30, '0', 361, 36),
  (307, 100, 10, 2025002, 7, 1122, 5, 1, 1, -50, 0, -50, 0, '2', 371, 37),
  (308, 100, 10, 2025002, 7, 1122, 5, 1, 1, 90, 0, 90, 0, '2', 381, 38),
  (309, 100, 10, 2025002, 7, 1122, 5, 1, 1, 100, 50, 100, 50, '1', 391, 39),
  (310, 100, 10, 2025002, 7, 1122, 5, 1, 1, -30, 0, -30, 0, '2', 401, 40),
  (311, 100, 10, 2025002, 7, 1122, 5, 1, 1, 10, 0, 10, 0, '2', 411, 41),
  (312, 100, 10, 2025002, 7, 2202, 5, 1, 1, -10, 0, -10, 0, '2', 421, 42),
  (313, 100, 10, 2025002, 7, 1122, 5, 1, 1, 40, 25, 40, 25, '1', 431, 43);
INSERT INTO t_gl_reciprocal_log (fid, forgid, fbooktypeid, faccountid, fcurrencyid, fbuyerentryid, fwriteoffentryid, famountfor, famount) VALUES
  (206, 100, 10, 1122, 1, 306, 307, 50, 50), (208, 100, 10, 1122, 1, 309, 310, 30, 30),
  (209, 100, 10, 1122, 1, 311, 312, 10, 10), (210, 100, 10, 1122, 1, 313, 399, 15, 15);
