-- Tax reports of a parent org (100) and its two child orgs (201, 202), book type 10, account table 7, period
-- 2025002. Every org has the same sheets: assets A1 + A2 = A3, liabilities E1 + E2 = E3, income I1 - I2 - I3 = I4;
-- the parent's expressions say so. Org 202's stored asset total is stale and its liabilities report lacks a row.
INSERT INTO t_bd_accountbooks (fid, forgid, fbookstypeid, faccounttableid) VALUES (1000, 100, 10, 7);
INSERT INTO t_gl_taxbalsheet (fid, forgid, faccounttableid, fbooktypeid) VALUES (1, 100, 7, 10), (2, 201, 7, 10), (3, 202, 7, 10);
INSERT INTO t_gl_taxbalsheet_asset (fentryid, fid, frowid, fseq, fasset)
  SELECT s.fid * 10 + r.seq, s.fid, r.rowid, r.seq, r.item FROM t_gl_taxbalsheet s,
  (VALUES ('A1', 1, 11), ('A2', 2, 12), ('A3', 3, 19)) AS r(rowid, seq, item);
INSERT INTO t_gl_taxbalsheet_equity (fentryid, fid, frowid, fseq, fequity)
  SELECT s.fid * 10 + r.seq, s.fid, r.rowid, r.seq, r.item FROM t_gl_taxbalsheet s,
  (VALUES ('E1', 1, 21), ('E2', 2, 22), ('E3', 3, 29)) AS r(rowid, seq, item);
INSERT INTO t_gl_taxincome (fid, forgid, faccounttableid, fbooktypeid, ftype, frowid, fbalrowid, fproject)
  SELECT o.org * 10 + r.seq, o.org, 7, 10, 'income', r.rowid, r.seq, r.item FROM (VALUES (100), (201), (202)) AS o(org),
  (VALUES ('I1', 1, 41), ('I2', 2, 42), ('I3', 3, 43), ('I4', 4, 49)) AS r(rowid, seq, item);
-- The parent's total cells (row, column): each adds up its items with their signs.
INSERT INTO t_gl_taxreportexp (fid, forgid, faccounttableid, fbooktypeid, ftype, fbalrowid, fcolumnkey, fitemid, fsign, fistotalrow, ffetchrule)
  SELECT ROW_NUMBER() OVER (), 100, 7, 10, e.*, '1', 'sum' FROM (VALUES
  ('balancesheet', '3', '1', 11, '+'), ('balancesheet', '3', '1', 12, '+'), ('balancesheet', '3', '2', 11, '+'),
  ('balancesheet', '3', '2', 12, '+'), ('balancesheet', '3', '3', 21, '+'), ('balancesheet', '3', '3', 22, '+'),
  ('balancesheet', '3', '4', 21, '+'), ('balancesheet', '3', '4', 22, '+'), ('income', '4', '1', 41, '+'),
  ('income', '4', '1', 42, '-'), ('income', '4', '1', 43, '-'), ('income', '4', '2', 41, '+'),
  ('income', '4', '2', 42, '-'), ('income', '4', '2', 43, '-')) AS e(type, brow, col, item, sign);
INSERT INTO t_gl_taxreportvalue (fid, forgid, fbooktypeid, fperiodid, fentitytype, fseq, famount1, famount2) VALUES
  (1, 201, 10, 2025002, 'assetentryentity', 1, 100, 80), (2, 201, 10, 2025002, 'assetentryentity', 2, 50, 40),
  (3, 201, 10, 2025002, 'assetentryentity', 3, 150, 120), (4, 202, 10, 2025002, 'assetentryentity', 1, 30, 20),
  (5, 202, 10, 2025002, 'assetentryentity', 2, 45, 25), (6, 202, 10, 2025002, 'assetentryentity', 3, 70, 45),
  (7, 201, 10, 2025002, 'equityentryentity', 1, 60, 50), (8, 201, 10, 2025002, 'equityentryentity', 2, 10, 5),
  (9, 201, 10, 2025002, 'equityentryentity', 3, 70, 55), (10, 202, 10, 2025002, 'equityentryentity', 1, 20, 10),
  (11, 202, 10, 2025002, 'equityentryentity', 2, 5, 5),
  (12, 201, 10, 2025002, 'income', 1, 500, 900), (13, 201, 10, 2025002, 'income', 2, 300, 600),
  (14, 201, 10, 2025002, 'income', 3, 20, 30), (15, 201, 10, 2025002, 'income', 4, 180, 270),
  (16, 202, 10, 2025002, 'income', 1, 200, 400), (17, 202, 10, 2025002, 'income', 2, 120, 250),
  (18, 202, 10, 2025002, 'income', 3, 10, 20), (19, 202, 10, 2025002, 'income', 4, 70, 130);
