/*
 * Holds what a period-end scheme's voucher is generated from. The constructor resolves the book
 * once. The current period is loaded lazily on first request and then reused. Period id and base
 * currency come from the book, and subclasses give the business date.
 */
package kd.fi.gl.finalprocessing.info;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * What a period-end scheme's voucher is generated from: the scheme, its book and the book's current period.
 * The book field names either the book itself or, with the scheme's org, the book type.
 */
public abstract class FinalProcessingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    protected DynamicObject dataEntity;

    private final AccountBookInfo accountBookInfo;

    private DynamicObject curPeriod;

    public FinalProcessingInfo(DynamicObject dataEntity, String bookField, OperateOption option) {
        this.dataEntity = dataEntity;
        DynamicObject book = dataEntity.getDynamicObject(bookField);
        // When the field refers to gl_accountbook, the book is taken by its own id. Otherwise the
        // referenced id is a book type, looked up with the scheme's org_id.
        this.accountBookInfo = "gl_accountbook".equals(book.getDataEntityType().getName()) ? new AccountBookInfo(book.getLong("id"))
                : AccSysUtil.getBookFromAccSys(dataEntity.getLong("org_id"), book.getLong("id"));
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public AccountBookInfo getAccountBookInfo() {
        return accountBookInfo;
    }

    public DynamicObject getCurPeroid() {
        // Cached after the first load, so later calls reuse it.
        if (curPeriod == null) {
            curPeriod = BusinessDataServiceHelper.loadSingleFromCache(getCurPeriodId(), "bd_period");
        }
        return curPeriod;
    }

    public long getCurPeriodId() {
        return accountBookInfo.getCurPeriodId();
    }

    public Date getCurPeriodEndDate() {
        // Goes through getCurPeroid, so it triggers the first load if none happened yet.
        return getCurPeroid().getDate("enddate");
    }

    public long getBaseCurrencyId() {
        return accountBookInfo.getBaseCurrencyId();
    }

    public abstract Date getBizDate();
}
