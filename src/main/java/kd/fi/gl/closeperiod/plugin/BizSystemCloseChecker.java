/*
 * Close-period check that blocks closing while linked subsystem books are still open. It loads the
 * general ledger book for the context org and book type. For a non-adjustment period it runs five
 * checks: fixed assets, receivables, inventory costing, cash and payables. Each check reads one
 * multi-valued field of the GL book, found through SYS_ACCOUNT_FIELDKEY, collects the referenced
 * ids, and runs one exists query. That query looks for a linked record with the book's period type
 * whose current period id is at or before the closing period. Each failing check adds one message,
 * and any message makes the result unsuccessful.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.QFBuilder;

/**
 * 总账关联账簿校验
 */
public class BizSystemCloseChecker implements IClosePeriodCheckPlugin {
    private static final String AP_INIT = "ap_init";
    /**
     * Each entry of a multi-valued base data field exposes the referenced record's id under this
     * key.
     */
    private static final String FBASEDATAID_ID = "fbasedataid_id";
    private final static String ISADJUSTPERIOD = "isadjustperiod";
    private static final String CAS_CASHMGTINIT = "cas_cashmgtinit";    // 现金管理初始化
    private static final String SYS_FA = "fa";
    private static final String SYS_CAL = "cal";
    private static final String SYS_AR = "ar";
    private static final String SYS_CAS = "cas";
    private static final String SYS_AP = "ap";

    private static final String KEY_ID = "id";
    private static final String KEY_PERIODTYPE = "periodtype";
    private static final String KEY_PERIODTYPE_ID = "periodtype_id";
    private static final String KEY_CURPERIOD = "curperiod";

    private static final String ENTITY_FA_BOOK = "fa_assetbook";
    private static final String ENTITY_AR_BOOK = "ar_init";
    private static final String ENTITY_CAL_PERIOD = "cal_sysctrlentity";

    /**
     * Maps each subsystem code to the GL book field that lists its linked books or orgs; every
     * check method reads its collection through this map.
     */
    private static final Map<String, String> SYS_ACCOUNT_FIELDKEY = new HashMap<>();

    static {
        SYS_ACCOUNT_FIELDKEY.put(SYS_FA, "assetbook");
        SYS_ACCOUNT_FIELDKEY.put(SYS_CAL, "costaccount");
        SYS_ACCOUNT_FIELDKEY.put(SYS_AR, "policybook");
        SYS_ACCOUNT_FIELDKEY.put(SYS_CAS, "casorg");
        SYS_ACCOUNT_FIELDKEY.put(SYS_AP, "aporg");
    }

    /**
     * 固定资产关账检查
     */
    private boolean faCloseCheck(DynamicObject glBookDyn, long periodId, long periodType) {
        DynamicObjectCollection faBookDyns = glBookDyn.getDynamicObjectCollection(SYS_ACCOUNT_FIELDKEY.get(SYS_FA));

        // A book with no linked asset books passes this check.
        if (faBookDyns == null || faBookDyns.isEmpty()) {
            // 未关联固定资产账簿
            return true;
        }

        List<Long> faBookPks = faBookDyns.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
        QFilter pkFilter = new QFilter(KEY_ID, "in", faBookPks);// 分录账簿资产账簿in
        QFilter periodTypeFilter = new QFilter(KEY_PERIODTYPE, "=", periodType);
        // Period ids are compared numerically. For example, an asset book whose current period id
        // equals the closing id 100 matches (100 <= 100), so the check fails.
        QFilter periodFilter = new QFilter(KEY_CURPERIOD, "<=", periodId);

        // 若存在记录则不通过
        if (QueryServiceHelper.exists(ENTITY_FA_BOOK, new QFilter[]{pkFilter, periodTypeFilter, periodFilter})) {
            return false;
        }

        return true;
    }

    /**
     * 应收管理关账检查
     */
    private boolean arCloseCheck(DynamicObject glBookDyn, long periodId, long periodType) {
        DynamicObjectCollection arBookDyns = glBookDyn.getDynamicObjectCollection(SYS_ACCOUNT_FIELDKEY.get(SYS_AR));

        if (arBookDyns == null || arBookDyns.isEmpty()) {
            // 未关联应收账簿
            return true;
        }

        // These ids are matched against the receivable record's policyid, not its own id.
        List<Long> arBookPks = arBookDyns.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
        String policyField = "policyid";
        QFilter pkFilter = new QFilter(policyField, "in", arBookPks);
        QFilter periodTypeFilter = new QFilter(KEY_PERIODTYPE, "=", periodType);
        // A zero current period is excluded, so a receivable record with no current period set
        // never fails the check.
        QFilter periodFilter = new QFilter(KEY_CURPERIOD, "!=", 0L)
                .and(new QFilter(KEY_CURPERIOD, "<=", periodId));
        // 若存在记录则不通过
        return !QueryServiceHelper.exists(ENTITY_AR_BOOK, new QFilter[]{pkFilter, periodTypeFilter, periodFilter});
    }

    /**
     * 存货管理关账检查
     */
    private boolean calCloseCheck(DynamicObject glBookDyn, long periodId, long periodType) {
        DynamicObjectCollection calBookDyns = glBookDyn.getDynamicObjectCollection(SYS_ACCOUNT_FIELDKEY.get(SYS_CAL));

        if (calBookDyns == null || calBookDyns.isEmpty()) {
            // 未关联存货账簿
            return true;
        }

        List<Object> pks = calBookDyns.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
        // All three conditions target entry rows of cal_sysctrlentity; the period type comes from
        // each entry's cost policy.
        String fieldCostAccount = "entry.costaccount";
        QFilter accountFilter = new QFilter(fieldCostAccount, "in", pks);
        String fieldPeriodType = "entry.calpolicy.periodtype";
        QFilter periodTypeFilter = new QFilter(fieldPeriodType, "=", periodType);// 期间类型
        String fieldPeriod = "entry.currentperiod";
        QFilter periodFilter = new QFilter(fieldPeriod, "<=", periodId);
        // 若存在记录则不通过
        return !QueryServiceHelper.exists(ENTITY_CAL_PERIOD, new QFilter[]{accountFilter, periodTypeFilter, periodFilter});
    }

    /**
     * 出纳资金关账检查
     */
    private boolean casCloseCheck(DynamicObject glBookDyn, long periodId, long periodType) {
        DynamicObjectCollection casOrgDOs = glBookDyn.getDynamicObjectCollection(SYS_ACCOUNT_FIELDKEY.get(SYS_CAS));

        if (casOrgDOs == null || casOrgDOs.isEmpty()) {
            // 未关联出纳账簿
            return true;
        }

        // The linked values here are organizations, matched on the cash initialization record's
        // org.
        List<Object> casOrgs = casOrgDOs.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "in", casOrgs);
        String fieldPeriodType = "periodtype";
        qfBuilder.add(fieldPeriodType, "=", periodType);// 期间类型
        String fieldCurPeriod = "currentperiod";
        qfBuilder.add(fieldCurPeriod, "<=", periodId);
        // 若存在记录则不通过
        return !QueryServiceHelper.exists(CAS_CASHMGTINIT, qfBuilder.toArray());
    }

    /**
     * 应付管理关账检查
     */
    private boolean apCloseCheck(DynamicObject glBookDyn, long periodId, long periodType) {
        DynamicObjectCollection apOrgDOs = glBookDyn.getDynamicObjectCollection(SYS_ACCOUNT_FIELDKEY.get(SYS_AP));

        if (apOrgDOs == null || apOrgDOs.isEmpty()) {
            // 未关联应付账簿
            return true;
        }
        List<Object> apOrgs = apOrgDOs.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "in", apOrgs);
        String fieldPeriodType = "periodtype";
        qfBuilder.add(fieldPeriodType, "=", periodType);// 期间类型
        String fieldCurPeriod = "curperiod";
        qfBuilder.add(fieldCurPeriod, "<=", periodId);
        // Only payable records with isfinishinit set to '1' count, so payable orgs without that
        // flag pass.
        qfBuilder.add("isfinishinit", "=", '1');
        // 若存在记录则不通过
        return !QueryServiceHelper.exists(AP_INIT, qfBuilder.toArray());
    }


    @Override
    public CheckResult execute(CheckContext context) throws Throwable {

        // 0.准备初始数据
        CheckResult checkResult = new CheckResult();
        // One slot per subsystem check; the list holds at most five messages.
        List<String> errorMsg = new ArrayList<>(5); // 五个子系统的错误信息

        QFilter orgFilter = new QFilter("org", "=", context.getOrgId());
        // Unlike the period query, this filter uses the field "bookstype"; a non-numeric
        // sub-business app id throws NumberFormatException.
        QFilter bookTypeFilter = new QFilter("bookstype", "=", Long.valueOf(context.getSubBizAppId()));
        DynamicObject glBookDyn = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", orgFilter.and(bookTypeFilter).toArray());

        Long periodId = context.getPeriodId();
        // Only the isadjustperiod field is loaded, which is all the condition below reads.
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", ISADJUSTPERIOD, new QFilter("id", "=", periodId).toArray());

        // A missing GL book, a missing period or an adjustment period skips every check, and the
        // result is success with no messages.
        if (glBookDyn != null && periodDyn != null && !periodDyn.getBoolean(ISADJUSTPERIOD)) {    // 期间不是特殊期间
            // The GL book's period type is passed to every check, so only subsystem records on the
            // same period calendar are compared.
            long periodType = glBookDyn.getLong(KEY_PERIODTYPE_ID);

            // 1.固定资产账簿检查
            // 当期存在未结账的资产账簿，则无法关闭本期间； 无法结账的标准：资产账簿当前期<=结账期间
            boolean faCloseCheckResult = faCloseCheck(glBookDyn, periodId, periodType);
            if (!faCloseCheckResult) {
                errorMsg.add(ResManager.loadKDString("总账账簿关联资产账簿当前期间未结账。", "BizSystemCloseChecker_0", "fi-gl-common"));
            }

            // 2.应收管理关账检查
            // 应收账簿已启用且当前期间<=结账期间时不通过
            boolean arCloseCheckResult = arCloseCheck(glBookDyn, periodId, periodType);
            if (!arCloseCheckResult) {
                errorMsg.add(ResManager.loadKDString("总账账簿关联应收账簿当前期间未结账。", "BizSystemCloseChecker_1", "fi-gl-common"));
            }

            // 3.存货管理关账检查
            // 存货核算账簿当前期间<=结账期间时不通过
            boolean calCloseCheckResult = calCloseCheck(glBookDyn, periodId, periodType);
            if (!calCloseCheckResult) {
                errorMsg.add(ResManager.loadKDString("总账账簿关联存货核算账簿当前期间未结账。", "BizSystemCloseChecker_2", "fi-gl-common"));
            }

            // 4.出纳资金关账检查
            boolean casCloseCheckResult = casCloseCheck(glBookDyn, periodId, periodType);
            if (!casCloseCheckResult) {
                errorMsg.add(ResManager.loadKDString("总账账簿关联出纳资金组织当前期间未结账。", "BizSystemCloseChecker_3", "fi-gl-common"));
            }
            // 5.应付管理关账检查
            boolean apCloseCheckResult = apCloseCheck(glBookDyn, periodId, periodType);
            if (!apCloseCheckResult) {
                errorMsg.add(ResManager.loadKDString("总账账簿关联应付核算组织当前期间未结账。", "BizSystemCloseChecker_4", "fi-gl-common"));
            }
        }

        // 执行结果
        if (errorMsg.isEmpty()) {
            checkResult.setIsSuccess(true);
        } else {
            checkResult.setMessages(errorMsg);
            checkResult.setIsSuccess(false);
        }

        return checkResult;
    }

}
