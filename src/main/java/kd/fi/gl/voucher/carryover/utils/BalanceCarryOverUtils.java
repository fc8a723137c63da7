/*
 * Keeps a record table that links entries of carry-over vouchers (source type "c") to the balance
 * dimensions they came from, plus helpers for the carry-over flow. When such a voucher is saved,
 * writeLog either inserts records built from a JSON context list passed in the operation option,
 * or prunes records whose entries are gone; removeLog drops every record of deleted vouchers.
 * existLog joins the records to voucher entries to report vouchers that already carry a given set
 * of contexts. Other helpers load balance end amounts, period rows and the replacement account
 * version, using per-thread caching.
 */
package kd.fi.gl.voucher.carryover.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.util.QFBuilder;

public class BalanceCarryOverUtils {
    /**
     * The record entity and its field names, shared by the nested service's inserts and its
     * filtered deletes.
     */
    private static final String RECORD_ENTITY = "gl_carryover_record";
    private static final String VOUCHER_ID = "voucherid";
    private static final String BALANCE_ID = "balanceid";
    private static final String ENTRY_ID = "voucherentryid";

    private static final Log logger = LogFactory.getLog(BalanceCarryOverUtils.class);


    /**
     * Option variable holding a JSON list of BalanceCarryOverContext; its order must match the
     * voucher entry sequence, since save maps entry seq to list index.
     */
    public static final String CARRY_INFO = "carry_info";

    /**
     * Only runs when debug tracing is on; contexts are joined with "->" into one log line, and a
     * context whose serialization throws becomes "describe error" instead of aborting the log.
     */
    public static void logContextsIfEnable(Collection<BalanceCarryOverContext> contexts) {
        if (DebugTrace.enable()) {
            logger.info(contexts.stream().map(context -> {
                        try {
                            return String.format("context:%s;diffAssist:%s", SerializationUtils.toJsonString(context), SerializationUtils.toJsonString(context.getAssistDifferentMsg()));
                        } catch (Exception e) {
                            return "describe error";
                        }
                    }
            ).collect(Collectors.joining("->")));
        }
    }

    /**
     * Each gl_balance row found by id becomes an AmountInfo from its end quantity, end foreign and
     * end local amounts, always with direction "1"; ids with no matching row are simply absent
     * from the map.
     */
    public static Map<Long, AmountInfo> batchParseBalance2AmountInfo(Collection<Long> balances) {
        Map<Long, AmountInfo> result = new HashMap<>(64);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("BalanceCarryOverFormPlugin.genBalance2AmountInfoMap",
                "gl_balance",
                String.join(",", "id", "account", "assgrp", "currency", "measureunit", "endqty", "endfor", "endlocal"),
                new QFilter[]{new QFilter("id", QCP.in, balances)},
                "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                result.put(row.getLong("id"),
                        new AmountInfo.Builder()
                                .accountId(row.getLong("account"))
                                .assgrpId(row.getLong("assgrp"))
                                .currencyId(row.getLong("currency"))
                                .measureUnitId(row.getLong("measureunit"))
                                .qty(row.getBigDecimal("endqty"))
                                .oriAmount(row.getBigDecimal("endfor"))
                                .locAmount(row.getBigDecimal("endlocal"))
                                .dc("1").build());
            }
        }
        return result;
    }
    /**
     * Returns empty when no record matches any context; otherwise one tip line per voucher number
     * with its entry seqs, so a record on entry 3 lists "3,4".
     */
    public static Optional<String> existLog(Collection<BalanceCarryOverContext> contexts) {
        Map<String, List<Integer>> number2Seqs = CarryOverService.query(contexts);
        if (number2Seqs.isEmpty()) {
            return Optional.empty();
        } else {
            StringBuilder detailTip = new StringBuilder();
            number2Seqs.forEach((num, seqs) -> detailTip.append(String.format(ResManager.loadKDString("凭证号：%1$s，分录行号：%2$s\r\n", "BalanceCarryOverUtils_1", "fi-gl-common"), num, seqs.stream().map(String::valueOf).collect(Collectors.joining(",")))));
            return Optional.of(String.format(ResManager.loadKDString("存在余额结转已生成凭证，请先删除对应的凭证或删除对应分录后重新提交，再生成该结转凭证。%s\r\n", "BalanceCarryOverUtils_0", "fi-gl-common"), detailTip));
        }
    }

    /**
     * Only carry-over vouchers are handled. With CARRY_INFO present the voucher is a fresh
     * generation and records are inserted; without it the voucher was edited and records for
     * removed entries are deleted.
     */
    public static void writeLog(DynamicObject[] dataEntities, OperateOption option) {
        Arrays.stream(dataEntities)
                .filter(dyn -> "c".equals(dyn.getString("sourcetype")))
                .forEach(voucherDyn -> {
                    if(option.containsVariable(CARRY_INFO)) {
                        CarryOverService.save(voucherDyn, option.getVariableValue(CARRY_INFO));
                    }else{
                        CarryOverService.update(voucherDyn);
                    }
                });
    }

    /**
     * Collects primary keys of carry-over vouchers only; the delete is skipped when none qualify.
     */
    public static void removeLog(DynamicObject[] dataEntities) {
        Set<Object> voucherIds = Arrays.stream(dataEntities)
                .filter(dyn -> "c".equals(dyn.getString("sourcetype")))
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());
        if (!voucherIds.isEmpty()) {
            CarryOverService.delete(voucherIds);
        }
    }

    /**
     * Keyed by the account-ref version key of org, account master and period, so repeated lookups
     * in one thread reuse the result; a miss falls through to the local cache lookup below.
     */
    public static DynamicObject getReplaceAccount(Long orgId, Long masterId, Long periodId ){
        String key = AccountRefUtils.getVersonKey(orgId, masterId, periodId);
        return ThreadCache.get(key, ()->getReplaceAccountFromLocalCache(orgId, masterId, periodId));
    }

    private static DynamicObject getReplaceAccountFromLocalCache( Long orgId, Long masterId, Long periodId  ){
        String key = AccountRefUtils.getVersonKey(orgId, masterId, periodId);
        // When nothing is cached under the account-replace key, a new map serves this call.
        Map<String, DynamicObject> accountReplaceMap = LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), Map.class);
        if(accountReplaceMap == null){
            accountReplaceMap = new ConcurrentHashMap<>(16);
        }
        // Only org, master id and the period row are supplied to the replace parameter; the other
        // ids are zero and the remaining fields null.
        return accountReplaceMap.computeIfAbsent(key, ignore-> AccountRefUtils.getCurAccount(new AccountVersionReplaceParam(orgId, masterId, 0l,  0l, null, getPeriodDyn(periodId),  0l, null, 0l)));
    }

    /**
     * Reads the end date from the period row cached for this thread by getPeriodDyn.
     */
    public static Date getEndDate(Long periodId){
        return getPeriodDyn(periodId).getDate("enddate");
    }

    /**
     * The raw period id is the thread-cache key, so each period is loaded at most once per thread.
     */
    public static DynamicObject getPeriodDyn(Long periodId){
        return ThreadCache.get(periodId, ()->BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period"));
    }




    /**
     * Persistence and lookup of gl_carryover_record rows, reached only through the public helpers
     * above.
     */
    private static class CarryOverService {

        public static void save(DynamicObject voucherDyn, String variableValue) {
            long voucherId = voucherDyn.getLong("id");
            // The JSON in the option is turned back into contexts; index i serves entry seq 2i+1.
            List<BalanceCarryOverContext> contexts = SerializationUtils.fromJsonStringToList(variableValue, BalanceCarryOverContext.class);
            // Entries are saved in chunks of 3000, each chunk producing at most 1500 records in
            // one save call.
            Lists.partition(voucherDyn.getDynamicObjectCollection("entries"), 3000)
                    .forEach(dynList -> batchSave(voucherId, dynList, contexts));
        }

        private static void batchSave(long voucherId, List<DynamicObject> dynList, List<BalanceCarryOverContext> contexts) {
            List<DynamicObject> toSaveDyns = new ArrayList<>(dynList.size());
            
            MainEntityType  entityType = EntityMetadataCache.getDataEntityType(RECORD_ENTITY);
            for (DynamicObject entryDyn : dynList) {
                int seq = entryDyn.getInt("seq");
                // each context yields a pair of entries; only the odd-numbered one is recorded
                if (seq % 2 ==0 ) {continue;}
                DynamicObject  instance = (DynamicObject) entityType.createInstance();
                // Integer division maps odd seqs to context indexes: seq 1 gives 0, seq 3 gives 1,
                // seq 7 gives 3; a seq beyond the list size throws.
                BalanceCarryOverContext context = contexts.get(seq / 2);
                instance.set(VOUCHER_ID, voucherId);
                instance.set(ENTRY_ID, entryDyn.getPkValue());
                // The six dimension fields copied here are the same six columns existLog matches
                // on.
                instance.set("org", context.getOrgId());
                instance.set("booktype", context.getBookTypeId());
                instance.set("account", context.getAccountMasterId());
                instance.set("assgrp", context.getAssgrpId());
                instance.set("currency", context.getCurrencyId());
                instance.set("measureunit", context.getMeasureunit());
                toSaveDyns.add(instance);
            }
            // One save per chunk; an empty array results when the chunk holds only even seqs.
            SaveServiceHelper.save(toSaveDyns.toArray(new DynamicObject[]{}));
        }

        /**
         * Deletes this voucher's records whose entry id is not among the voucher's current
         * entries, so records follow entries removed during an edit while surviving entries keep
         * theirs.
         */
        public static void update(DynamicObject voucherDyn) {
            Object  voucherId = voucherDyn.getPkValue();
            Set<Object>  entryIds  = voucherDyn.getDynamicObjectCollection("entries")
                    .stream()
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toSet());
            QFBuilder qfBuilder = new QFBuilder(VOUCHER_ID, QCP.equals, voucherId)
                    .add(ENTRY_ID, QCP.not_in, entryIds);
            DeleteServiceHelper.delete(RECORD_ENTITY, qfBuilder.toArray());
        }

        /**
         * Removes every record of the given vouchers regardless of entry.
         */
        public  static  void delete(Collection<Object> voucherIds){
           DeleteServiceHelper.delete(RECORD_ENTITY, new QFilter[]{ new QFilter(VOUCHER_ID, QCP.in, voucherIds)});
        }
        
        public static Map<String, List<Integer>> query(Collection<BalanceCarryOverContext> contexts) {
            Map<String, List<Integer>> result = new HashMap<>(8);
            SqlBuilder sqlBuilder = new SqlBuilder();
            // Dialect SQL with a six-column row-value IN; the value tuples come from
            // BalanceCarryOverContextCollector, applied to the contexts.
            sqlBuilder.append("/*dialect*/")
                    .append("SELECT v.fnumber,ve.fseq FROM T_GL_CARRYOVER_RECORD r INNER JOIN T_GL_VOUCHERENTRY ve ")
                    .append("ON r.fvoucherentryid=ve.fentryid ")
                    .append("INNER JOIN T_GL_VOUCHER v ON ve.fid=v.fid ")
                    .append("WHERE (r.forgid,r.fbooktypeid,r.faccountid,r.fassgrpid,r.fcurrencyid,r.fmeasureunitid) IN ")
                    .append(contexts.stream().collect(new BalanceCarryOverContextCollector()));
            // Runs on the "fi" route, which holds the record, entry and voucher tables joined
            // above.
            try (DataSet dataSet = DB.queryDataSet("CarryOverService.query", DBRoute.of("fi"), sqlBuilder)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Integer fseq = row.getInteger("fseq");
                    String vchNumber = row.getString("fnumber");
                    // Groups seqs by voucher number, creating the list on the first row of each
                    // number, so several matching records on one voucher accumulate in one list.
                    result.compute(vchNumber, (num, seqs) -> {
                        if (seqs == null) {
                            seqs = new ArrayList<>(10);
                        }
                        // the recorded entry and its paired following entry
                        seqs.add(fseq);
                        seqs.add(fseq + 1);
                        return seqs;
                    });
                }
            }
            return result;
        }
    }

    /**
     * Null-safe form of the source-type check used by writeLog and removeLog.
     */
    public static boolean isCarryOverVoucher(DynamicObject voucherDyn) {
        return voucherDyn != null && "c".equals(voucherDyn.getString("sourcetype"));
    }

}
