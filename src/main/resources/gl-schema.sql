-- The module's own tables (only the columns the code names). Ids bigint, amounts decimal, flags char(1).
CREATE TABLE t_gl_voucher (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0, fperiodid BIGINT DEFAULT 0,
    fbookid BIGINT DEFAULT 0, fbillstatus CHAR(1) DEFAULT 'A', fsourcetype CHAR(1) DEFAULT '0', fnumber VARCHAR(50),
    flocalcurid BIGINT DEFAULT 0, fvouchertypeid BIGINT DEFAULT 0, fbizdate TIMESTAMP, fbookeddate TIMESTAMP,
    fdescription VARCHAR(255), fvdescription VARCHAR(255), fattachment INT DEFAULT 0,
    fdebitlocamount DECIMAL(23,10) DEFAULT 0, fcreditlocamount DECIMAL(23,10) DEFAULT 0, fsourcebill BIGINT DEFAULT 0,
    fsourcesysid VARCHAR(50), fsourcebilltypeid VARCHAR(50), fcreatorid BIGINT DEFAULT 0, fauditorid BIGINT DEFAULT 0,
    fcashierid BIGINT DEFAULT 0, fposterid BIGINT DEFAULT 0, fmainstatus CHAR(1) DEFAULT '0', fsuppstatus CHAR(1) DEFAULT '0',
    fagainsttype CHAR(1) DEFAULT '0');
CREATE TABLE t_gl_voucherentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0, forgid BIGINT DEFAULT 0, fperiodid BIGINT DEFAULT 0,
    faccountid BIGINT DEFAULT 0, fassgrpid BIGINT DEFAULT 0, fmeasureunitid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0,
    foriginaldebit DECIMAL(23,10) DEFAULT 0, foriginalcredit DECIMAL(23,10) DEFAULT 0, flocaldebit DECIMAL(23,10) DEFAULT 0,
    flocalcredit DECIMAL(23,10) DEFAULT 0, fquantity DECIMAL(23,10) DEFAULT 0, fentrydc VARCHAR(2) DEFAULT '1',
    fmaincfitemid BIGINT DEFAULT 0, fmaincfamount DECIMAL(23,10) DEFAULT 0, fmaincfassgrpid BIGINT DEFAULT 0,
    fsuppcfitemid BIGINT DEFAULT 0, fsuppcfamount DECIMAL(23,10) DEFAULT 0, fdescription VARCHAR(255),
    foriamount DECIMAL(23,10) DEFAULT 0, flocalrate DECIMAL(23,10) DEFAULT 1);
CREATE TABLE t_gl_cashflowitem (fid BIGINT PRIMARY KEY, fmasterid BIGINT DEFAULT 0, fnumber VARCHAR(50), fname VARCHAR(100),
    fisassist CHAR(1) DEFAULT '0', fparentid BIGINT DEFAULT 0, fisleaf CHAR(1) DEFAULT '1', fdirection CHAR(1),
    fisdealactivity CHAR(1) DEFAULT '0', fisprefit CHAR(1) DEFAULT '0', fnotice CHAR(1) DEFAULT '0', fassisttypeid BIGINT DEFAULT 0);
CREATE TABLE t_gl_balance (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0, fperiodid BIGINT DEFAULT 0,
    fendperiodid BIGINT DEFAULT 0, faccountid BIGINT DEFAULT 0, faccounttableid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0,
    fassgrpid BIGINT DEFAULT 0, fmeasureunitid BIGINT DEFAULT 0,
    fbeginfor DECIMAL(23,10) DEFAULT 0, fbeginlocal DECIMAL(23,10) DEFAULT 0, fbeginqty DECIMAL(23,10) DEFAULT 0,
    fdebitfor DECIMAL(23,10) DEFAULT 0, fcreditfor DECIMAL(23,10) DEFAULT 0, fdebitlocal DECIMAL(23,10) DEFAULT 0,
    fcreditlocal DECIMAL(23,10) DEFAULT 0, fdebitqty DECIMAL(23,10) DEFAULT 0, fcreditqty DECIMAL(23,10) DEFAULT 0,
    fyeardebitfor DECIMAL(23,10) DEFAULT 0, fyearcreditfor DECIMAL(23,10) DEFAULT 0, fyeardebitlocal DECIMAL(23,10) DEFAULT 0,
    fyearcreditlocal DECIMAL(23,10) DEFAULT 0, fyeardebitqty DECIMAL(23,10) DEFAULT 0, fyearcreditqty DECIMAL(23,10) DEFAULT 0,
    fendfor DECIMAL(23,10) DEFAULT 0, fendlocal DECIMAL(23,10) DEFAULT 0, fendqty DECIMAL(23,10) DEFAULT 0, fcount INT DEFAULT 0);
CREATE TABLE t_gl_cashflow (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0, fperiodid BIGINT DEFAULT 0,
    fendperiodid BIGINT DEFAULT 0, fcfitemid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0, fassgrpid BIGINT DEFAULT 0,
    famount DECIMAL(23,10) DEFAULT 0, fyearamount DECIMAL(23,10) DEFAULT 0, fcount INT DEFAULT 0);
CREATE TABLE t_gl_vouchertype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100));
CREATE TABLE t_gl_assist_bd (fid BIGINT, fhg BIGINT DEFAULT 0, fasstype VARCHAR(50), fassval BIGINT DEFAULT 0);
CREATE TABLE t_gl_assist_txt (fid BIGINT, fhg BIGINT DEFAULT 0, fasstype VARCHAR(50), fassval VARCHAR(255));
CREATE TABLE t_gl_acnotice (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100), fbillstatus CHAR(1), fcreatorid BIGINT DEFAULT 0,
    fmodifierid BIGINT DEFAULT 0, fauditorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fauditdate TIMESTAMP,
    fbookeddate TIMESTAMP, fbooktypeid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0, fsendorgid BIGINT DEFAULT 0,
    freceiveorgid BIGINT DEFAULT 0, fpeerorgid BIGINT DEFAULT 0, fnoticetype CHAR(1), faccountid BIGINT DEFAULT 0,
    fassgrp VARCHAR(255), fentrydc VARCHAR(2), fdescription VARCHAR(255), fcurrencyid BIGINT DEFAULT 0,
    famount DECIMAL(23,10) DEFAULT 0, flocalcurid BIGINT DEFAULT 0, flocamount DECIMAL(23,10) DEFAULT 0,
    fvoucherid BIGINT DEFAULT 0, fvoucherentryid BIGINT DEFAULT 0, fcheckstatus CHAR(1) DEFAULT '0', fcheckout CHAR(1) DEFAULT '0');
CREATE TABLE t_gl_cfnotice (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100), fbillstatus CHAR(1), fcreatorid BIGINT DEFAULT 0,
    fmodifierid BIGINT DEFAULT 0, fauditorid BIGINT DEFAULT 0, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fauditdate TIMESTAMP,
    fbookeddate TIMESTAMP, fbooktypeid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0, fsendorgid BIGINT DEFAULT 0,
    freceiveorgid BIGINT DEFAULT 0, fpeerorgid BIGINT DEFAULT 0, fnoticetype CHAR(1), fmaincfitemid BIGINT DEFAULT 0,
    fentrydc VARCHAR(2), fdescription VARCHAR(255), fcurrencyid BIGINT DEFAULT 0, famount DECIMAL(23,10) DEFAULT 0,
    fvoucherid BIGINT DEFAULT 0, fvoucherentryid BIGINT DEFAULT 0, fcheckstatus CHAR(1) DEFAULT '0', fcheckout CHAR(1) DEFAULT '0');
CREATE TABLE t_gl_balance_log (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0, fperiodid BIGINT DEFAULT 0,
    faccounttableid BIGINT DEFAULT 0, faccountid BIGINT DEFAULT 0, fassgrpid BIGINT DEFAULT 0, fmeasureunitid BIGINT DEFAULT 0,
    fcurrencyid BIGINT DEFAULT 0, fdebitfor DECIMAL(23,10) DEFAULT 0, fcreditfor DECIMAL(23,10) DEFAULT 0,
    fdebitlocal DECIMAL(23,10) DEFAULT 0, fcreditlocal DECIMAL(23,10) DEFAULT 0, fdebitqty DECIMAL(23,10) DEFAULT 0,
    fcreditqty DECIMAL(23,10) DEFAULT 0, fcount INT DEFAULT 0, fvoucherid BIGINT DEFAULT 0, fcalculated CHAR(1) DEFAULT '0');
CREATE TABLE t_gl_cashflow_log (fid BIGINT PRIMARY KEY, fcreatetime TIMESTAMP, fvoucherid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0,
    fbooktypeid BIGINT DEFAULT 0, fperiodid BIGINT DEFAULT 0, fcfitemid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0,
    fassgrpid BIGINT DEFAULT 0, famount DECIMAL(23,10) DEFAULT 0, fcount INT DEFAULT 0, foperation VARCHAR(20),
    fcalculated CHAR(1) DEFAULT '0');
CREATE TABLE t_gl_reverserelation (fid BIGINT PRIMARY KEY, fsrcentityid BIGINT DEFAULT 0, ftargentityid BIGINT DEFAULT 0,
    fiseffective CHAR(1) DEFAULT '1', fagainsttype CHAR(1) DEFAULT '1');
CREATE TABLE t_gl_carryover_record (fid BIGINT PRIMARY KEY, fvoucherid BIGINT DEFAULT 0, fvoucherentryid BIGINT DEFAULT 0,
    forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0, faccountid BIGINT DEFAULT 0, fassgrpid BIGINT DEFAULT 0,
    fcurrencyid BIGINT DEFAULT 0, fmeasureunitid BIGINT DEFAULT 0);
CREATE TABLE t_gl_openedperiod (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0, fperiodid BIGINT DEFAULT 0);
CREATE TABLE t_gl_book_version (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0,
    fenableperiodid BIGINT DEFAULT 0, foldaccttabid BIGINT DEFAULT 0, faccounttableid BIGINT DEFAULT 0, fenabledate TIMESTAMP);
CREATE TABLE t_gl_assist (fid BIGINT PRIMARY KEY, fvalue VARCHAR(2000));
CREATE TABLE t_gl_acccurrent (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0, fperiodid BIGINT DEFAULT 0,
    facctableid BIGINT DEFAULT 0, faccountid BIGINT DEFAULT 0, fassgrpid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0,
    flocalcurrencyid BIGINT DEFAULT 0, famountfor DECIMAL(23,10) DEFAULT 0, famountbalfor DECIMAL(23,10) DEFAULT 0,
    famount DECIMAL(23,10) DEFAULT 0, famountbal DECIMAL(23,10) DEFAULT 0, fbizdate TIMESTAMP, fbookeddate TIMESTAMP,
    fexpiredate TIMESTAMP, feffectivedate TIMESTAMP, funeffectivedate TIMESTAMP, fcreatetime TIMESTAMP, fbiznum VARCHAR(80),
    fdescription VARCHAR(255), fstatus CHAR(1) DEFAULT '0', fsourcetype CHAR(1) DEFAULT '0', fvchentryid BIGINT DEFAULT 0,
    fvoucherid BIGINT DEFAULT 0, fmasterid BIGINT DEFAULT 0);
CREATE TABLE t_gl_reciprocal_log (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0,
    faccountid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0, fbuyerentryid BIGINT DEFAULT 0, fwriteoffentryid BIGINT DEFAULT 0,
    famountfor DECIMAL(23,10) DEFAULT 0, famount DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_gl_reci_init_state (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0,
    faccounttableid BIGINT DEFAULT 0, faccountid BIGINT DEFAULT 0, fendinitperiod BIGINT DEFAULT 0, fisendinit CHAR(1) DEFAULT '0',
    fmodifierid BIGINT DEFAULT 0, fmodifydate TIMESTAMP);
-- Backup of repaired current-account rows (the time of the repair, then the row as it was) and the repair log.
CREATE TABLE t_gl_acccurrent_bak AS SELECT CAST(NULL AS TIMESTAMP) fbaktime, a.* FROM t_gl_acccurrent a WHERE 1 = 0;
CREATE TABLE t_gl_reci_repair_log (fid BIGINT PRIMARY KEY, fchecktype VARCHAR(10), frepairtime TIMESTAMP, fbackuptable VARCHAR(50),
    fmessage VARCHAR(2000), fstatus CHAR(1), fuserid BIGINT DEFAULT 0);
CREATE TABLE t_gl_taxbalsheet (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, faccounttableid BIGINT DEFAULT 0,
    fbooktypeid BIGINT DEFAULT 0);
CREATE TABLE t_gl_taxbalsheet_asset (fentryid BIGINT PRIMARY KEY, fid BIGINT, frowid VARCHAR(50), fseq INT DEFAULT 0,
    fasset BIGINT DEFAULT 0);
CREATE TABLE t_gl_taxbalsheet_equity (fentryid BIGINT PRIMARY KEY, fid BIGINT, frowid VARCHAR(50), fseq INT DEFAULT 0,
    fequity BIGINT DEFAULT 0);
CREATE TABLE t_gl_taxincome (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, faccounttableid BIGINT DEFAULT 0,
    fbooktypeid BIGINT DEFAULT 0, ftype VARCHAR(30), frowid VARCHAR(50), fbalrowid INT DEFAULT 0, fproject BIGINT DEFAULT 0);
CREATE TABLE t_gl_taxreportexp (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, faccounttableid BIGINT DEFAULT 0,
    fbooktypeid BIGINT DEFAULT 0, ftype VARCHAR(30), fbalrowid VARCHAR(20), fcolumnkey VARCHAR(10),
    fistotalrow CHAR(1) DEFAULT '0', ffetchrule VARCHAR(50), fitemid BIGINT DEFAULT 0, fsign VARCHAR(2) DEFAULT '+',
    fmasterid BIGINT DEFAULT 0);
CREATE TABLE t_gl_taxreportvalue (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0,
    fperiodid BIGINT DEFAULT 0, fentitytype VARCHAR(30), fseq INT DEFAULT 0, famount1 DECIMAL(23,10) DEFAULT 0,
    famount2 DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_gl_initacccurrent (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0, faccountid BIGINT DEFAULT 0,
    fassgrpid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0, famountfor DECIMAL(23,10) DEFAULT 0, famount DECIMAL(23,10) DEFAULT 0,
    fbizdate TIMESTAMP, fexpiredate TIMESTAMP, fbiznum VARCHAR(80), fdescription VARCHAR(255), freciprocalrecordid BIGINT DEFAULT 0,
    fmodifydate TIMESTAMP);
CREATE TABLE t_gl_presetcashflowitem (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, faccountid BIGINT DEFAULT 0,
    fdc VARCHAR(2) DEFAULT '1', fassgrpid BIGINT DEFAULT 0, fitemtype CHAR(1) DEFAULT '1', fcfitemid BIGINT DEFAULT 0);
CREATE TABLE t_gl_initcashflow (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbooktypeid BIGINT DEFAULT 0,
    fcfitemid BIGINT DEFAULT 0, fyearamount DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_gl_voucheramortacheme (fid BIGINT PRIMARY KEY, faccountbooksid BIGINT DEFAULT 0, fcurrencyid BIGINT DEFAULT 0,
    fvouchertypeid BIGINT DEFAULT 0, fdescription VARCHAR(255), famortstyle CHAR(1) DEFAULT '1', famortabstract VARCHAR(255),
    ftotalamount DECIMAL(23,10) DEFAULT 0, famortamount DECIMAL(23,10) DEFAULT 0, fstartperiodid BIGINT DEFAULT 0,
    fplanperiod INT DEFAULT 0);
CREATE TABLE t_gl_amort_target (fentryid BIGINT PRIMARY KEY, fid BIGINT, ftargetrowid VARCHAR(50), ftargetcurrencyid BIGINT DEFAULT 0,
    fplanamount DECIMAL(23,10) DEFAULT 0, frate DECIMAL(23,10) DEFAULT 1, fplandirection VARCHAR(2) DEFAULT '-1');
CREATE TABLE t_gl_amort_dest (fentryid BIGINT PRIMARY KEY, fid BIGINT, fdestrowid VARCHAR(50), fdestaccountid BIGINT DEFAULT 0,
    fdestcurrencyid BIGINT DEFAULT 0, fdestdirection VARCHAR(2) DEFAULT '1', fdesttype CHAR(1) DEFAULT '1',
    fdestratio DECIMAL(23,10) DEFAULT 0, fdestamount DECIMAL(23,10) DEFAULT 0, fdestlocal DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_gl_amort_detail (fentryid BIGINT PRIMARY KEY, fid BIGINT, fdetailrowid VARCHAR(50), fdetailaccountid BIGINT DEFAULT 0,
    fdetailassgrpid BIGINT DEFAULT 0, fdetailcurrencyid BIGINT DEFAULT 0, fdetailoritotal DECIMAL(23,10) DEFAULT 0,
    fdetailloctotal DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_gl_amort_policy (fentryid BIGINT PRIMARY KEY, fid BIGINT, fperioddetail VARCHAR(100000));
CREATE TABLE t_gl_amort_custompolicy (fentryid BIGINT PRIMARY KEY, fid BIGINT, fcperiodid BIGINT DEFAULT 0,
    fcamount DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_gl_finalprocess_assgrp (fid BIGINT PRIMARY KEY, frowid VARCHAR(50), fassgrpid BIGINT DEFAULT 0);
CREATE TABLE t_gl_adjexrate (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbookstypeid BIGINT DEFAULT 0,
    fvoucherdatetype CHAR(1) DEFAULT '1', fvoucherdesc VARCHAR(255), fbypl CHAR(1) DEFAULT '0', fplaccountid BIGINT DEFAULT 0,
    flossaccountid BIGINT DEFAULT 0, fassgrpid BIGINT DEFAULT 0, flossassgrpid BIGINT DEFAULT 0, fsetaccountgroup CHAR(1) DEFAULT '1',
    fsetcuruencygroup CHAR(1) DEFAULT '1', fadjuststyle CHAR(1) DEFAULT '1', fnonegative CHAR(1) DEFAULT '0',
    fbybalancereverse CHAR(1) DEFAULT '0', fexratetableid BIGINT DEFAULT 0, fratemonthbtngrp CHAR(1) DEFAULT '1',
    fdate CHAR(1) DEFAULT '1', fpldirectionctrl VARCHAR(2) DEFAULT '0');
CREATE TABLE t_gl_adjexrate_acct (fentryid BIGINT PRIMARY KEY, fid BIGINT, floccheckbox CHAR(1) DEFAULT '1', faccountid BIGINT DEFAULT 0);
CREATE TABLE t_gl_adjexrate_asst (fentryid BIGINT PRIMARY KEY, fid BIGINT, ffieldnameid BIGINT DEFAULT 0, ftxtval VARCHAR(255));
CREATE TABLE t_gl_adjexrate_asstval (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT DEFAULT 0);
CREATE TABLE t_gl_adjexrate_cur (fentryid BIGINT PRIMARY KEY, fid BIGINT, floccurrencyid BIGINT DEFAULT 0, frate DECIMAL(23,10));
