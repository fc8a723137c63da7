/*
 * Finds current-account entries whose write-off amount disagrees with the reciprocal log, and
 * repairs them. The check compares each entry's amount with its remaining balance plus the summed
 * log amounts, once on the buyer side and once on the write-off side, and unions the two results.
 * The repair hands the ids to NoReciprocalLogUnit, which backs up, un-writes-off, resets balances
 * and status, and logs the rows.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

public class WriteOffAmountErrorUnit extends AbstractDataCheckAndRepairService {

    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        // A fresh instance is created on each call. The repair itself (backup, un-write-off,
        // balance reset to the full amounts, status "0", log) is exactly that class's.
        NoReciprocalLogUnit noReciprocalLogUnit = new NoReciprocalLogUnit();
        return noReciprocalLogUnit.repairSelected(checkType, selectedIds);
    }

    /**
     * Uses the same collect-then-repair flow as NoReciprocalLogUnit, but on this class's own check
     * query, so it repairs the rows with amount mismatches.
     */
    @Override
    public String repairByCondition(ReportQueryParam param) {
        List<Long> recordIds=new ArrayList<>(8);
        try (DataSet dataSet = this.queryCheckDataSet(param)) {
            for (Row row : dataSet) {
                recordIds.add(row.getLong("id"));
            }
        }
        String checkType = (String)param.getFilter().getValue("checktype");
        return repairSelected(checkType, recordIds);
    }

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        Long orgId = filterInfo.getLong("org");
        Long bookTypeId = filterInfo.getLong("booktype");
        Long accountTableId = filterInfo.getLong("accounttable");
        // 指定组织时，账簿类型和科目表必填
        if (orgId != null && orgId != 0L) {
            if (bookTypeId == null || bookTypeId == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择账簿类型", "ReciprocalDataCheckAndRepairPlugin_4",
                        "fi-gl-common"));
            }
            if (accountTableId == null || accountTableId == 0L) {
                throw new KDBizException(ResManager.loadKDString("请选择科目表", "ReciprocalDataCheckAndRepairPlugin_8",
                        "fi-gl-common"));
            }
        }

        // 1 校验正数（买方分录）的核销金额
        StringBuilder buyerentrySb = new StringBuilder();
        // Log amounts are summed per buyer entry, and a row is reported when amountfor differs
        // from amountbalfor plus that sum. Example: 100 against balance 30 and logs 70 matches,
        // but logs 60 is reported. An entry with no buyer-side logs gets a null sum, so the
        // comparison is not true and the row is left out. Neither status nor sign is filtered
        // here.
        buyerentrySb
                .append("select ")
                .append(
                        " acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period,"
                                +
                                " acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp,"
                                +
                                " acct.fcurrencyid currency,acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency,"
                                +
                                " acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate,"
                                +
                                " acct.fexpiredate expiredate, acct.fbiznum biznum, acct.fdescription description, acct.fstatus status,"
                                +
                                " acct.fvchentryid voucherid, acct.fsourcetype sourcetype, acct.fvoucherid voucherentry")
                .append(
                        " from t_gl_acccurrent acct left join("
                                + " select rin.fbuyerentryid, sum(rin.famountfor) famountfor "
                                + " from t_gl_reciprocal_log rin "
                                + " group by rin.fbuyerentryid"
                                + ") tempbuyer on acct.fid = tempbuyer.fbuyerentryid where acct.famountfor != acct.famountbalfor + tempbuyer.famountfor");
        if (orgId != null && orgId != 0L) {
            buyerentrySb.append(" and acct.forgid = ").append(orgId);
            buyerentrySb.append(" and acct.fbooktypeid = ").append(bookTypeId);
            buyerentrySb.append(" and acct.facctableid = ").append(accountTableId);
        }
        DataSet buyerentrySet = DB.queryDataSet("WriteOffAmountErrorUnit_buyerentry_queryCheckDataSet", DBRoute.of("gl"), buyerentrySb.toString());
        // 2 校验负数（核销方分录）的核销金额
        StringBuilder writeoffentrySb = new StringBuilder();
        // The write-off side negates the summed log amounts, because a negative entry's balance
        // moves toward zero. Example: amountfor -100, balance -40 and logs 60 give -40 + -60 =
        // -100, which matches. A balance of -50 with the same logs gives -110 and is reported.
        writeoffentrySb
                .append("select ")
                .append(
                        " acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period,"
                                +
                                " acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp,"
                                +
                                " acct.fcurrencyid currency,acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency,"
                                +
                                " acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate,"
                                +
                                " acct.fexpiredate expiredate, acct.fbiznum biznum, acct.fdescription description, acct.fstatus status,"
                                +
                                " acct.fvchentryid voucherid, acct.fsourcetype sourcetype, acct.fvoucherid voucherentry")
                .append(
                        " from t_gl_acccurrent acct left join("
                                + "select rin.fwriteoffentryid, -1 * sum(rin.famountfor) famountfor from t_gl_reciprocal_log rin "
                                + " group by rin.fwriteoffentryid"
                                + ") tempbuyer on acct.fid = tempbuyer.fwriteoffentryid where acct.famountfor != acct.FAMOUNTBALFOR + tempbuyer.famountfor");

        if (orgId != null && orgId != 0L) {
            writeoffentrySb.append(" and acct.forgid = ").append(orgId);
            writeoffentrySb.append(" and acct.fbooktypeid = ").append(bookTypeId);
            writeoffentrySb.append(" and acct.facctableid = ").append(accountTableId);
        }
        DataSet writeoffentrySet = DB.queryDataSet("WriteOffAmountErrorUnit_writeoffentry_queryCheckDataSet", DBRoute.of("gl"), writeoffentrySb.toString());
        // The union merges the buyer-side and write-off-side mismatches, whose SELECT lists are
        // identical in order and aliases.
        return buyerentrySet.union(writeoffentrySet);
    }
    
    /**
     * The report columns come from the shared current-account layout, so they match the aliases in
     * both queries.
     */
    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        
        return ReciprocalDataRepairUtil.getAccurrentColums(columns);
    }
}
