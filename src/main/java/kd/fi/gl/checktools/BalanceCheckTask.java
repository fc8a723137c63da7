package kd.fi.gl.checktools;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.BalanceCheckHelper;

/**
 * 余额表校验：科目余额表和现金流量表
 */
public class BalanceCheckTask implements FIDataCheckTask {

    private static final Log logger = LogFactory.getLog("kd.fi.gl.checktools.BalanceCheckTask");

    @Override
    public boolean execute() {
        //过滤掉一些租户
        String tenantId = RequestContext.get().getTenantId();
        // These two tenants are skipped and always reported as passing.
        if (tenantId.equals("agilepre") || tenantId.equals("pretest")) {
            return true;
        }
        boolean checkResult = true;

        //检查余额表
        StringBuilder bal = new StringBuilder();
        // Each check only appends to its builder; a non-empty builder after the call is what marks
        // the check as failed.
        checkBalCurPeriod(bal);
        if (bal.length() > 0) {
            FIDataCheckUtil.saveResult("balancecheck", "gl", false,
                    ResManager.loadKDString("科目余额出现本期余额数据不对。", "BalanceCheckTask_0", "fi-gl-formplugin"),
                    "kd.fi.gl.checktools.BalanceCheckTask");
            checkResult = false;
        }

        //检查现金流量表
        StringBuilder cf = new StringBuilder();
        // The cash-flow check runs even when the balance check failed, so both results can be
        // saved in one run.
        checkCfBalCurPeriod(cf);
        if (cf.length() > 0) {
            FIDataCheckUtil.saveResult("balancecheck", "gl", false,
                    ResManager.loadKDString("现金流量出现本期余额数据不对。", "BalanceCheckTask_2", "fi-gl-formplugin"),
                    "kd.fi.gl.checktools.BalanceCheckTask");
            checkResult = false;
        }

        return checkResult;
    }

    private void checkCfBalCurPeriod(StringBuilder sb) {
        try {
            DynamicObjectCollection books = BalanceCheckHelper.getAllBooks(null);
            List<String> err = new ArrayList<>(100);
            for (DynamicObject book : books) {
                long org = book.getLong("org");
                long bt = book.getLong("bookstype");
                long startPid = book.getLong("startperiod");
                // The end period is taken from the helper using the book's current period, and
                // every period id from the start period up to it is checked.
                long endPid = BalanceCheckHelper.getMaxVchPeriodId(org, bt, book.getLong("curperiod"));

                // 查出账簿下期间列表
                QFilter startFilter = new QFilter("id", ">=", startPid);
                QFilter endFilter = new QFilter("id", "<=", endPid);

                // Periods are picked by id range alone, so this relies on period ids of the book
                // growing with time.
                DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", new QFilter[] { startFilter, endFilter },
                        "id");
                for (DynamicObject period : periods) {
                    checkCfitemFlow(sb, org, bt, period.getLong("id"));
                }
            }
            // err is never filled in this method, so only checkCfitemFlow and the catch below add to
            // sb here.
            if (!err.isEmpty()) {
                err.stream().forEach(a -> sb.append(a));
            }
        } catch (Exception e) {
            // Any failure is logged and added to sb, so a check that could not run is reported as
            // failed.
            logger.error("###### gl-acct-balance execute error!" + e.getMessage());
            sb.append("error:").append(e.getMessage()).append("\n");
        }
    }

    // 查最新快照（即需要核对的表），如果和计算的不一样，则打印结果
    private void checkCfitemFlow(StringBuilder sb, long orgId, long btId, long periodId) {
        // The inner derived set sums main and supplementary cash-flow amounts of statuses B and C
        // per org, book type, period, item, assist group and base currency, plus one row for the
        // fixed unassigned item built as credit minus debit over accounts of type '4', skipping
        // source type '1'. The snapshot rows of the book and period are joined LEFT OUTER, so a
        // snapshot row with no computed match is compared against zero.
        String sql = "SELECT b.fid,b.forgid,b.fassgrpid, b.fcfitemid,b.fperiodid,b.fendperiodid, v.famount,b.famount cfam,b.fyearamount yearam "
                + " FROM t_gl_cashflow b LEFT OUTER JOIN (select forgid,fbooktypeid,fcfitemid,fassgrpid,fcurrencyid,fperiodid,sum(famount ) famount  from (SELECT v.forgid,v.fbooktypeid,v.fperiodid,cfi.fmasterid fcfitemid,ve.fmaincfassgrpid fassgrpid,bk.fbasecurrencyid fcurrencyid,ve.fmaincfamount famount "
                + " FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_bd_accountbooks bk ON v.fbookid = bk.fid "
                + " INNER JOIN t_gl_cashflowitem cfi ON cfi.fid=ve.fmaincfitemid "
                + " WHERE v.forgid = ? and v.fbooktypeid = ? and v.fperiodid=? and v.fbillstatus in ('B','C') and ve.forgid=? and ve.fperiodid=? "
                + " UNION ALL "
                + " SELECT v.forgid,v.fbooktypeid,v.fperiodid,cfi.fmasterid fcfitemid, 0 fassgrpid, bk.fbasecurrencyid fcurrencyid, ve.fsuppcfamount famount "
                + " FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_bd_accountbooks bk ON v.fbookid = bk.fid "
                + " INNER JOIN t_gl_cashflowitem cfi ON cfi.fid=ve.fsuppcfitemid "
                + " WHERE v.forgid = ? and v.fbooktypeid = ? and v.fperiodid=? and v.fbillstatus in ('B','C') and ve.forgid=? and ve.fperiodid=? ) t group by forgid,fbooktypeid,fperiodid,fcfitemid,fassgrpid,fcurrencyid "
                + " UNION ALL "//未分配项目：当期金额按科目的贷方减借方汇总
                + " SELECT v.forgid,v.fbooktypeid,526610992780542976 fcfitemid, 0 fassgrpid, bk.fbasecurrencyid fcurrencyid,v.fperiodid, sum(ve.flocalcredit-ve.flocaldebit) famount "
                + " FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_bd_accountbooks bk ON v.fbookid = bk.fid "
                + " INNER JOIN t_bd_account ba ON ba.fid=ve.faccountid "
                + " INNER JOIN t_bd_accounttype bat ON bat.fid=ba.faccounttypeid "
                + " WHERE v.forgid = ? and v.fbooktypeid = ? and v.fperiodid=? and v.fbillstatus in ('B','C') AND v.fsourcetype <> '1' AND bat.faccounttype = '4' and ve.forgid=? and ve.fperiodid=? group by v.forgid,v.fbooktypeid,v.fperiodid,bk.fbasecurrencyid ) v "
                + " on v.forgid=b.forgid AND v.fbooktypeid=b.fbooktypeid AND v.fperiodid=b.fperiodid AND v.fcfitemid=b.fcfitemid AND v.FASSGRPID = b.FASSGRPID AND v.FCURRENCYID=b.fcurrencyid"
                + " where b.forgid=? and b.fbooktypeid=? and b.fperiodid=? and b.famount<>coalesce(v.famount,0) order by b.fcfitemid,b.fperiodid";

        try {
            // Parameters follow the placeholders in order: org, book type, period, then org and
            // period for the entry filters, repeated for each of the three unioned selects, then
            // org, book type and period of the snapshot rows, so eighteen values in all.
            try (DataSet ds = DB.queryDataSet("kd.fi.gl.common.BalanceCheckTask", DBRoute.of("gl"), sql,
                    new Object[] { orgId, btId, periodId, orgId, periodId, orgId, btId, periodId, orgId, periodId, orgId,
                            btId, periodId, orgId, periodId, orgId, btId, periodId })) {
                for (Row row : ds) {
                    sb.append("cf-id:").append(row.getLong("fid")).append(",org:").append(row.getLong("forgid"))
                            .append(",cfitemId:").append(row.getLong("fcfitemid")).append(",assgrp:")
                            .append(row.getLong("fassgrpid")).append(",period:").append(row.getLong("fperiodid"))
                            .append("\n");
                }

            }
        } catch (Exception e) {
            // A query error for one period is logged and added to sb, and the loop moves on to the
            // next period.
            logger.error("###### gl-cf-balance execute error!" + e.getMessage());
            sb.append("error:").append(e.getMessage()).append("\n");
        }
    }

    private void checkBalCurPeriod(StringBuilder sb) {
        try {
            DynamicObjectCollection books = BalanceCheckHelper.getAllBooks(null);
            List<String> err = new ArrayList<>(100);
            for (DynamicObject book : books) {
                long org = book.getLong("org");
                long bt = book.getLong("bookstype");
                long startPid = book.getLong("startperiod");
                long endPid = BalanceCheckHelper.getMaxVchPeriodId(org, bt, book.getLong("curperiod"));
                // Each book contributes its own list of mismatch texts, which are joined without
                // separators below.
                err.addAll(BalanceCheckHelper.checkBalPeriod(org, bt, startPid, endPid));
            }
            if (!err.isEmpty()) {
                err.stream().forEach(a -> sb.append(a));
            }
        } catch (Exception e) {
            // Errors are added to sb here too, so if loading the books fails, the balance check
            // reports as failed.
            logger.error("###### gl-acct-balance execute error!" + e.getMessage());
            sb.append("error:").append(e.getMessage()).append("\n");
        }
    }

}
