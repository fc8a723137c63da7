/*
 * Finds write-off logs whose buyer or write-off current-account row is gone, and undoes them. Each
 * report row is a log, so the query, the filter columns and the report columns are the log's.
 * Repair first maps the chosen log ids to the account rows they still reach.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * 核销日志的买方或核销方往来账不存在检查修复类（行为核销日志）
 */
public class ReciprocalLogNoAcccurrentUnit extends AbstractDataCheckAndRepairService {

    /**
     * Report key and caption of each log column. The keys match the aliases the check query
     * selects, and index i forms the caption's resource key, so reordering changes which
     * translation is loaded.
     */
    private static final String[][] LOG_COLUMNS = {{"id", "核销日志id"}, {"buyerentry", "买方往来账id"},
        {"writeoffentry", "核销方往来账id"}, {"amountfor", "原币金额"}, {"amount", "本位币金额"}};

    /**
     * The ids are log ids. The rows the logs still reach are backed up, then the logs are undone: the surviving side
     * gets its amount back and the logs are deleted.
     */
    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        String message = checkSelection(selectedIds);
        if (message != null) {
            return message;
        }
        // Only existing rows come back through the inner join, each once because of distinct. If
        // every selected log has lost both sides, the list stays empty.
        List<Long> acctIds = new ArrayList<>(8);
        for (Row row : DB.queryDataSet("ReciprocalLogNoAcccurrentUnit_repairSelected", DBRoute.of("gl"),
            "select distinct acct.fid from t_gl_acccurrent acct join t_gl_reciprocal_log rin on acct.fid = "
                + "rin.fbuyerentryid or acct.fid = rin.fwriteoffentryid where rin.fid in ("
                + ReciprocalDataRepairUtil.marks(selectedIds.size()) + ")", selectedIds.toArray())) {
            acctIds.add(row.getLong("fid"));
        }
        // The backup covers the account rows, while the undo is driven by log ids. For the missing
        // side, the balance and status updates match no row, so only the surviving side changes.
        return repair(checkType, acctIds, () -> ReciprocalDataRepairUtil.doUnWriteOffByLogIds(selectedIds));
    }

    /** Write-off logs whose buyer or write-off row does not exist. */
    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        // The log's own org and book type columns stand where the other checks pass account
        // columns, since either account row may be absent.
        return queryCheck(param, "select rin.fid id, rin.forgid org, rin.fbooktypeid booktype, rin.faccountid account, "
            + "rin.fcurrencyid currency, rin.fbuyerentryid buyerentry, rin.fwriteoffentryid writeoffentry, "
            + "rin.famountfor amountfor, rin.famount amount from t_gl_reciprocal_log rin left join t_gl_acccurrent "
            + "buyer on rin.fbuyerentryid = buyer.fid left join t_gl_acccurrent wo on rin.fwriteoffentryid = wo.fid "
            + "where (buyer.fid is null or wo.fid is null)", "rin.forgid", "rin.fbooktypeid");
    }

    /** The caller's columns, then the log's. */
    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        List<AbstractReportColumn> customColumns = new ArrayList<>(columns);
        for (int i = 0; i < LOG_COLUMNS.length; i++) {
            String key = LOG_COLUMNS[i][0];
            // Keys starting with amount get the amount type and the rest text, so amountfor is an
            // amount column and buyerentry a text one.
            customColumns.add(ReciprocalDataRepairUtil.createColumn(new LocaleString(ResManager.loadKDString(LOG_COLUMNS[i][1],
                "ReciprocalLogNoAcccurrentUnit_" + i, "fi-gl-common")), key, key.startsWith("amount") ? "amount"
                : "text", false));
        }
        return customColumns;
    }
}
