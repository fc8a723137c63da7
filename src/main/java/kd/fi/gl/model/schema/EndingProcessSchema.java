/*
 * Describes the period-end scheme entity, giving typed access to its book type field.
 */
package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.basedata.BookTypeSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;

/**
 * 期末处理方案
 *
 */
public class EndingProcessSchema extends BillSchema {

	/**
	 * <b>账簿类型</b>
	 */
	public final BaseDataProp<BookTypeSchema> bookType = new BaseDataProp<BookTypeSchema>(new BookTypeSchema(), entity, "booktype");

	/**
	 * entityName is the entity this schema describes.
	 */
	public EndingProcessSchema(String entityName) {
		super(entityName);
	}
}
