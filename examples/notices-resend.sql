-- On top of notices.sql: assist-accounting notices sent earlier for voucher 1, when its receivable entry (12) was
-- 800 and Beta had already checked it, and for an entry (13) since removed from the voucher. Sending again updates
-- the pair of entry 12 (keeping its check state) and deletes the pair of entry 13.
INSERT INTO t_gl_acnotice (fid, fbillno, fbillstatus, forgid, fsendorgid, freceiveorgid, fpeerorgid, fnoticetype, faccountid,
    famount, flocamount, fvoucherid, fvoucherentryid, fcheckstatus) VALUES
  (1, 'JV 00012', 'C', 100, 100, 200, 200, '1', 1122, 800, 800, 1, 12, '1'),
  (2, 'JV 00012', 'C', 200, 100, 200, 100, '0', 1122, 800, 800, 1, 12, '1'),
  (3, 'JV 00013', 'C', 100, 100, 200, 200, '1', 1122, 50, 50, 1, 13, '0'),
  (4, 'JV 00013', 'C', 200, 100, 200, 100, '0', 1122, 50, 50, 1, 13, '0');
