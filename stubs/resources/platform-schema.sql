-- Stand-in: the platform's and the base-data module's tables (only the columns the module names).
CREATE TABLE t_bd_accountbooks (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbookstypeid BIGINT DEFAULT 0,
    fbasecurrencyid BIGINT DEFAULT 0, fstartperiodid BIGINT DEFAULT 0, fcurperiodid BIGINT DEFAULT 0);
CREATE TABLE t_bd_account (fid BIGINT PRIMARY KEY, fmasterid BIGINT DEFAULT 0, fnumber VARCHAR(50), fname VARCHAR(100),
    faccounttableid BIGINT DEFAULT 0, faccounttypeid BIGINT DEFAULT 0, faccheck CHAR(1) DEFAULT '0');
CREATE TABLE t_bd_accounttype (fid BIGINT PRIMARY KEY, faccounttype CHAR(1) DEFAULT '0');
CREATE TABLE t_bd_period (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fperiodyear INT DEFAULT 0, fperiodnumber INT DEFAULT 0,
    fisadjustperiod CHAR(1) DEFAULT '0', fperiodtypeid BIGINT DEFAULT 0, fbegindate TIMESTAMP, fenddate TIMESTAMP);
