/*
 * Supports reversing general-ledger vouchers. It checks whether a voucher may be reversed, opens a
 * new reversing voucher or the reversing vouchers already made, and validates a reversing voucher
 * before it is accepted. The relation entity links each source voucher to its reversing vouchers,
 * and only effective links count toward balances. Per-entry balances are built by grouping source
 * and reversing entries by their seq value and feeding their local, original and quantity figures
 * into WriteOffBalance objects. When saving, saveValidator and judgeBalanceIsZero read source
 * vouchers and balances from ThreadCache under the REVERSEVOU_DYN and REVERSE_INFO keys if those
 * maps are non-empty, and otherwise load from the database.
 */
package kd.fi.gl.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;

public class VoucherAgainst {
    /**
     * Entity that links a reversing voucher (targentity) to its source voucher (srcentity), with
     * an effectiveness flag and a reversal type.
     */
    public static final String REVERSE_RELATION = "gl_reverserelation";
    public static final String ISEFFECTIVE = "iseffective";
    public static final String SOURCE_ENTITY_ID = "srcentity";
    public static final String AGAINST_VOUCHER_ID = "targentity";
    /**
     * saveValidator applies validator's same-direction rules for "1" and opposite-direction rules
     * for "2". Any other value passes each entry pair without checks.
     */
    public static final String AGAINSTTYPE = "againsttype";

    /**
     * Entry-count threshold. In saveValidator, a reversing voucher read from the database is
     * reloaded in full when its source has more entries than this.
     */
    private static final int BATCHSIZE = 5000;

    public VoucherAgainst() {
    }

    /**
     * Entry point of the reverse action. It stops with a tip at the first failed check:
     * current-account records with a non-zero status, a load failure, a cross-year reversal that
     * touches an account type coded "4", or no entry left to reverse. Only when every check passes
     * does it open a new gl_voucher form in ADDNEW status, passing voucheragainst and voucherid as
     * custom params.
     */
    public static void against(IFormView view) {
        Object voucherid = null;
        if (view instanceof IListView) {
            // Only the first selected row is used; any other selected rows are ignored.
            voucherid = ((IListView)view).getSelectedRows().getPrimaryKeyValues()[0];
        } else {
            voucherid = view.getModel().getDataEntity().getPkValue();
        }

        QFilter fentryId = new QFilter("voucherid", "=", voucherid);
        QFilter fstatus = new QFilter("status", "!=", "0");
        // Any gl_acccurrent row for this voucher whose status is not "0" blocks the reversal with
        // message VoucherAgainst_0.
        boolean exists = QueryServiceHelper.exists("gl_acccurrent", new QFilter[]{fentryId, fstatus});
        if (exists) {
            view.showTipNotification(ResManager.loadKDString("凭证已经核销过，不能进行冲销", "VoucherAgainst_0", "fi-gl-common"));
        } else {
            DynamicObject voucher = null;

            try {
                voucher = BusinessDataServiceHelper.loadSingle(voucherid, "gl_voucher");
            } catch (RuntimeException e) {
                // A voucher that fails to load ends the action with the failure's message.
                view.showTipNotification(e.getMessage());
                return;
            }

            // The year check compares the voucher's period year with the year of the book's
            // current period. Entry account types are loaded only when the two years differ.
            int voucherYear = voucher.getDynamicObject("period").getInt("periodyear");
            DynamicObject bookPeriod = QueryServiceHelper.queryOne("gl_accountbook", "curperiod.periodyear periodyear", (new QFilter("id", "=", voucher.get("book.id"))).toArray());
            int bookYear = bookPeriod.getInt("periodyear");
            if (voucherYear != bookYear) {
                DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
                Iterator entryIterator = entries.iterator();

                while(entryIterator.hasNext()) {
                    DynamicObject entry = (DynamicObject)entryIterator.next();
                    // Each entry costs one account-type load. The loop returns at the first entry
                    // whose type code is "4"; a type that is not found is skipped.
                    long accounttypeid = entry.getDynamicObject("account").getDynamicObject("accounttype").getLong("id");
                    DynamicObject accounttype = BusinessDataServiceHelper.loadSingle(accounttypeid, "bd_accounttype");
                    if (accounttype != null && accounttype.getString("accounttype").equals("4")) {
                        view.showTipNotification(ResManager.loadKDString("损益类科目不允许跨年冲销，建议通过”以前年度损益调整“科目做调整凭证。", "VoucherAgainst_1", "fi-gl-common"));
                        return;
                    }
                }
            }

            // judgeBalance returns blank only when some entry still has a local balance left. The
            // tip shown here uses the same resource key rather than the returned text.
            String balanceTip = judgeBalance(voucher);
            if (StringUtils.isNotBlank(balanceTip)) {
                view.showTipNotification(ResManager.loadKDString("该凭证未冲销金额为零或为负，不可进行冲销！", "VoucherAgainst_2", "fi-gl-common"));
            } else {
                BillShowParameter show = new BillShowParameter();
                Map<String, Object> map = new HashMap(8);
                map.put("voucheragainst", "true");
                // The source id travels as a custom param, not as a primary key, because the form
                // opens in ADDNEW status.
                map.put("voucherid", voucherid);
                show.setCustomParams(map);
                show.setFormId("gl_voucher");
                show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                show.setBillStatus(BillOperationStatus.ADDNEW);
                view.showForm(show);
            }
        }
    }

    /**
     * Opens the latest reversing voucher of each given source. One id opens that voucher in edit
     * status, several open a gl_voucher list limited to those ids in the "tabap" tab, and none
     * opens nothing.
     */
    public static void openVoucher(IFormView view, Collection<Object> voucherids) {
        List<Long> targetVocuhers = getTargetVocuhers(voucherids);
        BillShowParameter showParameter;
        if (targetVocuhers.size() == 1) {
            showParameter = new BillShowParameter();
            showParameter.setFormId("gl_voucher");
            showParameter.setPkId(targetVocuhers.get(0));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setBillStatus(BillOperationStatus.EDIT);
            showParameter.setStatus(OperationStatus.EDIT);
            view.showForm(showParameter);

        } else if(targetVocuhers.size() > 1) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId("gl_voucher");
            list.setFormId("bos_list");
            list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            list.getOpenStyle().setTargetKey("tabap");
            targetVocuhers.forEach(list::addLinkQueryPkId);
            view.showForm(list);
        }
    }

    /**
     * Runs one SQL query on the fi route and returns the largest effective target id for each
     * source, aliased LATESTVOUCHERID. Sources without effective relations add nothing, so the
     * list can be shorter than the input, and its order follows the query result rather than the
     * input.
     */
    public static List<Long> getTargetVocuhers(Collection<Object> srcVoucherIds) {
        List<Long> targetVoucherIds = new ArrayList<>(srcVoucherIds.size());
        SqlBuilder sqlBuilder = new SqlBuilder()
                .appendIn("SELECT FSRCENTITYID, MAX(FTARGENTITYID) LATESTVOUCHERID FROM t_gl_reverserelation WHERE FISEFFECTIVE = '1'AND FSRCENTITYID",
                        srcVoucherIds.toArray())
                .append(" GROUP BY FSRCENTITYID");

        DataSet dataSet = DB.queryDataSet("VoucherAgainst#getTargetVouchers", DBRoute.of("fi"), sqlBuilder);
        // Mirrors try-with-resources. A close failure after a read failure is attached as
        // suppressed so the read error is the one thrown, while a close failure after a successful
        // read propagates.
        Throwable primaryError = null;

        try {
            // Only LATESTVOUCHERID is read from each row; FSRCENTITYID serves the grouping.
            dataSet.forEachRemaining(row -> targetVoucherIds.add(row.getLong("LATESTVOUCHERID")));
        } catch (Throwable e) {
            primaryError = e;
            throw e;
        } finally {
            if (dataSet != null) {
                if (primaryError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    dataSet.close();
                }
            }
        }

        return targetVoucherIds;
    }

    /**
     * True when any relation row exists for this source with the given type, whether or not it is
     * effective, since no iseffective filter is added.
     */
    public static boolean exist(long sourceId, String type) {
        QFilter[] qf = new QFilter[]{new QFilter(SOURCE_ENTITY_ID, "=", sourceId), new QFilter(AGAINSTTYPE, "=", type)};
        return QueryServiceHelper.exists(REVERSE_RELATION, qf);
    }

    /**
     * Returns the VoucherAgainst_2 message when no entry has a local balance left, and ""
     * otherwise. An entry counts as reversible when its isLocBeyongOrZero is false. A voucher with
     * no entries yields an empty map, so anyMatch gives false and the message is returned.
     */
    public static String judgeBalance(DynamicObject srcVchDyn) {
        // Only the source filter is passed; getWriteOffBalance ANDs the iseffective condition onto
        // this first filter.
        QFilter[] qFilters = new QFilter[]{new QFilter(SOURCE_ENTITY_ID, "=", srcVchDyn.getPkValue())};
        Map<Integer, WriteOffBalance> writeOffBalance = getWriteOffBalance(srcVchDyn, qFilters);
        boolean canReverse = writeOffBalance.values().stream().anyMatch((x) -> {
            return !x.isLocBeyongOrZero();
        });
        if (!canReverse) {
            return ResManager.loadKDString("该凭证未冲销金额为零或为负，不可进行冲销！", "VoucherAgainst_2", "fi-gl-common");
        } else {
            return "";
        }
    }

    /**
     *
     * @param excludeTargetIds 被反向冲销的凭证列表
     */
    public static Map<Long, Map<Integer, WriteOffBalance>> judgeBalanceBatch(Map<Long,DynamicObject> srcVchDyn, Collection<Long> excludeTargetIds) {
        // Batch form of the balance lookup: one relation query for all sources, one voucher query
        // for all reversing vouchers, then balances per source. Relations whose target is in
        // excludeTargetIds are dropped, and only effective ones are kept. Every key of srcVchDyn
        // gets a result.
        QFilter[] qFilters = new QFilter[]{new QFilter(SOURCE_ENTITY_ID, "in", srcVchDyn.keySet()),
                // 排除被反向冲销的凭证
                new QFilter(AGAINST_VOUCHER_ID, "not in", excludeTargetIds)};
        qFilters[0].and(new QFilter(ISEFFECTIVE, "=", Boolean.TRUE));
        // Keyed by reversing voucher id, so a target linked to two sources keeps only the last
        // source read.
        Map<Long, Long> against2sourceIds = new HashMap<>(srcVchDyn.size());

        DynamicObjectCollection relationDynColl = QueryServiceHelper.query(REVERSE_RELATION, "targentity,srcentity", qFilters);
        for (DynamicObject dyn : relationDynColl) {
            Long sourceId = dyn.getLong("srcentity");
            Long againstId = dyn.getLong("targentity");
            against2sourceIds.put(againstId, sourceId);
        }

        Map<Long, DynamicObjectCollection> againstDynColMap = new HashMap<>(srcVchDyn.size());
        String vchSelectFields = "id,entries.debitori debitori,entries.creditori creditori,entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.quantity quantity,entries.seq seq";
        // Selecting entry fields returns one row per entry, each carrying its voucher id; a
        // voucher with three entries yields three rows.
        DynamicObjectCollection reverseVchDynColl =
                QueryServiceHelper.query("gl_voucher", vchSelectFields, new QFilter("id", "in", against2sourceIds.keySet()).toArray());

        for (DynamicObject dyn : reverseVchDynColl) {
            Long id = dyn.getLong("id");
            Long sourceId = against2sourceIds.get(id);
            // 按照被冲销的凭证ID 划分冲销凭证的分录
            if(againstDynColMap.containsKey(sourceId)){
                againstDynColMap.get(sourceId).add(dyn);
            }else {
                DynamicObjectCollection collection = new DynamicObjectCollection();
                collection.add(dyn);
                againstDynColMap.put(sourceId,collection);
            }
        }
        // 结果为源单ID 对应的 各分录剩余可冲销的金额
        Map<Long, Map<Integer, WriteOffBalance>> result = new HashMap<>(srcVchDyn.size());
        for (Map.Entry<Long, DynamicObject> entry : srcVchDyn.entrySet()) {

            // A source missing from againstDynColMap gets an empty collection, so its balances
            // come only from its own entries.
            Map<Integer, WriteOffBalance> writeOffBalance =
                getWriteOffBalanceBatch(entry.getValue(),!CollectionUtils.isEmpty(againstDynColMap) && againstDynColMap.containsKey(entry.getKey()) ? againstDynColMap.get(entry.getKey()) : new DynamicObjectCollection());
            result.put(entry.getKey(),writeOffBalance);
        }
        return result;
    }

    /**
     * Excludes relations to revPK, then checks only the entry with seq 1, comparing the first two
     * values of its balance list. It returns the VoucherAgainst_2 message when the first value is
     * not greater than the second. An empty balance map returns "".
     */
    @Deprecated
    public static String judgeBalance(DynamicObject srcVchDyn, Object revPK) {
        QFilter qf = new QFilter(SOURCE_ENTITY_ID, "=", srcVchDyn.getPkValue());
        // With a blank revPK, every effective relation of the source counts.
        if (StringUtils.isNotBlank(revPK)) {
            qf.and(new QFilter(AGAINST_VOUCHER_ID, "!=", revPK));
        }
        Map<Integer, List<Object>> seqAmounts = calculateAmount(srcVchDyn, qf.toArray());

        if (seqAmounts.size() > 0) {
            List<Object> amounts = seqAmounts.get(1);
            if (((BigDecimal) amounts.get(0)).compareTo((BigDecimal) amounts.get(1)) <= 0) {
                return ResManager.loadKDString("该凭证未冲销金额为零或为负，不可进行冲销！", "VoucherAgainst_2", "fi-gl-common");
            }
        }

        return "";
    }

    /**
     * Validates a reversing voucher. It finds the source voucher, may reload the reversing
     * voucher, rejects a booked date earlier than the source's, checks remaining balances, then
     * compares source and reversing entries pair by pair. Returns the first failure message, or ""
     * when all checks pass.
     */
    public static String saveValidator(DynamicObject reverseVoucher, boolean isSave) {
        // Whether the voucher type has an againsttype property decides if type-specific rules
        // apply; without it, every pair goes through validator.
        boolean isExist = reverseVoucher.getDynamicObjectType().getProperty(AGAINSTTYPE) != null;
        DynamicObject voucher;
        if (isSave) {
            // The cached map is keyed by source voucher id and is looked up with the sourcebill
            // value as it stands.
            Map<Long, DynamicObject> srcVchDyn =  (Map<Long, DynamicObject>) ThreadCache.get(CacheKey.getCacheKey(CacheKeyPrefix.REVERSEVOU_DYN).toString());
            if(!CollectionUtils.isEmpty(srcVchDyn)){
                voucher = srcVchDyn.get(reverseVoucher.get("sourcebill"));
            }else{
                voucher =  BusinessDataServiceHelper.loadSingle(reverseVoucher.get("sourcebill"),"gl_voucher");
            }
        } else {
            voucher = BusinessDataServiceHelper.loadSingle(reverseVoucher.get("sourcebill"), "gl_voucher");
        }
        DynamicObjectCollection sourceEntries = voucher.getDynamicObjectCollection("entries");
        // The reversing voucher is reloaded from gl_voucher when the action is not an edit, when
        // its type has no entries property, or when it came from the database and the source has
        // more than BATCHSIZE entries, so the later checks read full entries.
        if (!VoucherOpOption.isEditAction() || Objects.isNull(reverseVoucher.getDataEntityType().getProperties().get("entries")) || (reverseVoucher.getDataEntityState().getFromDatabase() && sourceEntries.size() > BATCHSIZE)) {
            reverseVoucher = BusinessDataServiceHelper.loadSingle(reverseVoucher.getLong("id"), "gl_voucher");
        }
        // A reversing voucher booked even one day before the source fails with VoucherAgainst_13;
        // the same date passes.
        if (reverseVoucher.getDate("bookeddate").compareTo(voucher.getDate("bookeddate")) < 0) {
            return ResManager.loadKDString("冲销凭证记账日期不能早于源凭证记账日期。", "VoucherAgainst_13", "fi-gl-common");
        } else {
            DynamicObjectCollection reverseEntries = reverseVoucher.getDynamicObjectCollection("entries");
            Optional<String> isCanRev = judgeBalanceIsZero(voucher, reverseVoucher.getPkValue(), reverseEntries, isSave);
            if (isCanRev.isPresent()) {
                return isCanRev.get();
            } else {
                // Entries are paired by position, the n-th source entry with the n-th reversing
                // entry, not by seq value.
                int seq = 0;
                Iterator sourceEntryIterator = sourceEntries.iterator();

                while(true) {
                    while(sourceEntryIterator.hasNext()) {
                        DynamicObject sv = (DynamicObject)sourceEntryIterator.next();
                        DynamicObject rv = reverseEntries.get(seq);
                        if (isExist) {
                            String type = reverseVoucher.getString(AGAINSTTYPE);
                            if (type.equals("1")) {
                                String validatorResult = validator(sv, rv);
                                if (validatorResult != null) {
                                    return validatorResult;
                                }
                            } else if (type.equals("2")) {
                                // Type "2" checks local amounts in three steps. The same side must
                                // not be non-zero on both entries (VoucherAgainst_3). A positive
                                // source side needs the opposite reversing side not negative
                                // (VoucherAgainst_4), and a negative source side needs it not
                                // positive (VoucherAgainst_5). Example: source debit 100,
                                // reversing credit 100 passes; reversing debit 100 fails the first
                                // step; reversing credit -100 fails the second.
                                if ((sv.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) == 0 || rv.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) == 0) && (sv.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) == 0 || rv.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) == 0)) {
                                    if ((sv.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) <= 0 || rv.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) >= 0) && (sv.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) <= 0 || rv.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) >= 0)) {
                                        if ((sv.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) >= 0 || rv.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) <= 0) && (sv.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) >= 0 || rv.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) <= 0)) {
                                            // The continue skips the shared ++seq below, so the
                                            // index still advances exactly once per pair.
                                            ++seq;
                                            continue;
                                        }

                                        return ResManager.loadKDString("反向冲销分录金额不允许为正", "VoucherAgainst_5", "fi-gl-common");
                                    }

                                    return ResManager.loadKDString("反向冲销分录金额不允许为负", "VoucherAgainst_4", "fi-gl-common");
                                }

                                return ResManager.loadKDString("反向冲销分录金额借贷方向必须相反", "VoucherAgainst_3", "fi-gl-common");
                            }
                        } else {
                            String validatorResult = validator(sv, rv);
                            if (validatorResult != null) {
                                return validatorResult;
                            }
                        }

                        ++seq;
                    }

                    return "";
                }
            }
        }
    }

    /**
     * Rules for same-direction reversal of one entry pair in local amounts. A non-zero source
     * debit needs a zero reversing credit, and a non-zero source credit needs a zero reversing
     * debit (VoucherAgainst_9). The same side may not be positive on both entries
     * (VoucherAgainst_10) or negative on both (VoucherAgainst_11). Returns null when all pass.
     * Example: source debit 100 with reversing debit -100 passes, while reversing debit 100 fails
     * with VoucherAgainst_10.
     */
    private static String validator(DynamicObject sv, DynamicObject rv) {
        if ((sv.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) == 0 || rv.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) == 0) && (sv.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) == 0 || rv.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) == 0)) {
            if ((sv.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) <= 0 || rv.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) <= 0) && (sv.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) <= 0 || rv.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) <= 0)) {
                return (sv.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) >= 0 || rv.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) >= 0) && (sv.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) >= 0 || rv.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) >= 0) ? null : ResManager.loadKDString("红字冲销分录金额不允许为负", "VoucherAgainst_11", "fi-gl-common");
            } else {
                return ResManager.loadKDString("红字冲销分录金额不允许为正", "VoucherAgainst_10", "fi-gl-common");
            }
        } else {
            return ResManager.loadKDString("红字冲销分录金额借贷方向必须相同", "VoucherAgainst_9", "fi-gl-common");
        }
    }

    /**
     * Builds per-seq balances for a source voucher. Each source entry's local and original debit
     * and credit and its quantity start or extend the balance of its seq, then every entry of the
     * related reversing vouchers with that seq is added. Reversing entries whose seq has no source
     * entry are ignored. The result keeps the order in which seqs come out of the source grouping.
     */
    public static Map<Integer, WriteOffBalance> getWriteOffBalance(DynamicObject srcVchDyn, QFilter[] qFilters) {
        if (qFilters != null) {
            // The condition is ANDed onto the caller's first filter in place, so the caller's
            // array is changed by this call.
            qFilters[0].and(new QFilter(ISEFFECTIVE, "=", Boolean.TRUE));
        }

        DynamicObjectCollection relationDynColl = QueryServiceHelper.query(REVERSE_RELATION, "targentity", qFilters);
        // Collecting into a set drops duplicate target ids before the voucher query.
        Set<Object> vchIdSet = relationDynColl.stream().map((x) -> {
            return x.get("targentity");
        }).collect(Collectors.toSet());
        String vchSelectFields = "entries.debitori debitori,entries.creditori creditori,entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.quantity quantity,entries.seq seq";
        DynamicObjectCollection reverseVchDynColl = QueryServiceHelper.query("gl_voucher", vchSelectFields, (new QFilter("id", "in", vchIdSet)).toArray());
        // Entries from all related reversing vouchers are pooled by seq; two reversing vouchers
        // that each have a seq-1 entry give seq 1 a list of two.
        Map<Integer, List<DynamicObject>> seqReverseVchEntryDynMap = reverseVchDynColl.stream().collect(Collectors.groupingBy((x) -> {
            return x.getInt("seq");
        }));
        DynamicObjectCollection srcVchEntryColl = srcVchDyn.getDynamicObjectCollection("entries");
        Map<Integer, List<DynamicObject>> seqSrcVchEntryDynMap = srcVchEntryColl.stream().collect(Collectors.groupingBy((x) -> {
            return x.getInt("seq");
        }));
        Map<Integer, WriteOffBalance> rowBalMap = new LinkedHashMap();
        Iterator seqEntryIterator = seqSrcVchEntryDynMap.entrySet().iterator();

        while(true) {
            while(true) {
                List reverseVchEntryDynList;
                int srcEntrySeq;
                do {
                    if (!seqEntryIterator.hasNext()) {
                        return rowBalMap;
                    }

                    Entry<Integer, List<DynamicObject>> seqSrcVchEntryDyn = (Entry) seqEntryIterator.next();
                    srcEntrySeq = seqSrcVchEntryDyn.getKey();
                    List<DynamicObject> srcVchEntryDynList = seqSrcVchEntryDyn.getValue();
                    Iterator srcEntryIterator = srcVchEntryDynList.iterator();

                    while (srcEntryIterator.hasNext()) {
                        DynamicObject srcVchEntryDyn = (DynamicObject) srcEntryIterator.next();
                        BigDecimal drLoc = srcVchEntryDyn.getBigDecimal("debitlocal");
                        BigDecimal crLoc = srcVchEntryDyn.getBigDecimal("creditlocal");
                        BigDecimal drOri = srcVchEntryDyn.getBigDecimal("debitori");
                        BigDecimal crOri = srcVchEntryDyn.getBigDecimal("creditori");
                        BigDecimal qty = srcVchEntryDyn.getBigDecimal("quantity");
                        // Source entries that share a seq merge into one balance: the first
                        // creates it and later ones are added to it.
                        rowBalMap.compute(srcEntrySeq, (k, v) -> {
                            if (v == null) {
                                v = new WriteOffBalance(drLoc, crLoc, drOri, crOri, qty);
                            } else {
                                v.add(drLoc, crLoc, drOri, crOri, qty);
                            }

                            return v;
                        });
                    }

                    reverseVchEntryDynList = seqReverseVchEntryDynMap.get(srcEntrySeq);
                } while (reverseVchEntryDynList == null);

                if (!reverseVchEntryDynList.isEmpty()) {
                    WriteOffBalance writeOffBalance = rowBalMap.get(srcEntrySeq);
                    Iterator reverseEntryIterator = reverseVchEntryDynList.iterator();

                    while (reverseEntryIterator.hasNext()) {
                        DynamicObject reverseEntryDyn = (DynamicObject) reverseEntryIterator.next();
                        BigDecimal drLoc = reverseEntryDyn.getBigDecimal("debitlocal");
                        BigDecimal crLoc = reverseEntryDyn.getBigDecimal("creditlocal");
                        BigDecimal drOri = reverseEntryDyn.getBigDecimal("debitori");
                        BigDecimal crOri = reverseEntryDyn.getBigDecimal("creditori");
                        BigDecimal qty = reverseEntryDyn.getBigDecimal("quantity");
                        // Example: source seq 1 with local debit 100, and reversing seq-1 entries
                        // of -30 and -20, feed 100, then -30, then -20 into the same balance.
                        writeOffBalance.add(drLoc, crLoc, drOri, crOri, qty);
                    }
                }
            }
        }
    }

    /**
     * 源单分录序号对应冲销后的剩余数据（金额、数量）
     * @param srcVchDyn 源单
     * @param reverseVchDynColl 对应冲销单
     */
    public static Map<Integer, WriteOffBalance> getWriteOffBalanceBatch(DynamicObject srcVchDyn, DynamicObjectCollection reverseVchDynColl) {

        // Same per-seq accumulation as getWriteOffBalance, but over reversing entry rows supplied
        // by the caller, with no relation or effectiveness query. An empty collection yields the
        // source figures alone.
        Map<Integer, List<DynamicObject>> seqReverseVchEntryDynMap = reverseVchDynColl.stream().collect(Collectors.groupingBy((dyn) -> {
            return dyn.getInt("seq");
        }));
        DynamicObjectCollection srcVchEntryColl = srcVchDyn.getDynamicObjectCollection("entries");
        Map<Integer, List<DynamicObject>> seqSrcVchEntryDynMap = srcVchEntryColl.stream().collect(Collectors.groupingBy((x) -> {
            return x.getInt("seq");
        }));
        Map<Integer, WriteOffBalance> rowBalMap = new LinkedHashMap();
        Iterator seqEntryIterator = seqSrcVchEntryDynMap.entrySet().iterator();

        while(true) {
            while(true) {
                List reverseVchEntryDynList;
                int srcEntrySeq;
                do {
                    if (!seqEntryIterator.hasNext()) {
                        return rowBalMap;
                    }

                    Entry<Integer, List<DynamicObject>> seqSrcVchEntryDyn = (Entry) seqEntryIterator.next();
                    srcEntrySeq = seqSrcVchEntryDyn.getKey();
                    List<DynamicObject> srcVchEntryDynList = seqSrcVchEntryDyn.getValue();
                    Iterator srcEntryIterator = srcVchEntryDynList.iterator();

                    while (srcEntryIterator.hasNext()) {
                        DynamicObject srcVchEntryDyn = (DynamicObject) srcEntryIterator.next();
                        BigDecimal drLoc = srcVchEntryDyn.getBigDecimal("debitlocal");
                        BigDecimal crLoc = srcVchEntryDyn.getBigDecimal("creditlocal");
                        BigDecimal drOri = srcVchEntryDyn.getBigDecimal("debitori");
                        BigDecimal crOri = srcVchEntryDyn.getBigDecimal("creditori");
                        BigDecimal qty = srcVchEntryDyn.getBigDecimal("quantity");
                        rowBalMap.compute(srcEntrySeq, (k, v) -> {
                            if (v == null) {
                                v = new WriteOffBalance(drLoc, crLoc, drOri, crOri, qty);
                            } else {
                                v.add(drLoc, crLoc, drOri, crOri, qty);
                            }

                            return v;
                        });
                    }

                    reverseVchEntryDynList = seqReverseVchEntryDynMap.get(srcEntrySeq);
                } while (reverseVchEntryDynList == null);

                if (!reverseVchEntryDynList.isEmpty()) {
                    WriteOffBalance writeOffBalance = rowBalMap.get(srcEntrySeq);
                    Iterator reverseEntryIterator = reverseVchEntryDynList.iterator();

                    while (reverseEntryIterator.hasNext()) {
                        DynamicObject reverseEntryDyn = (DynamicObject) reverseEntryIterator.next();
                        BigDecimal drLoc = reverseEntryDyn.getBigDecimal("debitlocal");
                        BigDecimal crLoc = reverseEntryDyn.getBigDecimal("creditlocal");
                        BigDecimal drOri = reverseEntryDyn.getBigDecimal("debitori");
                        BigDecimal crOri = reverseEntryDyn.getBigDecimal("creditori");
                        BigDecimal qty = reverseEntryDyn.getBigDecimal("quantity");
                        writeOffBalance.add(drLoc, crLoc, drOri, crOri, qty);
                    }
                }
            }
        }
    }

    /**
     * Converts each seq's balance with WriteOffBalance.toList(). The map built by toMap does not
     * keep the order of getWriteOffBalance's result, and the first filter is changed as in
     * getWriteOffBalance.
     */
    public static Map<Integer, List<Object>> calculateAmount(DynamicObject srcVchDyn, QFilter[] qFilters) {
        return getWriteOffBalance(srcVchDyn, qFilters).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, (x) -> {
            return x.getValue().toList();
        }));
    }

    /**
     * Writes a four-value list onto an entry: index 0 to debitlocal, 1 to creditlocal, 2 to
     * oriamount and 3 to quantity. The first three values must pass the BigDecimal cast, and a
     * shorter list throws IndexOutOfBoundsException.
     */
    public static void changeProperty(DynamicObject entry, List<Object> amount) {
        entry.set("debitlocal", (BigDecimal)amount.get(0));
        entry.set("creditlocal", (BigDecimal)amount.get(1));
        entry.set("oriamount", (BigDecimal)amount.get(2));
        entry.set("quantity", amount.get(3));
    }

    /**
     * Adds each reversing entry's figures to the remaining balance of its seq. It returns the
     * VoucherAgainst_12 message, formatted with that seq, at the first seq whose local, original
     * or quantity balance goes beyond. Returns empty when none does.
     */
    private static Optional<String> judgeBalanceIsZero(DynamicObject srcVchDyn, Object reverseVchId, DynamicObjectCollection reverseEntryDynColl, boolean isSave) {
        QFilter qFilter = new QFilter(SOURCE_ENTITY_ID, "=", srcVchDyn.getPkValue());
        // The voucher being validated is excluded, so its own stored relation is not counted
        // against it.
        if (StringUtils.isNotBlank(reverseVchId)) {
            qFilter.and(new QFilter(AGAINST_VOUCHER_ID, "!=", reverseVchId));
        }

        Map<Integer, WriteOffBalance> writeOffBalance;
        if (isSave) {
            // When saving, balances come from the REVERSE_INFO thread cache keyed by source id if
            // that map is non-empty; otherwise they are computed here.
            Map<Long, Map<Integer, WriteOffBalance>> map = (Map)ThreadCache.get(CacheKey.getCacheKey(CacheKeyPrefix.REVERSE_INFO).toString());
            if (!CollectionUtils.isEmpty(map)) {
                writeOffBalance = map.get(srcVchDyn.getLong("id"));
            } else {
                writeOffBalance = getWriteOffBalance(srcVchDyn, qFilter.toArray());
            }
        } else {
            writeOffBalance = getWriteOffBalance(srcVchDyn, qFilter.toArray());
        }

        Iterator reverseEntryIterator = reverseEntryDynColl.iterator();

        while(reverseEntryIterator.hasNext()) {
            DynamicObject reverseVchEntryDyn = (DynamicObject)reverseEntryIterator.next();
            int seq = reverseVchEntryDyn.getInt("seq");
            WriteOffBalance rowBal = writeOffBalance.get(seq);
            BigDecimal drLoc = reverseVchEntryDyn.getBigDecimal("debitlocal");
            BigDecimal crLoc = reverseVchEntryDyn.getBigDecimal("creditlocal");
            BigDecimal drOri = reverseVchEntryDyn.getBigDecimal("debitori");
            BigDecimal crOri = reverseVchEntryDyn.getBigDecimal("creditori");
            BigDecimal qty = reverseVchEntryDyn.getBigDecimal("quantity");
            // add changes the balance object in place, so two reversing entries with the same seq
            // both count against it. With the cached map, the change stays in the cached object.
            rowBal.add(drLoc, crLoc, drOri, crOri, qty);
            // The check follows every addition, so the message names the first seq to go beyond,
            // in the order of the reversing entries.
            if (rowBal.isLocBeyond() || rowBal.isOriBeyond() || rowBal.isQtyBeyond()) {
                return Optional.of(String.format(ResManager.loadKDString("第%d行冲销凭证金额超过未冲销金额，请进行修改。", "VoucherAgainst_12", "fi-gl-common"), seq));
            }
        }

        return Optional.empty();
    }
}
