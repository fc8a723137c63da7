/*
 * Wraps a gl_voucher DynamicObject so callers read and write voucher header fields through typed
 * getters and setters, while a VoucherEntryCollection holds the entry wrappers tied to this
 * voucher. Every construction draws a new primary key from the gl_voucher sequence before anything
 * else is set, so new vouchers and copies each get their own id. Setting organisation and book
 * type, in either order, triggers an account-book lookup that fills book and local currency once
 * both are non-zero. An optional expand map carries extra attributes outside the stored object; it
 * stays null, and attribute writes are dropped, until setExpand is called.
 */
package kd.fi.gl.common;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.sequence.SequenceReader;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.DateUtil;

/**
 * 凭证动态对象的包装类,expand 存放扩展属性
 */
public class VoucherInfo {
    private static final String SUFFIX_ID = "_id";

    /**
     * The wrapped entity; every typed accessor reads or writes its properties directly, and
     * toDynamicObject hands out this same instance, so changes made through either side are seen
     * by the other.
     */
    private DynamicObject dynObj;

    /**
     * Entry wrappers for this voucher; createNewEntry, addEntry, addEntries and copyEntries all
     * append here, and createNewEntry derives seq from its size.
     */
    private VoucherEntryCollection entries;

    /**
     * Null unless setExpand is called; getAttr then returns null for every key and setAttr does
     * nothing.
     */
    private Map<Object, Object> expand;

    private static final Log logger = LogFactory.getLog(VoucherInfo.class);

    public VoucherInfo() {
        this(EntityMetadataCache.getDataEntityType("gl_voucher"));
    }

    /**
     * Shared by the public constructor, which resolves the gl_voucher type from metadata, and by
     * copy, which reuses the source object's type; both paths assign a new PK before the entry
     * collection is created.
     */
    private VoucherInfo(DynamicObjectType dt) {
        this.dynObj = new DynamicObject(dt);
        setAndGetPK();
        this.entries = new VoucherEntryCollection(this);
    }

    public DynamicObject toDynamicObject() {
        return this.dynObj;
    }

    /**
     * Builds the entry from the item type of the entries property so it matches this voucher's
     * entity, appends it, then sets seq to the new size, making seq 1-based: the first entry gets
     * 1, the third gets 3. Any failure is logged with the current entry count and rethrown
     * unchanged.
     */
    public VoucherEntryInfo createNewEntry() {
        try {
            DynamicObjectCollection objColl = this.dynObj.getDynamicObjectCollection("entries");
            VoucherEntryInfo entry = VoucherEntryInfo.newEntryInfo(objColl.getDynamicObjectType());
            this.entries.add(entry);
            entry.setSeq(this.entries.size());
            return entry;
        } catch (Exception e) {
            logger.error("createNewEntry_error,entries.size(): {}", Integer.valueOf(this.entries.size()), e);
            throw e;
        }
    }

    public Map<Object, Object> getExpand() {
        return this.expand;
    }

    public void setExpand(Map<Object, Object> map) {
        this.expand = map;
    }

    public Object getAttr(Object key) {
        if (this.expand == null) {
            return null;
        }
        return this.expand.get(key);
    }

    /**
     * The write is silently lost while expand is null, so setExpand must come first if attributes
     * are to be kept.
     */
    public void setAttr(Object k, Object v) {
        if (this.expand != null) {
            this.expand.put(k, v);
        }
    }

    public void setPeriod(Long id) {
        this.dynObj.set("period_id", id);
    }

    public Long getPeriod() {
        return Long.valueOf(this.dynObj.getLong("period_id"));
    }

    /**
     * Calls setBook after storing, so the book and local currency are recomputed whenever org
     * changes and a book type is already set.
     */
    public void setOrg(Long id) {
        this.dynObj.set("org_id", id);
        setBook();
    }

    public Long getOrg() {
        return Long.valueOf(this.dynObj.getLong("org_id"));
    }

    public void setBookType(Long id) {
        this.dynObj.set("booktype_id", id);
        setBook();
    }

    public Long getBookType() {
        return Long.valueOf(this.dynObj.getLong("booktype_id"));
    }

    /**
     * Runs only when both org and book type are non-zero, treating 0 as not yet set; until then
     * book_id and localcur_id keep their previous values. Once both exist, the account book from
     * AccSysUtil supplies the book id and its base currency, and both are recalculated on every
     * later change to either field.
     */
    private void setBook() {
        long org = getOrg().longValue();
        long bookType = getBookType().longValue();
        if (org != 0L && bookType != 0L) {
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(org, bookType);
            this.dynObj.set("book_id", book.getId());
            this.dynObj.set("localcur_id", book.getBaseCurrencyId());
        }
    }

    public Long getBook() {
        return Long.valueOf(this.dynObj.getLong("book_id"));
    }

    public void setStatus(String status) {
        this.dynObj.set("billstatus", status);
    }

    public String getStatus() {
        return this.dynObj.getString("billstatus");
    }

    public void setVoucherType(Long id) {
        this.dynObj.set("vouchertype_id", id);
    }

    public Long getVoucherType() {
        return Long.valueOf(this.dynObj.getLong("vouchertype_id"));
    }

    public void setCreator(Long id) {
        this.dynObj.set("creator_id", id);
    }

    public Long getCreator() {
        return Long.valueOf(this.dynObj.getLong("creator_id"));
    }

    public void setAuditor(Long id) {
        this.dynObj.set("auditor_id", id);
    }

    public Long getAuditor() {
        return Long.valueOf(this.dynObj.getLong("auditor_id"));
    }

    public void setCashier(Long id) {
        this.dynObj.set("cashier_id", id);
    }

    public Long getCashier() {
        return Long.valueOf(this.dynObj.getLong("cashier_id"));
    }

    public void setPoster(Long id) {
        this.dynObj.set("poster_id", id);
    }

    public Long getPoster() {
        return Long.valueOf(this.dynObj.getLong("poster_id"));
    }

    public int getAttachMent() {
        return this.dynObj.getInt("attachment");
    }

    public void setAttachMent(int attachment) {
        this.dynObj.set("attachment", Integer.valueOf(attachment));
    }

    /**
     * The value stored is the result of DateUtil.makeDateOnDayStrart, so getBizDate returns that
     * result rather than the date passed in; setBookedDate works the same way.
     */
    public void setBizDate(Date date) {
        this.dynObj.set("bizdate", DateUtil.makeDateOnDayStrart(date));
    }

    public Date getBizDate() {
        return this.dynObj.getDate("bizdate");
    }

    public void setBookedDate(Date date) {
        this.dynObj.set("bookeddate", DateUtil.makeDateOnDayStrart(date));
    }

    public Date getBookedDate() {
        return this.dynObj.getDate("bookeddate");
    }

    public String getNum() {
        return this.dynObj.getString("billno");
    }

    public void setNum(String num) {
        this.dynObj.set("billno", num);
    }

    public void setDesc(String desc) {
        this.dynObj.set("description", desc);
    }

    public String getDesc() {
        return this.dynObj.getString("description");
    }

    public void setVDesc(String desc) {
        this.dynObj.set("vdescription", desc);
    }

    public String getVDesc() {
        return this.dynObj.getString("vdescription");
    }

    public void setDebitLocAmt(BigDecimal total) {
        this.dynObj.set("debitlocamount", total);
    }

    public BigDecimal getDebitLocAmt() {
        return this.dynObj.getBigDecimal("debitlocamount");
    }

    public void setCreditLocAmt(BigDecimal total) {
        this.dynObj.set("creditlocamount", total);
    }

    public BigDecimal geCreditLocAmt() {
        return this.dynObj.getBigDecimal("creditlocamount");
    }

    public void setSourceBill(Long id) {
        this.dynObj.set("sourcebill", id);
    }

    public Long getSourceBill() {
        return Long.valueOf(this.dynObj.getLong("sourcebill"));
    }

    public void setSourceType(String sourceType) {
        this.dynObj.set("sourcetype", sourceType);
    }

    public String getSourceType() {
        return this.dynObj.getString("sourcetype");
    }

    public void setSourceSys(String bizAppId) {
        this.dynObj.set("sourcesys_id", bizAppId);
    }

    public String getSourceSys() {
        return this.dynObj.getString("sourcesys_id");
    }

    public void setSourceBillType(String billType) {
        this.dynObj.set("sourcebilltype_id", billType);
    }

    public String getSourceBillType() {
        return this.dynObj.getString("sourcebilltype_id");
    }

    public void addEntry(VoucherEntryInfo entry) {
        this.entries.add(entry);
    }

    public void addEntries(VoucherEntryCollection entries) {
        this.entries.addAll(entries);
    }

    public VoucherEntryCollection getEntries() {
        return this.entries;
    }

    public void loadRefence() {
        BusinessDataReader.loadRefence(new DynamicObject[] {this.dynObj}, this.dynObj.getDataEntityType());
    }

    /**
     * Copies header fields into a new voucher that has its own newly drawn PK; entries and the
     * expand map are not copied, so copyEntries is needed for the lines. Reference properties such
     * as org, book and localcur are set as whole values on the target, so setBook does not run and
     * book and currency come from the source as they are.
     */
    public VoucherInfo copy() {
        VoucherInfo newVoucher = new VoucherInfo(this.dynObj.getDynamicObjectType());
        DynamicObject dynObject = newVoucher.toDynamicObject();
        dynObject.set("org", this.dynObj.get("org"));
        dynObject.set("booktype", this.dynObj.get("booktype"));
        dynObject.set("book", this.dynObj.get("book"));
        dynObject.set("period", this.dynObj.get("period"));
        dynObject.set("vouchertype", this.dynObj.get("vouchertype"));
        dynObject.set("bizdate", this.dynObj.get("bizdate"));
        dynObject.set("bookeddate", this.dynObj.get("bookeddate"));
        dynObject.set("billno", this.dynObj.get("billno"));
        dynObject.set("description", this.dynObj.get("description"));
        dynObject.set("attachment", this.dynObj.get("attachment"));
        dynObject.set("localcur", this.dynObj.get("localcur"));
        dynObject.set("sourcesys", this.dynObj.get("sourcesys"));
        dynObject.set("sourcetype", this.dynObj.get("sourcetype"));
        dynObject.set("sourcebill", this.dynObj.get("sourcebill"));
        dynObject.set("debitlocamount", this.dynObj.get("debitlocamount"));
        dynObject.set("creditlocamount", this.dynObj.get("creditlocamount"));
        dynObject.set("vdescription", this.dynObj.get("vdescription"));
        dynObject.set("creator", this.dynObj.get("creator"));
        dynObject.set("auditor", this.dynObj.get("auditor"));
        dynObject.set("poster", this.dynObj.get("poster"));
        dynObject.set("cashier", this.dynObj.get("cashier"));
        dynObject.set("billstatus", this.dynObj.get("billstatus"));

        return newVoucher;
    }

    /**
     * The three ids joined by "_": book 10, period 20, type 3 gives "10_20_3", so vouchers share a
     * key only when book, period and type are all the same.
     */
    public String getGruopKey() {
        return getBook() + "_" + getPeriod() + "_" + getVoucherType();
    }

    /**
     * Only entries are printed; header fields such as book, period or billno do not appear.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("VoucherInfo{\n");
        for (VoucherEntryInfo entry : this.entries) {

            sb.append(entry.toString()).append("\n");
        }
        sb.append("\n");
        sb.append("}");
        return sb.toString();
    }

    public Object getPK() {
        return this.dynObj.getPkValue();
    }

    /**
     * Overwrites the key drawn at construction through the entity's primary-key property; no new
     * sequence value is consumed.
     */
    public void setPK(Object pk) {
        IDataEntityType dataEntityType = this.dynObj.getDataEntityType();
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        primaryKey.setValue(this.dynObj, pk);
    }

    /**
     * Reads one value from the gl_voucher sequence over the gl route and stores it as the PK. Each
     * call consumes a new value, so a second call replaces the id. It is final so the call in the
     * constructor cannot dispatch to a subclass override.
     */
    public final long setAndGetPK() {
        IDataEntityType dataEntityType = this.dynObj.getDataEntityType();
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
        Long[] sequences = sReader.getSequences(new Long[1], "gl_voucher", 1);
        long id = sequences[0].longValue();
        primaryKey.setValue(this.dynObj, Long.valueOf(id));
        return id;
    }

    /**
     * Appends a copy of each source entry after those already present; nothing is removed, so
     * calling it twice with the same source duplicates its entries.
     */
    public void copyEntries(VoucherInfo srcVoucherInfo) {
        VoucherEntryCollection entries = srcVoucherInfo.getEntries();
        for (VoucherEntryInfo voucherEntryInfo : entries) {
            VoucherEntryInfo copy = voucherEntryInfo.copy();
            getEntries().add(copy);
        }

    }
}
