/*
 * Finds voucher entries on accounts with faccheck = '1' whose voucher period is on or after the
 * account's end-init period but that have no row in t_gl_acccurrent, and regenerates their
 * records. queryCheckDataSet builds the check query. repairByCondition gathers the voucher ids
 * (ve.fid) from it, and repairSelected deduplicates them and hands them to
 * ReciprocalUtils.processReciprocalRecord. getColums lays out report columns keyed by the aliases
 * in VOUCHERENTYFIELD. Unlike the acccurrent checks, repairs here are not re-verified before
 * processing.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * 对账开关开启后，生效日期后没有发生额类
 */
public class NoAcccurrentUnit extends AbstractDataCheckAndRepairService {

    /**
     * Aliases here are the column keys used by getColums; "id" is the voucher id (ve.fid) and
     * "entry" the voucher entry id.
     */
    private static final String VOUCHERENTYFIELD =
        " ve.fid id,ve.fentryid entry ,vc.forgid org ,vc.fbooktypeid booktype,vc.fnumber number,ve.fperiodid period,"
            + "ve.faccountid account ,ve.fassgrpid assgrp,ve.foriginalcredit originalcredit,"
            + "ve.foriginaldebit originaldebit,ve.flocalcredit localcredit,ve.flocaldebit localdebit,"
            + "ve.fdescription description";

    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {

        // An empty selection returns a message; an empty string means the repair ran.
        if (CollectionUtils.isEmpty(selectedIds)) {
            return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7", "fi-gl-common");
        }

        // The check returns one row per entry, so a voucher with three missing entries appears
        // three times; the set reduces it to one id.
        Set<Long> vchSet = new HashSet<>(selectedIds);

        // The ids are processed as given, without re-running the check query.
        ReciprocalUtils.processReciprocalRecord(vchSet);

        return "";
    }

    @Override
    public String repairByCondition(ReportQueryParam param) {
        // Each row is one voucher entry; rows with a null voucher id are skipped.
        DataSet dataSet = queryCheckDataSet(param);
        List<Long> vchIds = new ArrayList<>(16);
        for (Row row : dataSet) {
            Long vchId = row.getLong("id");
            if (vchId != null) {
                vchIds.add(vchId);
            }
        }

        // checktype is forwarded unchanged to repairSelected.
        String checkType = (String)param.getFilter().getValue("checktype");
        return repairSelected(checkType, vchIds);
    }

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();

        Long orgId = filterInfo.getLong("org");
        Long bookTypeId = filterInfo.getLong("booktype");
        // Only the book type is required with an org; no account-table filter applies to this
        // check.
        if (orgId != null && orgId != 0 && (bookTypeId == null || bookTypeId == 0)) {
            throw new KDBizException(
                ResManager.loadKDString("请选择账簿类型", "ReciprocalDataCheckAndRepairPlugin_4", "fi-gl-common"));
        }

        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(VOUCHERENTYFIELD);

        sb.append(" from t_gl_voucherentry ve join t_gl_voucher vc on ve.fid = vc.fid join t_bd_account acc on "
            + "ve.faccountid = acc.fid ");
        // faccheck is tested in the join, and init-state is matched by master account, org and
        // book type, keeping only vouchers at or after the end-init period.
        sb.append(" and acc.faccheck = '1' join t_gl_reci_init_state reit on acc.fmasterid = reit.faccountid and "
            + "reit.fisendinit = '1' and reit.forgid = vc.forgid and reit.fbooktypeid = vc.fbooktypeid "
            + "and vc.fperiodid >= reit.fendinitperiod");
        // The left join paired with "acct.fid is null" keeps only entries that have no
        // current-amount row.
        sb.append(" left join t_gl_acccurrent acct on acct.fvchentryid = ve.fentryid where 1 =1 ");

        if (orgId != null && orgId != 0) {
            sb.append(" and vc.forgid = ").append(orgId);
            sb.append(" and vc.fbooktypeid = ").append(bookTypeId);
        }
        // Vouchers with bill status 'A' are excluded from the check.
        sb.append(" and vc.fbillstatus != 'A' and acct.fid is null ");

        return DB.queryDataSet("NoAcccurrentUnit_queryCheckDataSet", DBRoute.of("gl"),
            sb.toString());
    }

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        // The order is org, period, then the passed-in columns, then voucher number, the four
        // amounts, description and the two ids.
        List<AbstractReportColumn> customColumns = new ArrayList<>(8);

        // 组织列
        LocaleString orgName = new LocaleString(ResManager.loadKDString("组织", "NoAcccurrentUnit_0", "fi-gl-common"));
        // Org is a basedata column on bos_org, shown by its name.
        ReportColumn orgColumn = ReciprocalDataRepairUtil.createColumn(orgName, "org", "basedata", false);
        orgColumn.setEntityId("bos_org");
        orgColumn.setDisplayProp("name");
        customColumns.add(orgColumn);

        // 期间列
        LocaleString periodName =
            new LocaleString(ResManager.loadKDString("期间", "NoAcccurrentUnit_1", "fi-gl-common"));
        ReportColumn periodColumn = ReciprocalDataRepairUtil.createColumn(periodName, "period", "basedata", false);
        // Period is a basedata column on bd_period, with no display property set.
        periodColumn.setEntityId("bd_period");
        customColumns.add(periodColumn);

        // 追加传入列
        customColumns.addAll(columns);

        // 凭证编号
        LocaleString voucherNumberName =
            new LocaleString(ResManager.loadKDString("凭证号", "NoAcccurrentUnit_2", "fi-gl-common"));
        ReportColumn voucherNumberColumn =
            ReciprocalDataRepairUtil.createColumn(voucherNumberName, "number", "text", false);
        customColumns.add(voucherNumberColumn);

        // 原币借方
        LocaleString originaldebitName =
            new LocaleString(ResManager.loadKDString("原币借方金额", "NoAcccurrentUnit_3", "fi-gl-common"));
        ReportColumn originaldebitColumn =
            ReciprocalDataRepairUtil.createColumn(originaldebitName, "originaldebit", "amount", false);
        customColumns.add(originaldebitColumn);

        // 原币贷方
        LocaleString originalcreditName =
            new LocaleString(ResManager.loadKDString("原币贷方金额", "NoAcccurrentUnit_4", "fi-gl-common"));
        ReportColumn originalcreditColumn =
            ReciprocalDataRepairUtil.createColumn(originalcreditName, "originalcredit", "amount", false);
        customColumns.add(originalcreditColumn);

        // 本位币借方
        LocaleString localdebitName =
            new LocaleString(ResManager.loadKDString("本位币借方金额", "NoAcccurrentUnit_5", "fi-gl-common"));
        ReportColumn localdebitColumn =
            ReciprocalDataRepairUtil.createColumn(localdebitName, "localdebit", "amount", false);
        customColumns.add(localdebitColumn);

        // 本位币贷方
        LocaleString localcreditName =
            new LocaleString(ResManager.loadKDString("本位币贷方金额", "NoAcccurrentUnit_6", "fi-gl-common"));
        ReportColumn localcreditColumn =
            ReciprocalDataRepairUtil.createColumn(localcreditName, "localcredit", "amount", false);
        customColumns.add(localcreditColumn);

        // 摘要
        LocaleString descName =
            new LocaleString(ResManager.loadKDString("摘要", "NoAcccurrentUnit_7", "fi-gl-common"));
        ReportColumn descColumn = ReciprocalDataRepairUtil.createColumn(descName, "description", "text", false);
        descColumn.setDisplayProp("number");
        customColumns.add(descColumn);

        // 凭证ID
        LocaleString idName = new LocaleString(ResManager.loadKDString("凭证id", "NoAcccurrentUnit_8", "fi-gl-common"));
        // This column shows the voucher id, the same value that repairSelected receives.
        ReportColumn idColumn = ReciprocalDataRepairUtil.createColumn(idName, "id", "text", false);
        customColumns.add(idColumn);

        // 凭证分录ID
        LocaleString entryIdName =
            new LocaleString(ResManager.loadKDString("凭证分录id", "NoAcccurrentUnit_9", "fi-gl-common"));
        ReportColumn entryIdColumn = ReciprocalDataRepairUtil.createColumn(entryIdName, "entry", "text", false);
        customColumns.add(entryIdColumn);

        // The list is new; the passed-in columns are added to it, not changed in place.
        return customColumns;
    }
}
