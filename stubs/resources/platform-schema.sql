-- Stand-in: the platform's and the base-data module's tables (only the columns the module names).
CREATE TABLE t_bd_accountbooks (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbookstypeid BIGINT DEFAULT 0,
    fbasecurrencyid BIGINT DEFAULT 0, fstartperiodid BIGINT DEFAULT 0, fcurperiodid BIGINT DEFAULT 0,
    fperiodtypeid BIGINT DEFAULT 0, fexratetableid BIGINT DEFAULT 0, faccounttableid BIGINT DEFAULT 0,
    fcashinitperiodid BIGINT DEFAULT 0, fisendinit CHAR(1) DEFAULT '0', fenable CHAR(1) DEFAULT '1',
    fisbizunit CHAR(1) DEFAULT '0', faccountingsysid BIGINT DEFAULT 0, fyearprofitacctid BIGINT DEFAULT 0,
    fisendinitcashflow CHAR(1) DEFAULT '0');
CREATE TABLE t_bd_accountbooks_assetbook (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT DEFAULT 0);
CREATE TABLE t_bd_account (fid BIGINT PRIMARY KEY, fmasterid BIGINT DEFAULT 0, fnumber VARCHAR(50), fname VARCHAR(100),
    faccounttableid BIGINT DEFAULT 0, faccounttypeid BIGINT DEFAULT 0, faccheck CHAR(1) DEFAULT '0',
    flongnumber VARCHAR(255), fparentid BIGINT DEFAULT 0, flevel INT DEFAULT 1, fisleaf CHAR(1) DEFAULT '1',
    fenable CHAR(1) DEFAULT '1', fstartdate TIMESTAMP, fenddate TIMESTAMP, fischangecurrency CHAR(1) DEFAULT '0',
    fiscash CHAR(1) DEFAULT '0', fisbank CHAR(1) DEFAULT '0', fiscashequivalent CHAR(1) DEFAULT '0',
    facctcurrency VARCHAR(20), fisassist CHAR(1) DEFAULT '0', fdc VARCHAR(2) DEFAULT '1', fisqty CHAR(1) DEFAULT '0',
    facnotice CHAR(1) DEFAULT '0', facnoticesource VARCHAR(50), ffullname VARCHAR(255));
CREATE TABLE t_bd_accounttype (fid BIGINT PRIMARY KEY, faccounttype CHAR(1) DEFAULT '0');
CREATE TABLE t_bd_period (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fperiodyear INT DEFAULT 0, fperiodnumber INT DEFAULT 0,
    fisadjustperiod CHAR(1) DEFAULT '0', fperiodtypeid BIGINT DEFAULT 0, fbegindate TIMESTAMP, fenddate TIMESTAMP);
CREATE TABLE t_org_org (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
CREATE TABLE t_bd_currency (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100), famtprecision INT DEFAULT 2);
CREATE TABLE t_bd_accountbookstype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
    faccounttype CHAR(1) DEFAULT '1');
CREATE TABLE t_meta_entityobject (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50));
CREATE TABLE t_bd_tempvoucher (fid BIGINT PRIMARY KEY, fvoucherid BIGINT DEFAULT 0);
CREATE TABLE t_bd_tempvouchercf (fid BIGINT PRIMARY KEY, fvoucherid BIGINT DEFAULT 0);
CREATE TABLE t_bd_accountbooks_policybook (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT DEFAULT 0);
CREATE TABLE t_bd_accountbooks_costaccount (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT DEFAULT 0);
CREATE TABLE t_bd_accountbooks_casorg (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT DEFAULT 0);
CREATE TABLE t_bd_accountbooks_aporg (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT DEFAULT 0);
CREATE TABLE t_bd_accounttableref (fid BIGINT PRIMARY KEY, fmasterid BIGINT DEFAULT 0, foldacttableid BIGINT DEFAULT 0,
    fnewacttableid BIGINT DEFAULT 0, fenabledate TIMESTAMP);
CREATE TABLE t_bd_accttabref_record (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, faccountrefid BIGINT DEFAULT 0,
    fenablestatus CHAR(1) DEFAULT 'A');
CREATE TABLE t_fa_assetbook (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0, fperiodtypeid BIGINT DEFAULT 0, fcurperiodid BIGINT DEFAULT 0);
CREATE TABLE t_ar_init (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0, fpolicyid BIGINT DEFAULT 0,
    fperiodtypeid BIGINT DEFAULT 0, fcurperiodid BIGINT DEFAULT 0);
CREATE TABLE t_ar_policy (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0);
CREATE TABLE t_cal_sysctrlentity (fid BIGINT PRIMARY KEY);
CREATE TABLE t_cal_sysctrlentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fcostaccountid BIGINT DEFAULT 0,
    fcalpolicyid BIGINT DEFAULT 0, fcurrentperiodid BIGINT DEFAULT 0);
CREATE TABLE t_cal_calpolicy (fid BIGINT PRIMARY KEY, fperiodtypeid BIGINT DEFAULT 0);
CREATE TABLE t_cas_cashmgtinit (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fperiodtypeid BIGINT DEFAULT 0,
    fcurrentperiodid BIGINT DEFAULT 0);
CREATE TABLE t_ap_init (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fperiodtypeid BIGINT DEFAULT 0, fcurperiodid BIGINT DEFAULT 0,
    fisfinishinit CHAR(1) DEFAULT '0');
CREATE TABLE t_fcm_checkitem (fid BIGINT PRIMARY KEY, fappid VARCHAR(50), fsubbizappid VARCHAR(50), forgid BIGINT DEFAULT 0,
    fnumber VARCHAR(50), fiseffective CHAR(1) DEFAULT '1');
CREATE TABLE t_bd_asstacttype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100), fflexfield VARCHAR(50),
    fvaluetype CHAR(1) DEFAULT '1', fvaluesourceid BIGINT DEFAULT 0, fassistanttypeid BIGINT DEFAULT 0,
    fdisplayprop CHAR(1), fvaluecondition VARCHAR(255));
CREATE TABLE t_bd_bizpartner (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
    finternal_companyid BIGINT DEFAULT 0, fenable CHAR(1) DEFAULT '1');
CREATE TABLE t_bd_supplier (fid BIGINT PRIMARY KEY, fmasterid BIGINT DEFAULT 0, fnumber VARCHAR(50), fname VARCHAR(100),
    fbizpartnerid BIGINT DEFAULT 0, finternal_companyid BIGINT DEFAULT 0, fenable CHAR(1) DEFAULT '1');
CREATE TABLE t_bd_customer (fid BIGINT PRIMARY KEY, fmasterid BIGINT DEFAULT 0, fnumber VARCHAR(50), fname VARCHAR(100),
    fbizpartnerid BIGINT DEFAULT 0, finternal_companyid BIGINT DEFAULT 0, fenable CHAR(1) DEFAULT '1');
CREATE TABLE t_bd_material (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
CREATE TABLE t_bd_customergroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100), fparentid BIGINT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1', flevel INT DEFAULT 1, flongnumber VARCHAR(255));
CREATE TABLE t_bd_customergroupdetail (fid BIGINT PRIMARY KEY, fgroupid BIGINT DEFAULT 0, fcustomerid BIGINT DEFAULT 0, fstandardid BIGINT DEFAULT 0);
CREATE TABLE t_bd_suppliergroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100), fparentid BIGINT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1', flevel INT DEFAULT 1, flongnumber VARCHAR(255));
CREATE TABLE t_bd_suppliergroupdetail (fid BIGINT PRIMARY KEY, fgroupid BIGINT DEFAULT 0, fsupplierid BIGINT DEFAULT 0, fstandardid BIGINT DEFAULT 0);
CREATE TABLE t_bd_materialgroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100), fparentid BIGINT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1', flevel INT DEFAULT 1, flongnumber VARCHAR(255));
CREATE TABLE t_bd_materialgroupdetail (fid BIGINT PRIMARY KEY, fgroupid BIGINT DEFAULT 0, fmaterialid BIGINT DEFAULT 0, fstandardid BIGINT DEFAULT 0);
CREATE TABLE t_org_structure (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fviewid BIGINT DEFAULT 0,
    fisleaf CHAR(1) DEFAULT '1', fparentid BIGINT DEFAULT 0, flevel INT DEFAULT 1, flongnumber VARCHAR(255));
CREATE TABLE t_org_viewschema (fid BIGINT PRIMARY KEY, ftreetype VARCHAR(10), fisdefault CHAR(1) DEFAULT '0');
CREATE TABLE t_bas_sysparam (fappid VARCHAR(20), forgid BIGINT DEFAULT 0, fkey VARCHAR(50), fvalue VARCHAR(255));
CREATE TABLE t_bd_accountcurrency (fentryid BIGINT PRIMARY KEY, fid BIGINT, fcurrencyid BIGINT DEFAULT 0);
CREATE TABLE t_bd_accountcheckitem (fentryid BIGINT PRIMARY KEY, fid BIGINT, fasstactitemid BIGINT DEFAULT 0);
CREATE TABLE t_bd_exrate (fid BIGINT PRIMARY KEY, fexratetableid BIGINT DEFAULT 0, forgcurid BIGINT DEFAULT 0,
    fcurid BIGINT DEFAULT 0, fexrate DECIMAL(23,10) DEFAULT 0, fquotation CHAR(1) DEFAULT '0', feffectdate TIMESTAMP,
    fexpirydate TIMESTAMP);
CREATE TABLE t_bas_assistantdatagroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
CREATE TABLE t_bas_assistantdata_detail (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100), fgroupid BIGINT DEFAULT 0);
