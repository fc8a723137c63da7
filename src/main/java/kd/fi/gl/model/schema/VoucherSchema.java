/*
 * Typed property map for the gl_voucher bill: header fields for booked date, book type and book,
 * and an entries collection carrying local debit and credit amounts and the assist group id.
 */
package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.basedata.AccountBookSchema;
import kd.fi.bd.model.schema.basedata.BookTypeSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.bd.model.schema.property.ParentProp;
import kd.fi.bd.model.schema.property.Prop;

/**
 * <b>总账凭证</b>
 *
 */
public class VoucherSchema extends BillSchema {

	/**
	 * Shared instance built once when the class loads, so callers can read property keys without
	 * constructing a schema.
	 */
	public static final VoucherSchema instance = new VoucherSchema();

	public final Prop bookedDate = new Prop(entity, "bookeddate");

	public final BaseDataProp<BookTypeSchema> bookType = new BaseDataProp<BookTypeSchema>(new BookTypeSchema(), entity, "booktype");

	public final BaseDataProp<AccountBookSchema> book = new BaseDataProp<AccountBookSchema>(new AccountBookSchema(), entity, "book");

	public final ParentProp entry = new ParentProp(entity, "entries");
	/**
	 * 贷方本位币
	 */
	public final Prop creditLocal = new Prop(entry, "creditlocal");

	/**
	 * 借方本位币
	 */
	public final Prop debitLocal = new Prop(entry, "debitlocal");
	/**
	 *	分录辅助核算分组id
	 */
	public final Prop assgrp = new Prop(entry, "assgrp");

	public VoucherSchema() {
		super("gl_voucher");
	}

	/**
	 * Lets a subclass reuse all of these properties against a different entity name.
	 */
	protected VoucherSchema(String entity) {
		super(entity);
	}
}
