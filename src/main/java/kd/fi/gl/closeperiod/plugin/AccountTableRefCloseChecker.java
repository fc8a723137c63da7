/*
 * Close-period check that acts only when the closing period is an adjustment period. It finds the
 * account-table version mapping records (bd_accounttableref) that take effect in that period. It
 * looks first for a book version enabled in the period and otherwise for mappings whose enable
 * date falls within the period's dates. The check fails at the first mapping that has no
 * bd_accttabref_record for the org, or whose record has a status other than 'C'. In every other
 * case it succeeds with a "no enabling needed" message.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.util.QFBuilder;

/**
 * 关账检查2.0 账簿版本化校验
 */
public class AccountTableRefCloseChecker implements IClosePeriodCheckPlugin {

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        CheckResult checkResult = new CheckResult();
        checkResult.setIsSuccess(true);
        Long org = context.getOrgId();
        // The sub-business app id carries the book type id; a non-numeric value throws
        // NumberFormatException here.
        long bookType = Long.parseLong(context.getSubBizAppId());
        AccountBookInfo bookFromAccSys = AccSysUtil.getBookFromAccSys(org, bookType);
        // A missing book aborts the check with an exception rather than returning a failed result.
        if (Objects.isNull(bookFromAccSys)) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("账簿不存在。", "AccountTableRefCloseChecker_0", "fi-gl-common"));
        }
        Long period = context.getPeriodId();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", period);
        qfBuilder.add("isadjustperiod", "=", Boolean.TRUE);
        List<String> errorMsg = new ArrayList<>(1);
        // When the period is not an adjustment period, nothing inside this block runs and control
        // falls to the success message below.
        if (QueryServiceHelper.exists("bd_period", qfBuilder.toArray())) {
            qfBuilder.clear();
            qfBuilder.add("org", "=", org);
            qfBuilder.add("booktype", "=", bookType);
            Map<Object, DynamicObject> versionDOs = BusinessDataServiceHelper.loadFromCache("gl_book_version", qfBuilder.toArray());
            List<DynamicObject> versions = new ArrayList<>(versionDOs.values());
            // Null here means no book version was enabled in this period. An empty list returned
            // by the query below is not null, so it skips the date-range fallback and passes.
            List<Long> masterIds = null;
            for (DynamicObject version : versions) {
                long enablePeriod = version.getLong(GLField.id_("enableperiod"));
                if (enablePeriod == period) {
                    qfBuilder.clear();
                    qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", org));
                    qfBuilder.add("oldacttable", "=", version.getLong(GLField.id_("oldaccttab")));
                    qfBuilder.add("newacttable", "=", version.getLong(GLField.id_("accounttable")));
                    qfBuilder.add("enabledate", "=", version.getDate("enabledate"));
                    masterIds = BusinessDataServiceHelper.loadFromCache("bd_accounttableref", "masterid", qfBuilder.toArray())
                            .values().stream().map(x -> x.getLong("masterid")).collect(Collectors.toList());
                    // Only the first version whose enable period matches is used.
                    break;
                }
            }
            // 当期无启用的账簿版本时，按期间日期范围查找科目表版本化记录
            if (Objects.isNull(masterIds)) {
                qfBuilder.clear();
                qfBuilder.add(BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", org));
                qfBuilder.add("oldacttable", "=", AccSysUtil.getCurPeriodAccountTableId(org, bookType, period));
                Date periodStartDate = context.getPeriodStartDate();
                Date periodEndDate = context.getPeriodEndDate();
                qfBuilder.add("enabledate", ">=", periodStartDate);
                qfBuilder.add("enabledate", "<=", periodEndDate);
                masterIds = BusinessDataServiceHelper.loadFromCache("bd_accounttableref", "masterid", qfBuilder.toArray())
                        .values().stream().map(x -> x.getLong("masterid")).collect(Collectors.toList());
            }
            if (!Objects.isNull(masterIds)) {
                for (Long masterId : masterIds) {
                    qfBuilder.clear();
                    qfBuilder.add("org", "=", org);
                    qfBuilder.add("accountref.masterid", "=", masterId);
                    // The first query has no status condition, so it detects a mapping with no
                    // enable record at all for this org.
                    if (!QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
                        checkResult.setIsSuccess(false);
                        errorMsg.add(ResManager.loadKDString("当期存在科目表版本化未启用。", "AccountTableRefCloseChecker_1", "fi-gl-common"));
                        checkResult.setMessages(errorMsg);
                        return checkResult;
                    }
                    // Adds the status condition to the same builder, so this query means "a record
                    // exists whose status is not 'C'". For example, one record with status 'A'
                    // fails the check.
                    qfBuilder.add("enablestatus", "!=", 'C');
                    if (QueryServiceHelper.exists("bd_accttabref_record", qfBuilder.toArray())) {
                        checkResult.setIsSuccess(false);
                        errorMsg.add(ResManager.loadKDString("当期存在科目表版本化未启用。", "AccountTableRefCloseChecker_1", "fi-gl-common"));
                        checkResult.setMessages(errorMsg);
                        return checkResult;
                    }
                }
            }
        }
        // Reached both for non-adjustment periods and when every mapping passed; success stays
        // true in both cases.
        errorMsg.add(ResManager.loadKDString("当期无需启用。", "AccountTableRefCloseChecker_2", "fi-gl-common"));
        checkResult.setMessages(errorMsg);
        return checkResult;
    }
}
