/*
 * Builds the settings for an exchange gain/loss adjustment run from a scheme record, then queries
 * the foreign-currency balances that run will adjust. The constructor does all parsing in a fixed
 * order: voucher period and date, the profit account and its currency and assist settings, the
 * optional account and currency groups, the optional separate loss account, the adjust style, and
 * last the per-currency rate map, because getRateDate needs adjustStyle and periodDyn. When profit
 * and loss are not split, each loss getter falls back to its profit counterpart, so callers can
 * ask for both sides without checking the flag. getBalance uses buildQueryParam and
 * getBalanceByQueryParam to fetch current-period leaf balances.
 */
package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.balancecarryover.DataSetHelper;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.constant.Account;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.enums.endingprocess.RecordDirection;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.model.schema.AdjustRateSchema;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 汇兑损益方案信息
 */
public class AdjustSchemeInfo extends AbstractFinalProcessSchemeInfo {
    /**
     * Written to only when DebugTrace is enabled, inside getBalanceByQueryParam.
     */
    private final static Log log = LogFactory.getLog(AdjustSchemeInfo.class);

    /**
     * Supplies the full field name that getPLAccountRecordDirection reads from the scheme record.
     */
    private final AdjustRateSchema schema = new AdjustRateSchema();

    //期间
    private DynamicObject periodDyn;

    //业务日期
    private Date bizDate;

    //汇兑损益
    private DimensionSumBalacneInfo sumByCurrencyProfitBalance;
    //汇兑损失
    private DimensionSumBalacneInfo sumByCurrencyLossBalance;

    /**
     * Created lazily by getLossVoucherInfo, and only when profit and loss are split.
     */
    private VoucherInfo lossVoucherInfo;

    //是否拆分损益
    private boolean isSplitProfitAndLoss;

    //设置科目组
    private boolean isSetAccount;
    /**
     * Ids of the ticked account entries, in the same order as accountNumbers; both lists are empty
     * when no account group is set.
     */
    private List<Long> accounts;
    /**
     * These numbers, not the ids, restrict the single balance query built by
     * buildQueryParam(null).
     */
    private List<String> accountNumbers;

    //设置币别组
    private boolean isSetCurrency;
    /**
     * Taken from every currency entry without any tick check; buildQueryParam passes them on as
     * the currency filter.
     */
    private List<Long> currencys;

    //设置汇率
    private boolean isSetRate;

    //不处理负数
    private boolean isNoNegative;

    //按期初反向结转
    private boolean isReverse;

    //币别汇率对应关系
    private Map<Long, ExchangeRate> currency2rate;
    //汇率表
    private Long exrateTableId;

    //汇兑损益科目
    private Long profitAccountId;

    //损失科目
    private Long lossAccountId;

    //汇兑损益科目可选币别相关
    //科目币别类型：nocurrency-无币别,descurrency-指定币别,allcurrency-所有币别
    private String profitAccountCurrencyType;
    //科目币别列表
    private List<Long> profitAccountCurrencyIds;

    //损失科目币别类型
    private String lossAccountCurrencyType;
    //损失科目币别列表
    private List<Long> lossAccountCurrencyIds;

    //汇兑损益科目辅助核算分组
    private Long profitAssgrpId;

    //汇兑损失科目辅助核算分组
    private Long lossAssgrpId;

    //汇兑损益科目辅助核算项目属性
    private List<String> profitAccountFlexs;

    //汇兑损失科目辅助核算项目属性
    private List<String> lossAccountFlexs;

    // 汇率类型
    private int adjustStyle;

    // 期间日期类型
    private String VOUCHERDATETYPE = "voucherdatetype";

    //汇率对话框关闭回调需要
    private String pageId;




    /**
     * Throws GLException when no period can be found or when the profit or split loss account
     * cannot be resolved. initCurrencyToRate must stay last, since it reads the rate table, the
     * adjust style and the period set earlier.
     */
    public AdjustSchemeInfo(DynamicObject schemeDyn, OperateOption option) {
        super(schemeDyn, FinalProcessCommonFieldKey.ADJUST, option);

        // 凭证日期类型值
        String dateType = getDataEntity().getString(VOUCHERDATETYPE);

        // 期间标识
        String curDateType = "2";

        // The current date is used only when the voucher date type is "2" and that date lies in
        // the scheme's current period. For example, a current date that falls in the next period
        // makes the code use the period end date instead.
        Date curDate = super.getCurDate();
        DynamicObject curDatePeriodDyn = GLUtil.getPeriodByDate(curDate, getAccountBookInfo().getPeriodTypeId());
        // 当前日期
        if (curDateType.equals(dateType) && curDatePeriodDyn != null && Objects.equals(curDatePeriodDyn.getLong("id"), super.getCurPeriodDyn().getLong("id"))) {
            bizDate = curDate;
            periodDyn = curDatePeriodDyn;
        // 期末日期
        } else {
            periodDyn = super.getCurPeriodDyn();
            bizDate = super.getCurPeriodEndDate();
        }
        // Only the else branch can leave periodDyn null, because the if branch requires
        // curDatePeriodDyn to be non-null.
        if (periodDyn == null) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("生成凭证日期所对应的期间不存在", "AdjustSchemeInfo_0", "fi-gl-opplugin"));
        }

        //汇兑损益
        sumByCurrencyProfitBalance = new DimensionSumBalacneInfo();

        //是否拆分损益
        isSplitProfitAndLoss = super.getDataEntity().getBoolean("bypl");

        //汇兑损益科目解析
        List<Long> selfProfitAccounts = super.getSelfBaseDatas("bd_accountview", super.getDataEntity().getLong(GLField.id_("placcountid")));
        // The resolved list is only checked for being non-empty, because the assignment below
        // replaces the id taken from it.
        if (selfProfitAccounts.size() > 0) {
            profitAccountId = selfProfitAccounts.get(0);
        } else {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("方案的汇兑损益科目不存在,可能存在个性化", "AdjustSchemeInfo_1", "fi-gl-opplugin"));
        }
        // The id stored is the scheme's own placcountid_id, not the entry found by
        // getSelfBaseDatas.
        profitAccountId = super.getDataEntity().getLong("placcountid_id");

        // The value "2" in setaccountgroup means an account group is set. Only entries with
        // loccheckbox ticked enter accounts and accountNumbers.
        isSetAccount = "2".equals(super.getDataEntity().getString("setaccountgroup"));
        if (isSetAccount) {
            accounts = getAccountEntries().stream().filter(x -> x.getBoolean("loccheckbox")).map(x -> x.getLong("accountid_id")).collect(Collectors.toList());
            accountNumbers = getAccountEntries().stream().filter(x -> x.getBoolean("loccheckbox")).map(x -> x.getDynamicObject("accountid").getString("number")).collect(Collectors.toList());
        } else {
            accounts = Collections.emptyList();
            accountNumbers = Collections.emptyList();
        }

        // The value "2" in setcuruencygroup means a currency group is set; otherwise no currency
        // filter is applied to the balance query.
        isSetCurrency = "2".equals(super.getDataEntity().getString("setcuruencygroup"));
        if (isSetCurrency) {
            currencys = getCurrencyEntries().stream().map(x -> x.getLong("loccurrency_id")).collect(Collectors.toList());
        } else {
            currencys = Collections.emptyList();
        }

        // The same adjuststyle field is parsed to an int later. The value "2" means user-entered
        // rates override the rate table, and 3 selects the assigned-date rate in getRateDate.
        isSetRate = "2".equals(super.getDataEntity().getString("adjuststyle"));
        isNoNegative = super.getDataEntity().getBoolean("nonegative");//不处理负数
        isReverse = super.getDataEntity().getBoolean("bybalancereverse");//按期初反向结转

        //汇兑损益设置（汇率、辅助核算）
        exrateTableId = super.getDataEntity().getLong("exratetable_id");
        // A scheme table id of zero or less falls back to the exchange table supplied by the base
        // class.
        if (getExrateTableId() <= 0) {
            exrateTableId = super.getExchangeTableId();
        }
        profitAssgrpId = super.getDataEntity().getLong("assgrp_id");

        //解析
        parseProfitAccountInfo();

        //解析汇兑损失信息
        if (isSplitProfitAndLoss()) {
            // Loss fields are filled only when profit and loss are split; otherwise they stay null
            // and the loss getters return the profit values.
            sumByCurrencyLossBalance = new DimensionSumBalacneInfo();
            lossAssgrpId = super.getDataEntity().getLong("lossassgrp_id");
            List<Long> selfLossAccounts = super.getSelfBaseDatas("bd_accountview", super.getDataEntity().getLong(GLField.id_("lossaccount")));
            if (selfLossAccounts.size() > 0) {
                lossAccountId = selfLossAccounts.get(0);
            } else {
                throw new GLException(GLErrorCode.common, ResManager.loadKDString("方案的汇兑损失科目不存在,可能存在个性化", "AdjustSchemeInfo_2", "fi-gl-opplugin"));
            }
            parseLossAccountInfos();
        }

        // 调汇方式
        adjustStyle = Integer.parseInt(getDataEntity().getString("adjuststyle"));
        // 汇率明细界面的pageId
        pageId = (option.getVariableValue("pageId") != null ? option.getVariableValue("pageId") : "");

        //初始化币别汇率对应关系
        initCurrencyToRate();
    }

    @Override
    public String getVoucherDesc() {
        return super.getDataEntity().getString("voucherdesc");
    }

    public Long getProfitAccountId() {
        return profitAccountId;
    }

    /**
     * Falls back to the profit account when no positive loss id was resolved, which is always the
     * case without a split.
     */
    public Long getLossAccountId() {
        if (lossAccountId != null && lossAccountId > 0L) {
            return lossAccountId;
        }
        return getProfitAccountId();
    }

    public String getPageId() {
        return pageId;
    }

    public String getProfitAccountCurrencyType() {
        return profitAccountCurrencyType;
    }

    public List<Long> getProfitAccountCurrencyIds() {
        return profitAccountCurrencyIds;
    }

    public String getLossAccountCurrencyType() {
        return lossAccountCurrencyType;
    }

    public List<Long> getLossAccountCurrencyIds() {
        return lossAccountCurrencyIds;
    }

    public DynamicObject getPeriodDyn() {
        return periodDyn;
    }

    @Override
    public Date getBizDate() {
        return bizDate;
    }

    /**
     * With a split, one copy of the base voucher info is made on first call and then reused, so
     * loss lines are kept apart from profit lines. Without a split, both sides share the base
     * voucher info.
     */
    public VoucherInfo getLossVoucherInfo() {
        if (isSplitProfitAndLoss()) {
            if (lossVoucherInfo == null) {
                lossVoucherInfo = super.getVoucherInfo().copy();
            }
            return lossVoucherInfo;
        } else {
            return super.getVoucherInfo();
        }
    }


    public boolean isSetAccount() {
        return isSetAccount;
    }

    public final DynamicObjectCollection getAccountEntries() {
        return getDataEntity().getDynamicObjectCollection("accountentry");
    }

    public final DynamicObjectCollection getCurrencyEntries() {
        return getDataEntity().getDynamicObjectCollection("locentry");
    }

    public List<String> getAccountNumbers() {
        return accountNumbers;
    }

    public List<Long> getAccounts() {
        return accounts;
    }

    public List<Long> getCurrencys() {
        return currencys;
    }

    public boolean isSetRate() {
        return isSetRate;
    }

    public boolean isSetCurrency() {
        return isSetCurrency;
    }

    public boolean isNoNegative() {
        return isNoNegative;
    }

    public boolean isReverse() {
        return isReverse;
    }

    public Map<Long, ExchangeRate> getCurrency2rate() {
        return currency2rate;
    }

    public final Long getExrateTableId() {
        return exrateTableId;
    }

    public DimensionSumBalacneInfo getSumByCurrencyProfitBalance() {
        return sumByCurrencyProfitBalance;
    }

    /**
     * The stored direction string is converted by RecordDirection.of.
     */
    public RecordDirection getPLAccountRecordDirection() {
        String direction = super.getDataEntity().getString(schema.plAccountDirectionCtrl.toFullName());
        return RecordDirection.of(direction);
    }

    /**
     * Without a split, profit and loss amounts are summed into the same object.
     */
    public DimensionSumBalacneInfo getSumByCurrencyLossBalance() {
        if (isSplitProfitAndLoss()) {
            return sumByCurrencyLossBalance;
        } else {
            return getSumByCurrencyProfitBalance();
        }
    }


    public final boolean isSplitProfitAndLoss() {
        return isSplitProfitAndLoss;
    }

    public Long getProfitAssgrpId() {
        return profitAssgrpId;
    }

    public Long getLossAssgrpId() {
        if (isSplitProfitAndLoss()) {
            return lossAssgrpId;
        } else {
            return getProfitAssgrpId();
        }
    }

    public List<String> getLossAccountFlexs() {
        if (isSplitProfitAndLoss()) {
            return lossAccountFlexs;
        } else {
            return getProfitAccountFlexs();
        }
    }

    public List<String> getProfitAccountFlexs() {
        return profitAccountFlexs;
    }

    /**
     * Returns true for all-currency accounts and false for no-currency accounts, and tests
     * membership only for specified-currency accounts. This order matters because the id list is
     * never filled for the all-currency type.
     */
    public boolean existsCurrencyIdInProfitAccountCurrencyIds(Long currencyId) {
        if (Account.ALL_CURRENCY.equals(getProfitAccountCurrencyType())) {
            return true;
        } else if (Account.NO_CURRENCY.equals(getProfitAccountCurrencyType())) {
            return false;
        }
        return getProfitAccountCurrencyIds().contains(currencyId);
    }

    /**
     * Without a split, the check is delegated to the profit account so both sides give the same
     * answer.
     */
    public boolean existsCurrencyIdInLossAccountCurrencyIds(Long currencyId) {
        if (isSplitProfitAndLoss()) {
            if (Account.ALL_CURRENCY.equals(getLossAccountCurrencyType())) {
                return true;
            } else if (Account.NO_CURRENCY.equals(getLossAccountCurrencyType())) {
                return false;
            }
            return getLossAccountCurrencyIds().contains(currencyId);
        } else {
            return existsCurrencyIdInProfitAccountCurrencyIds(currencyId);
        }

    }

    /**
     * Runs one query per ticked account when any ticked account has assist accounting, and unions
     * the results; otherwise it runs one query over all accounts. It returns null when no query
     * ran, for example when every assist entry had an empty group set.
     */
    public DataSet getBalance() {
        DataSet result = null;
        boolean existsAssgrp = false;
        DynamicObjectCollection accountEntries = getAccountEntries();
        // Assist group sets are keyed by account entry primary key so the second loop can match
        // them to their entries.
        Map<Object, DataSet> pk2assgrpSet = new HashMap<>(accountEntries.size()); //为了分组查询
        if (isSetAccount()) {
            for (DynamicObject accountEntry : accountEntries) {
                // Only scanned when accounts are set on the scheme, so existsAssgrp stays false
                // without an account group; unticked entries are skipped.
                if (accountEntry.getBoolean("loccheckbox") && accountEntry.getBoolean("accountid.isassist")) {
                    // One ticked assist account is enough to switch every ticked account to its
                    // own query, including accounts without assist accounting.
                    existsAssgrp = true;
                    DynamicObjectCollection assgrpEntries = accountEntry.getDynamicObjectCollection("assgrpentry");
                    DataSet assgrpDataSet = getAssgrpDataSet(assgrpEntries);
                    pk2assgrpSet.put(accountEntry.getPkValue(), assgrpDataSet);
                }
            }
        }
        if (existsAssgrp) {
            // Only ticked account entries are queried, as in the single query below.
            for (DynamicObject accountEntry : accountEntries) {
                if (!accountEntry.getBoolean("loccheckbox")) {
                    continue;
                }
                String accountNumber = accountEntry.getDynamicObject("accountid").getString("number");
                DataSet assgrpDataSet = pk2assgrpSet.get(accountEntry.getPkValue());
                // An empty assist group set means nothing can match, so the entry is skipped. The
                // test runs on a copy, leaving assgrpDataSet itself for the join. A null set means
                // the account is queried without any assist filter.
                if (assgrpDataSet != null && assgrpDataSet.copy().isEmpty()) {
                    assgrpDataSet.close();
                    continue;
                }
                QueryParam param = buildQueryParam(accountNumber);
                DataSet balanceDs = getBalanceByQueryParam(param, assgrpDataSet);

                // The first balance set is kept as it is; each later one is unioned onto it.
                if (result == null) {
                    result = balanceDs;
                } else {
                    result = result.union(balanceDs);
                }
            }
        } else {
            QueryParam queryParam = buildQueryParam(null);
            result = getBalanceByQueryParam(queryParam, null);
        }
        if (result != null) {
            if (isNoNegative()) {
                //不处理负数
                result = result.filter("endlocal > 0 and acctdc == '1' or endlocal < 0 and acctdc == '-1'");
            }
            // Grouping on every output field with no aggregate merges identical rows, such as
            // those the unions can produce.
            return result.groupBy(OUTPUT_FIELDS).finish();
        }
        return result;
    }

    /**
     * Returns null when FinalProcessAssgrp.create gives null. The entry is still mapped, and the
     * later loop then queries it without a join.
     */
    private DataSet getAssgrpDataSet(DynamicObjectCollection assgrpEntries) {
        FinalProcessAssgrp finalProcessAssgrp = FinalProcessAssgrp.create(assgrpEntries);
        return finalProcessAssgrp == null ? null : finalProcessAssgrp.getHgIdSet();
    }


    /**
     * Each alias here must match the same position in OUTPUT_FIELDS, because the result is
     * projected and grouped by those names.
     */
    private static final String[] SELECT_FIELDS = {"account.id accountid",  "measureunit", "account.number acctnumber", "account.dc acctdc", "account", "account.isqty acctisqty", "endfor", "endlocal", "currency", "assgrp"};
    private static final String[] OUTPUT_FIELDS = {"accountid", "measureunit", "acctnumber", "acctdc", "account", "acctisqty", "endfor", "endlocal", "currency", "assgrp"};

    /**
     * Queries a single period, using the current period as both start and end, against that
     * period's account table. Returns null only when the executor does; otherwise the result is
     * reduced to OUTPUT_FIELDS.
     */
    private DataSet getBalanceByQueryParam(QueryParam queryParam, DataSet assgrpDs) {

        AccountBookInfo accountBookInfo = super.getAccountBookInfo();
        long orgId = accountBookInfo.getOrgId();
        long bookStypeId = accountBookInfo.getBookTypeId();
        long periodId = getCurPeriodId();
        long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookStypeId, periodId);

        // Zero balances and non-leaf accounts are excluded, so only postable rows with an amount
        // reach the adjustment.
        queryParam.setZeroBalNoDisplay(true);
        queryParam.setOnlyLeafAcctBal(true);

        if (DebugTrace.enable()) {
            log.info("getBalanceByQueryParam, \nqueryParam: {} \nassgrpDs: {}", queryParam, null == assgrpDs ? "null" : DataSetHelper.printDataSet(assgrpDs, 10));
        }

        //查询余额
        DataSet balanceDs  =  BalanceQueryExecutor.getInstance().getBalance(String.join(",", SELECT_FIELDS),
                new Long[]{ orgId },
                bookStypeId,
                accountTableId,
                periodId,
                periodId,
                queryParam );

        if (DebugTrace.enable()) {
            log.info("getBalanceByQueryParam, \nbalanceDs.isEmpty: {}\nbalanceDs: {}", null == balanceDs ? "null" : balanceDs.copy().isEmpty(), DataSetHelper.printDataSet(balanceDs, 10));
        }

        if (null == balanceDs) {
            return null;
        }
        balanceDs = balanceDs.select(OUTPUT_FIELDS);
        if (assgrpDs != null) {
            // The inner join on assgrp = hg keeps only balance rows whose assist group id appears
            // in the entry's group set.
            balanceDs = balanceDs.join(assgrpDs, JoinType.INNER).on("assgrp", "hg").select(OUTPUT_FIELDS).finish();
        }
        return balanceDs;
    }


    /**
     * Always limits the query to accounts flagged ischangecurrency = 1. With an account group set,
     * it narrows to one number or, when accountNumber is null, to all ticked numbers. Without a
     * group, accountNumber is ignored.
     */
    private QueryParam buildQueryParam(String accountNumber) {
        QueryParam queryParam = new QueryParam();
        QFilter accountFilter = new QFilter("ischangecurrency", "=", "1");
        if (isSetAccount()) {
            if (accountNumber != null) {
                accountFilter.and(new QFilter("number", "=", accountNumber));
            } else {
                accountFilter.and(new QFilter("number", "in", getAccountNumbers()));
            }
        }
        QFBuilder filter = AccountUtils.getAccountFilter(getOrgId().longValue(), getAccountTableId().longValue(), getCurPeriodId().longValue(), true, accountFilter);
        // The filters from AccountUtils are combined with AND; get() requires the builder to yield
        // at least one filter.
        queryParam.setAccountFilter(filter.toList().stream().reduce((x, y) -> x.and(y)).get());
        if (isSetCurrency()) {
            queryParam.setCurrencyIds(getCurrencys().toArray(new Long[0]));
        }
        return queryParam;
    }

    /**
     * Style 3 returns the begin or end date of the current or next period. For example,
     * ratemonthbtngrp "2" with date "1" returns the next period's begin date. All other styles use
     * the business date. Throws when the next period is needed but does not exist.
     */
    public Date getRateDate(){

        // 指定日期当月汇率
        int assignedDateRateStyle = 3;

        if(assignedDateRateStyle == adjustStyle){

            // 本期
            String curMonthTag = "1";
            // 月初
            String firstDayTag = "1";

            // 调汇依据选择本期还是下期
            boolean isCurMonth = getDataEntity().getString("ratemonthbtngrp").equals(curMonthTag);
            // 取值依据选择月初还是月末
            boolean isFirstDay = getDataEntity().getString("date").equals(firstDayTag);

            DynamicObject periodDyn = getPeriodDyn();
            Date assignedDate = null;

            String beginDate = "beginDate";
            String endDate = "endDate";

            // 本月
            if(isCurMonth){
                // 月初
                if(isFirstDay){
                    assignedDate = (Date)periodDyn.get(beginDate);
                    // 月末
                }else{
                    assignedDate = (Date)periodDyn.get(endDate);
                }
                // 下期
            }else{
                DynamicObject nextPeriodDyn = GLUtil.getNextPeriod(periodDyn.get("id"), false);
                if(nextPeriodDyn == null){
                    throw new GLException(GLErrorCode.common, ResManager.loadKDString("当前方案所指定下一期的汇率日期不存在,请修改方案后重试。", "AdjustSchemeInfo_3", "fi-gl-opplugin"));
                }
                // 月初
                if(isFirstDay){
                    assignedDate = (Date)nextPeriodDyn.get(beginDate);
                    // 月末
                }else{
                    assignedDate = (Date)nextPeriodDyn.get(endDate);
                }
            }
            return assignedDate;
        }

        return getBizDate();
    }

    //解析汇兑损益科目信息
    private void parseProfitAccountInfo(){
        DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", new QFilter("id", "=", getProfitAccountId()).toArray());
        profitAccountCurrencyType = accountDyn.getString("acctcurrency");
        if (Account.NO_CURRENCY.equals(getProfitAccountCurrencyType())) {
            profitAccountCurrencyIds = Collections.emptyList();
        } else if (Account.DES_CURRENCY.equals(getProfitAccountCurrencyType())) {
            profitAccountCurrencyIds = accountDyn.getDynamicObjectCollection("currencyentry").stream().map(x -> x.getLong("currency.id")).collect(Collectors.toList());
        }
        boolean isAssist = accountDyn.getBoolean("isassist");
        if (isAssist) {
            profitAccountFlexs = accountDyn.getDynamicObjectCollection("checkitementry").stream().map(x-> x.getString("asstactitem.flexfield")).collect(Collectors.toList());
        } else {
            profitAccountFlexs = Collections.emptyList();
        }
    }
    //解析汇兑损失科目信息
    private void parseLossAccountInfos() {
        DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", new QFilter("id", "=", getLossAccountId()).toArray());
        lossAccountCurrencyType = accountDyn.getString("acctcurrency");
        if (Account.NO_CURRENCY.equals(getLossAccountCurrencyType())) {
            lossAccountCurrencyIds = Collections.emptyList();
        } else if (Account.DES_CURRENCY.equals(getLossAccountCurrencyType())) {
            lossAccountCurrencyIds = accountDyn.getDynamicObjectCollection("currencyentry").stream().map(x -> x.getLong("currency.id")).collect(Collectors.toList());
        }
        boolean isAssist = accountDyn.getBoolean("isassist");
        if (isAssist) {
            lossAccountFlexs = accountDyn.getDynamicObjectCollection("checkitementry").stream().map(x-> x.getString("asstactitem.flexfield")).collect(Collectors.toList());
        } else {
            lossAccountFlexs = Collections.emptyList();
        }
    }

    /**
     * First loads table rates from every currency to the base currency at getRateDate, then lets
     * getAppointExchangeRate overwrite the entries given on the scheme.
     */
    private void initCurrencyToRate() {
        currency2rate = RateServiceHelper.batchGetExchangeRate(null, getBaseCurrencyId(), getExrateTableId(), getRateDate());//初始化汇率信息
        getAppointExchangeRate();
    }
    /**
     * Acts only when rates are set on the scheme. Each currency entry with a non-null rate
     * replaces that currency's table rate. It is stored as a direct or indirect rate, depending on
     * the rate type found for the pair at the rate date.
     */
    private void getAppointExchangeRate() {
        if (isSetRate()) {
            getCurrencyEntries().forEach(x -> {
                long currencyId = x.getLong("loccurrency_id");
                ExchangeRate curTimeRate = currency2rate.get(currencyId);
                // Entered rates are rounded half-up to the table rate's scale, or to 8 places when
                // the table has no rate. For example, with a table rate of 6.123400 (scale 6), an
                // entry of 7.1 becomes 7.100000.
                int scale = 8;
                if (curTimeRate != null) {
                    scale = curTimeRate.getValue().scale();
                }
                BigDecimal rate = x.getBigDecimal("rate");
                if (rate != null) {
                    Long baseCurrencyId = getBaseCurrencyId();
                    Date rateDate = getRateDate();
                    RateType rateType = RateServiceHelper.getRateType(currencyId, baseCurrencyId, rateDate);
                    ExchangeRate exchangeRate = new ExchangeRate();
                    exchangeRate.setRateType(rateType);
                    switch (rateType) {
                        case DIRECT_RATE://直接标价法
                            exchangeRate.setDirectRate(rate.setScale(scale, RoundingMode.HALF_UP));
                            break;
                        default://间接标价法
                            exchangeRate.setIndirectRate(rate.setScale(scale, RoundingMode.HALF_UP));
                            break;
                    }
                    currency2rate.put(currencyId, exchangeRate);
                }
            });
        }
    }


}
