-- Assist base data: org 100 with its internal business partner 300, supplier 401 (master 400) and
-- customer 501 (master 500); partner 301 with supplier 402 and no org; a disabled supplier 403 of org 100.
-- Assist types f0001 (customers), f0002 (suppliers), f0003 (text). Org trees: the default business view
-- (02) with leaves 110 and 120 under 100, a non-default 02 view, and the default admin view (01).
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'O100', 'Group'), (110, 'O110', 'Plant'), (120, 'O120', 'Shop');
INSERT INTO t_bd_bizpartner (fid, fnumber, fname, finternal_companyid) VALUES (300, 'P300', 'Group', 100), (301, 'P301', 'Outside', 0);
INSERT INTO t_bd_supplier (fid, fmasterid, fnumber, fbizpartnerid, finternal_companyid, fenable) VALUES
  (401, 400, 'S401', 300, 100, '1'), (402, 402, 'S402', 301, 0, '1'), (403, 403, 'S403', 0, 100, '0');
INSERT INTO t_bd_customer (fid, fmasterid, fnumber, fbizpartnerid, finternal_companyid) VALUES (501, 500, 'C501', 300, 100);
INSERT INTO t_meta_entityobject (fid, fnumber) VALUES (1, 'bd_customer'), (2, 'bd_supplier');
INSERT INTO t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesourceid) VALUES
  (1, 'A01', 'Customer', 'f0001', '1', 1), (2, 'A02', 'Supplier', 'f0002', '1', 2), (3, 'A03', 'Note', 'f0003', '3', 0);
INSERT INTO t_org_viewschema (fid, ftreetype, fisdefault) VALUES (1, '01', '1'), (2, '02', '1'), (3, '02', '0');
INSERT INTO t_org_structure (fid, forgid, fviewid, fisleaf) VALUES
  (1, 100, 2, '0'), (2, 110, 2, '1'), (3, 120, 2, '1'), (4, 100, 3, '1'), (5, 100, 1, '1');
