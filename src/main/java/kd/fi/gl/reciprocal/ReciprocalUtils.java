package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 往来账工具：由凭证生成往来账记录
 */
public class ReciprocalUtils {

    /**
     * Generates the current-account records of the vouchers: one per entry of a non-draft voucher on a reconciliation
     * account whose reciprocal init is finished for the voucher's org and book type, from the end-init period on, and
     * that has no record yet. A record starts open: balance = amount, status "0"; debit gives a positive amount.
     */
    public static void processReciprocalRecord(Set<Long> voucherIds) {
        if (voucherIds == null || voucherIds.isEmpty()) {
            return;
        }
        DataSet entries = DB.queryDataSet("ReciprocalUtils_processReciprocalRecord", DBRoute.of("gl"),
            "select ve.fentryid, vc.fid, vc.forgid, vc.fbooktypeid, vc.fperiodid, acc.faccounttableid, acc.fmasterid, "
                + "ve.fassgrpid, ve.fcurrencyid, vc.flocalcurid, ve.foriginaldebit - ve.foriginalcredit famountfor, "
                + "ve.flocaldebit - ve.flocalcredit famount, vc.fbizdate, vc.fbookeddate, vc.fnumber, ve.fdescription "
                + "from t_gl_voucherentry ve join t_gl_voucher vc on ve.fid = vc.fid "
                + "join t_bd_account acc on ve.faccountid = acc.fid and acc.faccheck = '1' "
                + "join t_gl_reci_init_state reit on acc.fmasterid = reit.faccountid and reit.fisendinit = '1' "
                + "and reit.forgid = vc.forgid and reit.fbooktypeid = vc.fbooktypeid and vc.fperiodid >= reit.fendinitperiod "
                + "left join t_gl_acccurrent acct on acct.fvchentryid = ve.fentryid "
                + "where vc.fbillstatus != 'A' and acct.fid is null and vc.fid in ("
                + String.join(",", Collections.nCopies(voucherIds.size(), "?")) + ")", voucherIds.toArray());
        Date now = new Date();
        List<DynamicObject> records = new ArrayList<>(16);
        for (Row row : entries) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("gl_acccurrent");
            record.set("org", row.getLong("forgid"));
            record.set("booktype", row.getLong("fbooktypeid"));
            record.set("period", row.getLong("fperiodid"));
            record.set("accounttable", row.getLong("faccounttableid"));
            record.set("account", row.getLong("fmasterid"));
            record.set("assgrp", row.getLong("fassgrpid"));
            record.set("currency", row.getLong("fcurrencyid"));
            record.set("localcurrency", row.getLong("flocalcurid"));
            record.set("amountfor", row.getBigDecimal("famountfor"));
            record.set("amountbalfor", row.getBigDecimal("famountfor"));
            record.set("amount", row.getBigDecimal("famount"));
            record.set("amountbal", row.getBigDecimal("famount"));
            record.set("bizdate", row.getDate("fbizdate"));
            record.set("bookeddate", row.getDate("fbookeddate"));
            record.set("biznum", row.getString("fnumber"));
            record.set("description", row.getString("fdescription"));
            record.set("status", "0");
            record.set("vchentryid", row.getLong("fentryid"));
            record.set("voucherid", row.getLong("fid"));
            record.set("createtime", now);
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
