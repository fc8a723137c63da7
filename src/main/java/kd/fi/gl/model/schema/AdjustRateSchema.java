/*
 * Schema for the gl_adjustexchangerate entity that adds a header property and passes bookstype to
 * the inherited bookType property's overrideKey.
 */
package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.property.Prop;

/**
 * 汇兑损益
 *
 */
public class AdjustRateSchema extends EndingProcessSchema {

	/**
	 * <b>损益科目方向控制</b>
	 */
	public final Prop plAccountDirectionCtrl = new Prop(entity, "pldirectionctrl");

	public AdjustRateSchema() {
		super("gl_adjustexchangerate");
		super.bookType.overrideKey("bookstype");
	}
}
