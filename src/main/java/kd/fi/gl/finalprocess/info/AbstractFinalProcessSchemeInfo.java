/*
 * Gives a period-end scheme the context its voucher is built from. The constructor finds the book
 * from the scheme's org and book type fields, named by the FinalProcessCommonFieldKey, and loads
 * the book's current period once. Getters take org, book type, period and currency from that book.
 * getVoucherInfo builds the voucher header on first use from the subclass's getBizDate and
 * getVoucherDesc, and returns the same voucher afterwards.
 */
package kd.fi.gl.finalprocess.info;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;

/**
 * 期末处理方案信息：方案数据、所属账簿及其当前期间，与要生成的凭证
 */
public abstract class AbstractFinalProcessSchemeInfo {

    private final DynamicObject dataEntity;

    private final AccountBookInfo accountBookInfo;

    private final DynamicObject curPeriodDyn;

    private VoucherInfo voucherInfo;

    protected AbstractFinalProcessSchemeInfo(DynamicObject schemeDyn, FinalProcessCommonFieldKey key, OperateOption option) {
        this.dataEntity = schemeDyn;
        // Reads the raw ids, e.g. ADJUST gives "org_id" and "bookstype_id".
        this.accountBookInfo = AccSysUtil.getBookFromAccSys(schemeDyn.getLong(GLField.id_(key.getOrgKey())),
                schemeDyn.getLong(GLField.id_(key.getBookTypeKey())));
        // Without a book there is nothing to derive ids from, so construction fails with a
        // business error instead of leaving a null book.
        if (accountBookInfo == null) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("方案的核算组织没有该类型的账簿",
                    "AbstractFinalProcessSchemeInfo_0", "fi-gl-opplugin"));
        }
        // Loaded only here, from the cache. It may be null, and getCurPeriodEndDate allows for
        // that.
        this.curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache(accountBookInfo.getCurPeriodId(), "bd_period");
    }

    public abstract String getVoucherDesc();

    public abstract Date getBizDate();

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public AccountBookInfo getAccountBookInfo() {
        return accountBookInfo;
    }

    public Long getOrgId() {
        return accountBookInfo.getOrgId();
    }

    public Long getBookTypeId() {
        return accountBookInfo.getBookTypeId();
    }

    public Long getCurPeriodId() {
        return accountBookInfo.getCurPeriodId();
    }

    /** The account table the book uses in its current period. */
    public Long getAccountTableId() {
        // Looked up again on each call, not kept.
        return AccSysUtil.getCurPeriodAccountTableId(getOrgId(), getBookTypeId(), getCurPeriodId());
    }

    public Long getBaseCurrencyId() {
        return accountBookInfo.getBaseCurrencyId();
    }

    public Long getExchangeTableId() {
        return accountBookInfo.getExrateTableId();
    }

    public Date getCurDate() {
        // The server's current time, not a period date.
        return TimeServiceHelper.now();
    }

    public DynamicObject getCurPeriodDyn() {
        return curPeriodDyn;
    }

    public Date getCurPeriodEndDate() {
        return curPeriodDyn == null ? null : curPeriodDyn.getDate("enddate");
    }

    /** The ids of the entity's rows with this id that the scheme's org may use (none when personalised away). */
    public List<Long> getSelfBaseDatas(String entity, long id) {
        // The platform's base-data filter for the org restricts the id match to rows the org may
        // use, so the list holds the id or is empty.
        QFilter[] filters = { new QFilter("id", "=", id), BaseDataServiceHelper.getBaseDataFilter(entity, getOrgId()) };
        return QueryServiceHelper.query(entity, "id", filters).stream().map(x -> x.getLong("id")).collect(Collectors.toList());
    }

    /** The voucher to generate: the book's, in the current period, dated the business date, with the scheme's summary. */
    public VoucherInfo getVoucherInfo() {
        // Built once, so getBizDate and getVoucherDesc are called only on the first call; later
        // changes to their results do not reach the voucher.
        if (voucherInfo == null) {
            voucherInfo = new VoucherInfo();
            voucherInfo.setOrg(getOrgId());
            voucherInfo.setBookType(getBookTypeId());
            voucherInfo.setPeriod(getCurPeriodId());
            voucherInfo.setBizDate(getBizDate());
            // The booked date is set to the business date as well.
            voucherInfo.setBookedDate(getBizDate());
            voucherInfo.setDesc(getVoucherDesc());
        }
        return voucherInfo;
    }
}
