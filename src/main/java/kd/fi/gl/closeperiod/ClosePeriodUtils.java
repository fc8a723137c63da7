/*
 * Supports the general ledger period-close screens: period lookups and ordering, mapping a period
 * onto an account book's own period type, an unclose check run before a business system reopens
 * periods, and opening voucher lists, break-point lists, forms or links in a new main tab. All
 * members are static and keep no state between calls. antiCloseValidateOnGlClosePeriodHome drives
 * the checkers registered in BizAntiCloseCheckerConfig. One of them, GlCloseStateAntiCloseChecker,
 * calls back into getCheckItemEnable and relies on the same gl_openedperiod rows that
 * isHistoryOpenedPeriod reads. The show-form helpers each build a parameter object, fill its
 * custom params and pass it to the given view.
 */
package kd.fi.gl.closeperiod;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.mservice.CheckItemDetail;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.closeperiod.breakpoint.OrgBooktypePeriod;
import kd.fi.gl.closeperiod.constant.BreakpointConstant;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 期末结账工具类
 */
public class ClosePeriodUtils {

    /**
     * Used only by createJumpInterfaceOnCloseDetail to record filter deserialization failures.
     */
    private static final Log LOGGER = LogFactory.getLog(ClosePeriodUtils.class);
    /**
     * Entity whose owning application tags every operation log written by addBatchLog.
     */
    private static final String GL_AUTOCLOSEPERIOD = "gl_autocloseperiod";
    private static final String VOUCHER_LIST_CUSTOM_PARAM_KEY_FILTER = "filter";
    private static final String VOUCHER_LIST_CUSTOM_PARAM_KEY_SOURCE = "source";
    /**
     * Generic list form used to display a bill list when only the bill form id varies.
     */
    private static final String BOS_LIST = "bos_list";

    /**
     * Throwing here also blocks instantiation through reflection, not just through ordinary calls.
     */
    private ClosePeriodUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Loads the single gl_accountbook row for an org and book type, with only the properties named
     * in field. It returns null when no row matches.
     */
    public static DynamicObject getAccountBook(Long orgId, Long bookTypeId, String field) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("bookstype", "=", bookTypeId);
        return BusinessDataServiceHelper.loadSingle("gl_accountbook", field, new QFilter[]{orgFilter, bookTypeFilter});
    }

    /**
     * Loads one bd_period by id with the requested properties, returning null when the id does not
     * exist.
     */
    public static DynamicObject getPeriod(Long periodId, String field) {
        QFilter filter = new QFilter("id", "=", periodId);
        return BusinessDataServiceHelper.loadSingle("bd_period", field, filter.toArray());
    }


    /**
     * 比较两个期间的大小 <br />
     * 目前只比较period_year period_no 如果这两个period值都相同，则判断是否为调整期 非调整期比调整期小
     *
     * @param periodId      first value
     * @param otherPeriodId the value to comparing with
     * @return 返回1表示第一个期间大， 返回-1表示第一个期间小， 返回0表示两个期间相同
     */
    public static int comparePeriod(final Long periodId, final Long otherPeriodId) {
        // 相同period_id直接返回0
        if (periodId.equals(otherPeriodId)) {
            return 0;
        }

        // 分别查询两个期间的年度、期号及是否调整期，未查到的期间按0处理
        QFBuilder filters = new QFBuilder();
        filters.add("id", "=", periodId);
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters.toArray());
        long periodNumber = 0;
        boolean isAdjust = false;
        if (periodDyn != null) {
            // 期间不为空
            int periodYear = periodDyn.getInt("periodyear");
            // The year is scaled by GLUtil.YEAR_PERIOD_L and the period number is added. As long
            // as period numbers stay below that constant, any later year outranks any period of an
            // earlier year.
            periodNumber = periodYear * GLUtil.YEAR_PERIOD_L + periodDyn.getInt("periodnumber");
            isAdjust = periodDyn.getBoolean("isadjustperiod");
        }

        filters.clear();
        filters.add("id", "=", otherPeriodId);
        DynamicObject otherPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters.toArray());
        long otherPeriodNumber = 0;
        boolean otherIsAdjust = false;
        if (otherPeriodDyn != null) {
            // 期间不为空
            int periodYear = otherPeriodDyn.getInt("periodyear");
            otherPeriodNumber = periodYear * GLUtil.YEAR_PERIOD_L + otherPeriodDyn.getInt("periodnumber");
            otherIsAdjust = otherPeriodDyn.getBoolean("isadjustperiod");
        }
        // Equal year and number fall through to the adjustment flag. For example, if both periods
        // are the same year and period number but only the first is an adjustment period, the
        // result is 1.
        if (periodNumber == otherPeriodNumber) {
            if (isAdjust && otherIsAdjust) {
                return 0;
            } else if (isAdjust) {
                return 1;
            } else if (otherIsAdjust) {
                return -1;
            } else {
                return 0;
            }
        } else if (periodNumber > otherPeriodNumber) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * 判断该期间是否是历史期间
     *
     * @param orgId        组织id
     * @param bookTypeId   账簿类型id
     * @param periodId     期间id
     * @return 是否是历史期间
     */
    public static boolean isHistoryOpenedPeriod(Long orgId, Long bookTypeId, Long periodId) {
        // Returns true when gl_openedperiod holds a row for this org, book type and period.
        // GlCloseStateAntiCloseChecker uses the same table to detect a period that was reopened.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("booktype", "=", bookTypeId);
        qfBuilder.add("period", "=", periodId);
        return QueryServiceHelper.exists("gl_openedperiod", qfBuilder.toArray());
    }

    /**
     * 获取总账的会计期ID
     *
     * @param periodId     会计期id
     * @param bookTypeId   账簿类型ID
     * @param orgId        组织ID
     * @return 总账会计期ID，未找到时返回0
     */
    public static long getSelfPeriodIdByPeriodId(long periodId, long bookTypeId, long orgId) {
        // 获取账簿信息
        AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if(accountBook == null) {
            return 0;
        }
        // 获取期间年编号月信息
        QFBuilder filters = new QFBuilder();
        filters.add("id", "=", periodId);
        DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", filters.toArray());
        if(periodDyn == null) {
            return 0;
        }
        // Year, number and adjustment flag are the key used to find the equivalent period under
        // the book's own period type.
        int periodYear = periodDyn.getInt("periodyear");
        int periodNumber = periodDyn.getInt("periodnumber");
        boolean isAdjust = periodDyn.getBoolean("isadjustperiod");

        // 根据会计期编号获取总账期
        long periodTypeId = accountBook.getPeriodTypeId();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("periodyear", "=", periodYear);
        qfBuilder.add("periodnumber", "=", periodNumber);
        qfBuilder.add("isadjustperiod", "=", isAdjust);
        qfBuilder.add("periodtype", "=", periodTypeId);
        // The limit of 1 takes whichever matching primary key comes first, since no ordering is
        // given.
        List<Object> periodIds = QueryServiceHelper.queryPrimaryKeys(
                "bd_period", qfBuilder.toArray(), null, 1);
        return periodIds.size() > 0 ? Long.parseLong(periodIds.get(0).toString()) : 0;
    }

    /**
     * 获取总账的上一个会计期ID
     *
     * @param periodId     会计期id
     * @param bookTypeId   账簿类型ID
     * @param orgId        组织ID
     * @return 总账上一个会计期ID，未找到时返回0
     */
    public static long getSelfPreviousPeriodIdByPeriodId(long periodId, long bookTypeId, long orgId) {
        AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if(accountBook == null) {
            return 0;
        }
        // Narrows the search to periods of the book's period type whose id is smaller than the
        // mapped period's id.
        long selfPeriodId = getSelfPeriodIdByPeriodId(periodId, bookTypeId, orgId);
        long periodTypeId = accountBook.getPeriodTypeId();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("periodtype", "=", periodTypeId);
        qfBuilder.add("id", "<", selfPeriodId);
        // Among those lower ids, the descending sort on year, then number, then id makes the
        // single returned key the latest remaining period.
        String orderBy = "periodyear desc, periodnumber desc, id desc";
        List<Object> periodIds = QueryServiceHelper.queryPrimaryKeys(
                "bd_period", qfBuilder.toArray(), orderBy, 1);
        return periodIds.size() > 0 ? Long.parseLong(periodIds.get(0).toString()) : 0;
    }

    /**
     * 期末结账首页反结账校验
     * <p>
     * 对指定期间到账簿当前期间之前的各期间，依次执行业务应用配置的反结账校验器，
     * 校验不通过时记录错误信息
     *
     * @param bizAppId       业务应用id
     * @param bookEntityName 业务账簿实体
     * @param orgId          组织id
     * @param orgName        组织名称
     * @param bookTypeField  账簿类型字段
     * @param bookTypeVal    账簿类型值
     * @param periodId       期间id
     * @return 错误信息，校验通过时为空字符串
     */
    public static String antiCloseValidateOnGlClosePeriodHome(String bizAppId,
                                                              String bookEntityName,
                                                              Long orgId,
                                                              String orgName,
                                                              String bookTypeField,
                                                              Object bookTypeVal,
                                                              Long periodId) {
        // Messages from every checker and every failing period are appended here, so an empty
        // result means all enabled checkers passed.
        StringBuilder errorMsg = new StringBuilder();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        // 未指定账簿类型字段时不加入账簿类型过滤条件，即根据当前组织下所有账簿去判断
        if (StringUtils.isNotBlank(bookTypeField)) {
            // bookTypeVal must be non-null whenever a field is given; without one the checkers
            // below get no book type.
            qfBuilder.add(bookTypeField, "=", Long.valueOf(bookTypeVal.toString()));
        }
        // Only curperiod is read. Later, just the first returned book's current period bounds the
        // range, even when several books match the org.
        DynamicObjectCollection books = QueryServiceHelper.query(bookEntityName, "curperiod", qfBuilder.toArray());
        // 如果没有账簿  则直接跳出
        if (books.isEmpty()) {
            errorMsg.append(
                    String.format(ResManager.loadKDString("组织%s对应的账簿不存在", "ClosePeriodUtils_0", "fi-gl-common"), orgName));
        } else {
            // Each checker decides for itself, through enable, whether it applies to this app,
            // book type and org. A disabled checker is skipped entirely.
            List<IAntiCloseChecker> antiCheckers = BizAntiCloseCheckerConfig.getCheckers(bizAppId);
            for (IAntiCloseChecker antiChecker : antiCheckers) {
                if (antiChecker.enable(bizAppId, bookTypeVal == null ? null : bookTypeVal.toString(), orgId)) {
                    long curPeriod = (books.get(0)).getLong("curperiod");
                    // Selects the periods from the requested one up to, but excluding, the book's
                    // current period. The range is taken purely by id order, with no period-type
                    // filter.
                    QFilter beginF = new QFilter("id", ">=", periodId);
                    QFilter endF = new QFilter("id", "<", curPeriod);
                    QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter[]{beginF, endF}, null, -1)
                            .stream().anyMatch(periodToCheck -> {
                                AnitCloseCheckResult checkResult = antiChecker.check(bookEntityName, bizAppId, bookTypeField,
                                        orgId, bookTypeVal == null ? null : bookTypeVal.toString(), (Long) periodToCheck);
                                if (!checkResult.isSuccess()) {
                                    errorMsg.append(String.format(ResManager.loadKDString("组织%1$s：%2$s\n", "ClosePeriodUtils_1", "fi-gl-common"),
                                            orgName, checkResult.getResultMessage()));
                                }
                                return !checkResult.isSuccess();
                            });
                }
            }
        }
        return errorMsg.toString();
    }

    /**
     * 判断期末结账检查项是否开启
     *
     * @param bizAppCode    检查项归属的应用编码
     * @param subBizAppCode 检查项归属的子应用Code
     * @param orgId         组织id
     * @param checkItemNumber    检查项编号
     * @return 如果开启返回true  否则返回false
     */
    public static boolean getCheckItemEnable(String bizAppCode, String subBizAppCode, Long orgId, String checkItemNumber) {
        // A blank item number can never match, so it short-circuits to false without querying the
        // check items.
        if(StringUtils.isBlank(checkItemNumber)){
            return false;
        }
        // Fetches the check items configured for the app, resolved from its code, together with
        // the sub-app and org. The method returns true only if an item with this number exists and
        // is marked effective.
        List<CheckItemDetail> checkItemDetails =
                ClosePeriodCheckExecutor.queryCheckItemList(BizAppServiceHelp.getAppIdByAppNumber(bizAppCode), subBizAppCode, orgId, null);
        return checkItemDetails.stream()
                .anyMatch(x -> checkItemNumber.equals(x.getNumber()) && x.getIsEffective());
    }


    /**
     * 无序号凭证断号处理
     * @param bookId  账簿id
     * @param orgId   组织id
     * @param period  期间id
     * @param view    IFormView
     */
    public static void createVoucherBreakPoingOnCloseDetail(Long bookId,
                                                            Long orgId,
                                                            Long period,
                                                            IFormView view) {
        // Each missing input (view, book row, or book info from the accounting system) ends the
        // call silently without opening anything.
        if (null == view) {
            return;
        }
        DynamicObject bookDyn = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "bookstype", new QFBuilder("id", "=", bookId).toArray());
        if (null == bookDyn) {
            return;
        }
        // Reads the book type id from the bookstype reference on the loaded account book.
        Long bookTypeId = bookDyn.getLong(GLField.id_("bookstype"));
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (null == bookInfo) {
            return;
        }


        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(BreakpointConstant.VOUCHERNO_LIST_FORM_ID);
        list.setFormId(BreakpointConstant.VOUCHERNOLIST_FORM_ID);
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 自定义参数
        Map<String, Object> customParams = new HashMap<>();
        // 当前整理凭证断号的时候，设置账簿类型，设置组织机构、期间的list为当前组织及当前期间
        customParams.put("booktype", bookInfo.getBookTypeId());

        // The break-point list receives exactly one org/book-type/period entry, pre-checked so it
        // is selected when the list opens. The entry is serialized as JSON under
        // BreakpointConstant.ORG_BOOKTYPE_PERIOD_LIST.
        OrgBooktypePeriod orgBooktypePeriod = new OrgBooktypePeriod(bookInfo.getOrgId(), bookInfo.getBookTypeId(), period);
        orgBooktypePeriod.setChecked(true);
        List<OrgBooktypePeriod> orgBookTypePeriodList = Collections.singletonList(orgBooktypePeriod);
        customParams.put(BreakpointConstant.ORG_BOOKTYPE_PERIOD_LIST, JSON.toJSONString(orgBookTypePeriodList));
        list.setCustomParams(customParams);
        view.showForm(list);
    }


    /**
     * 凭证查询。
     * @param filter  查询条件
     * @param periodId  会计期间
     * @param view IFormView
     */
    public static void createVoucherListOnCloseDetail(QFilter filter,
                                                      Long periodId,
                                                      IFormView view) {
        if (null == view) {
            return;
        }
        ListShowParameter list = new ListShowParameter();
        // 设置查询条件
        if (filter != null) {
            // Walks the top filter and every nested filter. When a property is booktype,
            // booktype.id or org, its value is copied into a custom param of the same name, and a
            // later match overwrites an earlier one.
            Stream.concat(Stream.of(filter), filter.getNests(true).stream().map(QFilter.QFilterNest::getFilter))
                    .forEach(f -> {
                        switch (f.getProperty()) {
                            case "booktype":
                            case "booktype.id":
                                list.setCustomParam("booktype", f.getValue().toString());
                                break;
                            case "org":
                                list.setCustomParam("org", f.getValue().toString());
                                break;
                            default:
                                break;
                        }
                    });
            // 使主键列表起作用
            QueryServiceHelper.queryPrimaryKeys("gl_voucher", new QFilter[]{filter}, null, -1 ).forEach(list::addLinkQueryPkId);
        }
        // 设置期间范围
        DynamicObject periodDyn =
                BusinessDataServiceHelper.loadSingleFromCache("bd_period", "begindate,enddate",
                        new QFBuilder("id", "=", periodId).toArray());
        // The booked-date range is a two-element JSON array of the period's begin and end dates.
        // It is omitted when the period id is not found.
        if(null != periodDyn){
            JSONArray bookdate = new JSONArray();
            bookdate.add(periodDyn.getDate("begindate"));
            bookdate.add(periodDyn.getDate("enddate"));
            list.setCustomParam("bookeddate",bookdate);
        }
        // 设置标记
        list.setCustomParam(VOUCHER_LIST_CUSTOM_PARAM_KEY_SOURCE, "PeriodCloseDetail");

        list.setBillFormId("gl_voucher");
        list.setFormId(BOS_LIST);
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(list);
    }


    /**
     * 在期末结账明细上展示表单
     *
     * @param formId 表单id
     * @param customParams  入参
     * @param view   IFormView
     */
    public static void createFormOnCloseDetail(String formId,
                                               Map<String, Object> customParams,
                                               IFormView view) {
        // Passes customParams through unchanged and opens formId in a new main tab. A null view
        // makes the call a no-op.
        if (null == view) {
            return;
        }
        FormShowParameter form = new FormShowParameter();
        form.setFormId(formId);
        form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.setCustomParams(customParams);
        view.showForm(form);
    }

    /**
     * 打开链接或跳转表单
     *
     * @param formNumber 表单编码或链接地址
     * @param queryContitions      过滤条件
     * @param view       IFormView
     */
    public static void createJumpInterfaceOnCloseDetail(String formNumber,
                                                        String queryContitions,
                                                        IFormView view) {
        if (null == view) {
            return;
        }
        if (StringUtils.isBlank(formNumber)) {
            return;
        }
        // Values that begin with an http or https scheme are opened as links. Anything else is
        // treated as a bill form number and shown in a list.
        if (formNumber.startsWith("https://") || formNumber.startsWith("http://")) {
            view.openUrl(formNumber);
        } else {
            QFilter filter = null;
            // 转化过滤条件
            try {
                // The conditions must be a string produced by QFilter serialization. A failure is
                // logged with its stack detail and rethrown as a business exception carrying a
                // localized message.
                filter = QFilter.fromSerializedString(queryContitions);
            } catch (final Exception e) {
                LOGGER.error(ResManager.loadKDString("期末结账跳转处理页面转化过滤条件失败\n", "ClosePeriodUtils_2", "fi-gl-common")
                        + GLUtil.printError(e));
                throw new KDBizException(ResManager.loadKDString("期末结账跳转处理页面转化过滤条件失败\n", "ClosePeriodUtils_2", "fi-gl-common"));
            }
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(formNumber);
            list.setFormId(BOS_LIST);
            list.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // 设置查询条件
            if (null != filter) {
                List<Object> queryPrimaryKeys = queryPrimaryKeys(formNumber, filter);
                for (Object pk : queryPrimaryKeys) {
                    list.addLinkQueryPkId(pk);
                }
            }
            view.showForm(list);
        }
    }


    /**
     * 根据表单编码查询主键
     * @param formNumber        表单
     * @param filter            过滤条件
     * @return 主键列表
     */
    private static List<Object> queryPrimaryKeys(String formNumber,
                                                 QFilter filter) {
        // Queries the primary keys of the given form matching the filter, passing no ordering and
        // -1 as the row limit.
        return QueryServiceHelper.queryPrimaryKeys(formNumber, filter.toArray(), null, -1);
    }

    /**
     * Writes one operation log entry, tagged with the application that owns gl_autocloseperiod.
     * User id, login IP and client type are taken from the current RequestContext, so the call
     * needs an active request context.
     */
    public static void addBatchLog(String Opdesc,String opName,long orgId) {
        List<AppLogInfo> appLogInfos = new ArrayList<>();
        String appId = EntityMetadataCache.getDataEntityType(GL_AUTOCLOSEPERIOD).getAppId();
        String id = AppMetadataCache.getAppInfo(appId).getId();
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID(id);
        appLogInfo.setBizObjID(GL_AUTOCLOSEPERIOD);
        appLogInfo.setOpDescription(Opdesc);
        appLogInfo.setOpName(opName);
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setOrgID(orgId);
        appLogInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfos.add(appLogInfo);
        LogServiceHelper.addBatchLog(appLogInfos);
    }
}
