/*
 * Serves as a registered unclose checker that refuses to let fixed assets (fa), receivables (ar)
 * or payables (ap) reopen a period while a linked general ledger book has moved past that period
 * and has not reopened it. enable turns the checker on through the gl check item
 * BizSystemCloseStatus. check uses the business app id to choose how the linked gl_accountbook
 * rows are found, either through a book reference or through an org reference. existsCloseGlBook
 * then compares their current periods with gl_openedperiod. Apps absent from both lookup maps
 * always pass.
 */
package kd.fi.gl.closeperiod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 总账的期末状态作为业务系统的反结账前置校验
 * 当前适配来源系统：
 * 应收
 * 应付
 * 固定资产
 */
public class GlCloseStateAntiCloseChecker implements IAntiCloseChecker {
    private static final String GL = "gl";
    private static final String BIZ_SYSTEM_CLOSE_STATUS = "BizSystemCloseStatus";
    /**
     * Shared singleton. The constructor is private, so this is the only instance.
     */
    public static final GlCloseStateAntiCloseChecker instance = new GlCloseStateAntiCloseChecker();
    private static final String SYS_FA = "fa";
    private static final String SYS_AR = "ar";
    private static final String SYS_AP = "ap";

    private static final String ENTITY_GL_BOOK = "gl_accountbook";
    private static final String KEY_ID = "id";
    private static final String KEY_CURPERIOD = "curperiod";
    /**
     * Maps an app code to the multi-value field on gl_accountbook that references that app's own
     * books: fa uses assetbook and ar uses policybook.
     */
    private static Map<String, String> BIZ_ACCOUNTS = new HashMap<>();
    /**
     * Maps an app code to a multi-value org field on gl_accountbook. It is consulted only when the
     * app has no book mapping, which here applies to ap.
     */
    private static Map<String, String> BIZ_ORGS = new HashMap<>();

    static {
        BIZ_ACCOUNTS.put(SYS_FA, "assetbook");
        BIZ_ACCOUNTS.put(SYS_AR, "policybook");
        BIZ_ORGS.put(SYS_AP, "aporg");
    }

    private GlCloseStateAntiCloseChecker() {
    }

    @Override
    public boolean enable(String bizAppCode, String subBizAppCode, Long orgId) {
        // Ignores the caller's bizAppCode and always looks the item up under the gl app, with the
        // sub-app code and org passed through.
        return ClosePeriodUtils.getCheckItemEnable(GL, subBizAppCode, orgId, BIZ_SYSTEM_CLOSE_STATUS);
    }


    @Override
    public AnitCloseCheckResult check(String bizFormId, String bizAppId, String bookTypeField, long orgId, String bizBookType, long periodId) {
        AnitCloseCheckResult anitCloseCheckResult = new AnitCloseCheckResult();
        // The result starts as success, so every early return caused by finding no related books
        // counts as passing.
        anitCloseCheckResult.setSuccess(true);
        String bizBookField = BIZ_ACCOUNTS.get(bizAppId);
        String bizOrgField = BIZ_ORGS.get(bizAppId);

        if (StringUtils.isNotBlank(bizBookField)) {
            // 查询业务系统账簿
            QFilter orgFilter = new QFilter("org", "=", orgId);
            if (StringUtils.isNotBlank(bizBookType)) {
                // The book type filter is added only when a book type value is supplied; otherwise
                // all of the org's business books are considered.
                orgFilter = orgFilter.and(new QFilter(bookTypeField, "=", Long.valueOf(bizBookType)));
            }
            List<Object> bizBookPks = QueryServiceHelper.queryPrimaryKeys(bizFormId, orgFilter.toArray(), null, -1);
            if (bizBookPks == null || bizBookPks.isEmpty()) {
                return anitCloseCheckResult;
            }
            // For receivables with a book type, ar_policy keys matching the same filter replace
            // the business book keys. The original keys are kept when no policy matches.
            if (SYS_AR.equals(bizAppId) && StringUtils.isNotBlank(bizBookType)) {
                List<Object> policyPks = QueryServiceHelper.queryPrimaryKeys("ar_policy", orgFilter.toArray(), null, -1);
                if (policyPks != null && !policyPks.isEmpty()) {
                    bizBookPks = policyPks;
                }
            }
            // 查询业务系统账簿关联的总账账簿
            QFilter bizBookFilter = new QFilter(bizBookField + ".fbasedataid", "in", bizBookPks);
            bizBookFilter = bizBookFilter.and(new QFilter("org", "=", orgId));
            List<Object> glBookPks = QueryServiceHelper.queryPrimaryKeys(ENTITY_GL_BOOK, bizBookFilter.toArray(), null, -1);
            if ((glBookPks == null || glBookPks.isEmpty())) {
                return anitCloseCheckResult;
            }
            if (existsCloseGlBook(glBookPks, periodId)) {
                anitCloseCheckResult.setResultMessage(ResManager.loadKDString("存在关联总账账簿当期已结账，业务系统不允许反结账", "GlCloseStateAntiCloseChecker_0", "fi-gl-common"));
                anitCloseCheckResult.setSuccess(false);
                return anitCloseCheckResult;
            }
        } else if (StringUtils.isNotBlank(bizOrgField)) {
            // For payables, it selects general ledger books whose aporg field contains the org. No
            // filter is applied on the book's own org.
            QFilter bizOrgFilter = new QFilter(bizOrgField + ".fbasedataid", "=", orgId);
            List<Object> glBookPks = QueryServiceHelper.queryPrimaryKeys(ENTITY_GL_BOOK, bizOrgFilter.toArray(), null, -1);
            if ((glBookPks == null || glBookPks.isEmpty())) {
                return anitCloseCheckResult;
            }
            if (existsCloseGlBook(glBookPks, periodId)) {
                anitCloseCheckResult.setResultMessage(ResManager.loadKDString("存在关联总账账簿当期已结账，业务系统不允许反结账", "GlCloseStateAntiCloseChecker_0", "fi-gl-common"));
                anitCloseCheckResult.setSuccess(false);
                return anitCloseCheckResult;
            }
        }
        return anitCloseCheckResult;
    }

    /**
     * 存在已结账总账
     * 当前期间晚于该期间的总账账簿中，存在未重新打开该期间的账簿时返回true
     * @param glBookPks 总账账簿id列表
     * @param periodId  期间id
     * @return 是否存在已结账总账
     */
    private boolean existsCloseGlBook(List<Object> glBookPks, long periodId) {
        // Considers only the given books whose current period id is greater than periodId, meaning
        // they have moved past it.
        QFilter bookFilter = new QFilter(KEY_ID, "in", glBookPks);
        QFilter periodFilter = new QFilter(KEY_CURPERIOD, ">", periodId);
        DynamicObjectCollection books = QueryServiceHelper.query(ENTITY_GL_BOOK, "org, bookstype", new QFilter[]{bookFilter, periodFilter});
        if (!books.isEmpty()) {
            // It returns true when at least one such book has no gl_openedperiod row for this
            // period. For example, if two books have moved past and only one of them reopened the
            // period, the result is true.
            return !books.stream()
                    .allMatch(book -> {
                        QFilter orgF = new QFilter("org", "=", book.getLong("org"));
                        QFilter bookTypeF = new QFilter("booktype", "=", book.getLong("bookstype"));
                        QFilter periodF = new QFilter("period", "=", periodId);
                        return QueryServiceHelper.exists("gl_openedperiod", new QFilter[]{orgF, bookTypeF, periodF});
                    });
        }
        return false;
    }

}
