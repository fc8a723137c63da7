/*
 * Runs the end-period reciprocal initialisation for one account book, one account at a time. For
 * each success row it loads the account's init-state record and, on the first run, deletes
 * reciprocal records before the period. It then adds records built from new adjustment data,
 * updates records whose init rows changed since the last run and batch-saves the end-init records,
 * passing itself along. Last, it creates or updates the state record. An exception stops the loop
 * and adds a localized message with the trace id to the error list. The finally block marks
 * production complete and clears the end-init cache under the same org_booktype_user key the
 * workers use.
 */
package kd.fi.gl.reciprocal.producer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.threads.Producer;

public class ReciprocalInitProducer extends Producer {
  private static final Log LOG = LogFactory.getLog(ReciprocalInitProducer.class);
  /**
   * This must be built with the account-book constructor, because run reads only
   * getAccountBookInfo and getSuccessRowList.
   */
  private ReciprocalInitParam param;

  public ReciprocalInitProducer(BlockingQueue<Callable> sharedQueue, String taskIdentifier,
      AtomicBoolean isAbort,
      ReciprocalInitParam param) {
    super(sharedQueue, taskIdentifier, isAbort);
    this.param = param;
  }

  /**
   * 逐个科目处理往来初始化的期末初始化
   */
  @Override
  public void run() {
    String logPrefix = "producer for " + taskIdentifier;
    // The workers read startTick when they log the total elapsed time at shutdown.
    this.startTick = System.currentTimeMillis();

    try {
      //判断强制取消，将线程池状态置为失败，则终止后继其他任务
      String keyOfForceCancel = String.format("fi.gl.batchprocess.%s.iscancel", taskIdentifier);
      LOG.info(logPrefix + ", force cancel property key:" + keyOfForceCancel);
      boolean isForceCancel = Boolean
          .parseBoolean(AppHelper.getSystemProperty(keyOfForceCancel, "false"));
      if (isForceCancel) {

        LOG.error(logPrefix + "producer: ABORT on force cancel");
        isAllTaskProduced.getAndSet(true);
        // Returning here still runs the finally block, so the cache is cleared even on a forced
        // cancel.
        return;
      }

      Long orgId = param.getAccountBookInfo().getOrgId();
      Long bookType = param.getAccountBookInfo().getBookTypeId();
      Long acctTable = param.getAccountBookInfo().getAccountTableId();
      Long localCurrency = param.getAccountBookInfo().getBaseCurrencyId();
      QFilter orgFilter = new QFilter("org", "=", orgId);
      QFilter bookTypeFilter = new QFilter("booktype", "=", bookType);
      Long endInitPeriodId;
      int rowCount = param.getSuccessRowList().size();
      for (int i = 0; i < rowCount; i++) {
        DynamicObject successRow = param.getSuccessRowList().get(i);
        DynamicObject account = successRow.getDynamicObject("account");
        endInitPeriodId = successRow.getLong(GLField.id_("period"));
        Long accountId = account.getLong("id");
        // Matching on masterid makes the filter cover every account record that shares the same
        // master.
        QFilter accountFilter = new QFilter("account.masterid", "=", account.get("masterid"));

        DynamicObject reciprocalInitState = BusinessDataServiceHelper
            .loadSingle("gl_reci_init_state",
                "id,endinitperiod, isendinit, modifier, modifydate", new QFilter[]{orgFilter,
                    bookTypeFilter, accountFilter});
        // The time is taken before the account is processed, so the stored modifydate is not later
        // than any init row changed during this run. The next run's ">=" filter then still picks
        // those rows up.
        Date modifyDate = TimeServiceHelper.now();

        // A null state means the account has never been end-initialised.
        if (reciprocalInitState == null) {
          //首次期末初始化时，删除该期间之前的往来记录
          ReciprocalUtils
              .delAcccBeforePeroid(orgId, bookType, account.getLong("masterid"), endInitPeriodId);
        }

        long tick = System.currentTimeMillis();
        //新增的往来调整队列
        this.handleRecordAddNewByInit(param.getAccountBookInfo(), orgFilter, bookTypeFilter,
            account, acctTable);
        LOG.info("{} handleRecordAddNewByInit cost:{}ms", logPrefix,
            System.currentTimeMillis() - tick);
        tick = System.currentTimeMillis();

        // When the state is null this call returns without querying.
        this.handleRecordUpdateByInit(orgFilter, bookTypeFilter, account, reciprocalInitState);
        LOG.info("{} handleRecordUpdateByInit cost:{}ms", logPrefix,
            System.currentTimeMillis() - tick);
        tick = System.currentTimeMillis();

        //生成往来初始化-期末初始化记录
        ReciprocalUtils
            .batchSaveReciprocalRecordsEndInitNew(orgId, bookType, endInitPeriodId, account.getLong("masterid"),
                localCurrency, acctTable, reciprocalInitState,this);
        LOG.info("{} batchSaveReciprocalRecordsEndInitNew cost:{}ms", logPrefix,
            System.currentTimeMillis() - tick);

        //更新往来初始化状态以及期末期间
        if (reciprocalInitState == null) {

          reciprocalInitState = BusinessDataServiceHelper
              .newDynamicObject("gl_reci_init_state");
          reciprocalInitState.set("org", orgId);
          reciprocalInitState.set("booktype", bookType);
          reciprocalInitState.set("accounttable", acctTable);
          reciprocalInitState.set("account", accountId);
        }
        reciprocalInitState.set("endinitperiod", endInitPeriodId);
        reciprocalInitState.set("isendinit", true);
        reciprocalInitState.set("modifier_id",
            RequestContext.get().getCurrUserId());
        reciprocalInitState.set("modifydate", modifyDate);
        SaveServiceHelper.save(new DynamicObject[]{reciprocalInitState});

        LOG.info("{} account progress. total:{},current:{}", logPrefix, rowCount, i + 1);
      }

    } catch (Exception e) {

      LOG.error(logPrefix + " producer: ABORT on error:" + e.getMessage(), e);
      // The user sees a generic message plus the trace id, while the full exception goes only to
      // the log.
      this.getErrorList().add(String.format(ResManager
          .loadKDString("系统异常,traceid:%s", "ReciprocalInitEndInitPlugin_9",
              "fi-gl-formplugin", new Object[0]), TraceIdUtil.getCurrentTraceIdString()));
      return;
    } finally {

      // This is set on every exit path: normal end, forced cancel and error.
      isAllTaskProduced.getAndSet(true);
      //清理期末初始化缓存
      String cacheKey = String
          .format("%s_%s_%s", param.getAccountBookInfo().getOrgId(),
              param.getAccountBookInfo().getBookTypeId(),
              RequestContext.get().getCurrUserId());
      ReciprocalUtils.clearReciEndInitcache(cacheKey);

      LOG.info(logPrefix + " producer keep alive during: " + (System.currentTimeMillis() - startTick));
    }

  }

  /**
   * 新增的往来调整类数据进行往来记录生成
   */
  private void handleRecordAddNewByInit(AccountBookInfo accountBookInfo,
      QFilter orgFilter, QFilter bookTypeFilter,
      DynamicObject account, Long acctTblId) {
    // Each pass builds one set of records and saves it in its own new transaction. The loop ends
    // only when buildReciprocalRecordFromInit returns an empty list.
    TXHandle txHandle;

    while (true) {
      // Batches that already committed stay saved if a later pass fails.
      txHandle = TX.requiresNew();
      Throwable throwable = null;

      try {
        try {
          List<DynamicObject> reciprocalRecordList = ReciprocalInitUtils
              .buildReciprocalRecordFromInit(account
                  , accountBookInfo, orgFilter
                  , bookTypeFilter, acctTblId);

          if (reciprocalRecordList.size() == 0) {
            // Breaking out still runs the finally block, which closes the empty transaction.
            break;
          }
          SaveServiceHelper
              .save(reciprocalRecordList
                  .toArray(new DynamicObject[0]));
          reciprocalRecordList.clear();
        } catch (Exception ex) {
          // The transaction is marked for rollback before the error is rethrown as a
          // KDBizException with a localized message.
          txHandle.markRollback();
          LOG.error("往来初始化增量新增往来账出错：", ex);//写日志

          throw new KDBizException(ResManager
              .loadKDString("往来初始化增量新增往来账出错，请联系开发排查。",
                  "ReciprocalInitEndInitPlugin_5",
                  "fi-gl-formplugin", new Object[0]));
        }
      } catch (Throwable error) {
        throwable = error;
        throw error;
      } finally {
        if (txHandle != null) {
          if (throwable != null) {
            try {
              txHandle.close();
            } catch (Throwable closeError) {
              // A failure while closing is attached to the original error, so the close error does
              // not replace it.
              throwable.addSuppressed(closeError);
            }
          } else {
            txHandle.close();
          }
        }

      }
    }
  }

  /**
   * 年初余额调整发生变化时处理类
   */
  private void handleRecordUpdateByInit(QFilter orgFilter, QFilter bookTypeFilter,
      DynamicObject account, DynamicObject reciprocalInitState) {
    QFilter acctFilter = new QFilter("account.masterid", "=",
        account.getLong("masterid"));
    // This keeps only init rows that are linked to a reciprocal record whose status is "0".
    QFilter recordIsNullFilter = new QFilter("reciprocalrecord", "!=", 0L);
    QFilter recordStatusFilter = new QFilter("reciprocalrecord.status", "=",
        "0");
    // With no prior state there is no earlier run to compare against, so nothing is updated.
    if (reciprocalInitState == null) {
      return;
    }
    // This selects init rows changed at or after the modifydate saved by the previous run.
    QFilter modifyDateFilter = new QFilter("modifydate", ">=",
        reciprocalInitState.getDate("modifydate"));
    QFilter[] filters = new QFilter[]{acctFilter, orgFilter, bookTypeFilter,
        recordIsNullFilter, recordStatusFilter, modifyDateFilter};

    List<Long> initPkIds = new ArrayList<>(10);

    // The data set is closed in the finally block whether or not the iteration fails.
    DataSet ds = QueryServiceHelper
            .queryDataSet(ReciprocalInitProducer.class.getName() + "handleRecordUpdateByInit",
                    "gl_initacccurrent", "id", filters, null);
    Throwable throwable = null;
    try{
      if (ds != null) {
        Iterator<Row> rows = ds.iterator();

        while (rows.hasNext()) {
          Row row = rows.next();
          initPkIds.add(row.getLong("id"));
        }
      }
    }catch (Throwable error){
      throwable = error;
      throw error;
    }finally {
      if (ds != null) {
        if (throwable != null) {
          try {
            ds.close();
          } catch (Throwable closeError) {
            throwable.addSuppressed(closeError);
          }
        } else {
          ds.close();
        }
      }
    }

    // The ids are sent in batches of 1000, and updateReciprocalRecordOnce empties the set after
    // each call. For example, 2500 ids give batches of 1000, 1000 and 500.
    int initPkSize = initPkIds.size();
    HashSet<Long> updatingIds = new HashSet<>(initPkSize);
    for (int i = 0; i < initPkSize; i++) {
      updatingIds.add(initPkIds.get(i));
      if (updatingIds.size() >= 1000) {
        //在循环中调用以防 哈希表 数据量超限
        this.updateReciprocalRecordOnce(updatingIds);
      }
    }

    //结束循环执行最后的一批哈希表里面的数据
    updateReciprocalRecordOnce(updatingIds);
  }

  /**
   * 单次更新往来账数据，执行后清空传入的id集合
   */
  private void updateReciprocalRecordOnce(Set<Long> updatingIds) {
    // Each batch runs in its own new transaction, separate from the other batches.
    TXHandle txHandle = TX.requiresNew();
    Throwable throwable = null;

    try {
      try {
        QFilter idFilter = new QFilter("id", "in", updatingIds);

        DynamicObject[] reciprocalRecordArray = ReciprocalInitUtils
            .updateReciprocalRecordFromInit(idFilter);

        if (reciprocalRecordArray == null) {
          // Returning here skips the save, but the set is still cleared and the transaction still
          // closed.
          return;
        }

        SaveServiceHelper.save(reciprocalRecordArray);
      } catch (Exception ex) {
        txHandle.markRollback();
        LOG.error("往来初始化增量更新往来账出错：", ex);//写日志

        throw new KDBizException(ResManager
            .loadKDString("往来初始化增量更新往来账出错，请联系开发排查。",
                "ReciprocalInitEndInitPlugin_4",
                "fi-gl-formplugin", new Object[0]));
      } finally {
        // The set is cleared on every path, including failure, so the caller's batching loop
        // starts each batch from empty.
        updatingIds.clear();
      }

    } catch (Throwable error) {
      throwable = error;
      throw error;
    } finally {
      if (txHandle != null) {
        if (throwable != null) {
          try {
            txHandle.close();
          } catch (Throwable closeError) {
            throwable.addSuppressed(closeError);
          }
        } else {
          txHandle.close();
        }
      }

    }
  }

}
