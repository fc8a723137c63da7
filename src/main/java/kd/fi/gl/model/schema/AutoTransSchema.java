/*
 * Describes the gl_autotrans entity as typed properties: an autotransentry collection with
 * row-level fields for account, unit price, unit, rate, currency and quantity and amount rules,
 * plus header-level fields for the assist setup type and per-row result and prefetch keys. Each
 * property is built in a field initializer from either the header entity or the entry, so callers
 * read and write data through these fields rather than raw key strings.
 */
package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.basedata.CurrencySchema;
import kd.fi.bd.model.schema.basedata.MeasureUnitSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.bd.model.schema.property.ParentProp;
import kd.fi.bd.model.schema.property.Prop;

/**
 * 期末结转/自定义结转
 *
 */
public class AutoTransSchema extends EndingProcessSchema {

	/**
	 * 结转分录
	 */
	public final ParentProp entry = new ParentProp(super.entity, "autotransentry");

	/**
	 * <b>行ID</b>
	 */
	public final Prop rowID = new Prop(entry, "autorowid");
	/**
	 * <b>发生科目</b>
	 */
	public final Prop account = new Prop(entry, "accountid");
	/** 单位价格 */
	public final Prop price = new Prop(entry, "price");
	/**
	 * <b>计量单位</b>
	 */
	public final BaseDataProp<MeasureUnitSchema> measureUnit = new BaseDataProp<MeasureUnitSchema>
		(new MeasureUnitSchema(), entry, "measureunitid");
	/**
	 * <b>汇率</b>
	 */
	public final Prop rate = new Prop(entry, "rate");
	/**
	 * <b>币别</b>
	 */
	public final BaseDataProp<CurrencySchema> currency = new BaseDataProp<CurrencySchema>
		(new CurrencySchema(), entry, "currencyid");
	/**
	 * <b>辅助核算项目设置类型</b>
	 */
	public final Prop assistAccountSetupType = new Prop(super.entity, "assisttranstype");
	/**
	 * <b>固定数量</b>
	 */
	public final Prop fixQty = new Prop(entry, "qty");
	/**
	 * <b>从</b>
	 */
	public final Prop qtyFrom = new Prop(entry, "qtyfrom");
	/**
	 * <b>展示式</b>
	 */
	public final Prop qtyFormulaShow = new Prop(entry, "qtyformulashow");
	/**
	 * <b>取数规则</b>
	 */
	public final Prop qtyFormula = new Prop(entry, "qtyformula");
	/**
	 * <b>固定金额</b>
	 */
	public final Prop amt = new Prop(entry, "datasourcetype");
	/**
	 * <b>从</b>
	 */
	public final Prop amtFrom = new Prop(entry, "datasourcetype");
	/**
	 * <b>取数规则</b>
	 */
	public final Prop amtFormula = new Prop(entry, "bcmformulajson");
	/**
	 * <b>展示式</b>
	 */
	public final Prop amtFormulaShow = new Prop(entry, "dataexedesc");
	/**
	 * <b>取数公式</b>
	 */
	public final Prop Key_bcmFormulaPicker = new Prop(entry, "bcm_formulapicker");
	/**
	 * <b>取数公式计算结果</b>
	 */
	public final Prop Key_rptFormula_CalculateRes = new Prop(entity, "row2rptFormulaCalculateInfo");
	/**
	 * <b>算式计算结果</b>
	 */
	public final Prop Key_bcmFormula_CalculateRes = new Prop(entity, "row2bcmFormulaCalculateInfo");

	/**
	 * Header-level property declared on entity, not on entry, despite the row2 prefix in its key;
	 * the next field and the two calculate-result fields above are declared the same way.
	 */
	public final Prop PreFetch_AppointedAccountSetup = new Prop(entity, "row2appointedAccountSetup");

	public final Prop PreFetch_AssistItemSetup = new Prop(entity, "row2assistItemSetup");

	/**
	 * Field initializers, including entry and every Prop built on it, run only after super(...)
	 * returns, so they bind to whatever entity the superclass constructor sets up for
	 * gl_autotrans.
	 */
	public AutoTransSchema() {
		super("gl_autotrans");
		// Runs after all field initializers, passing bookstype to overrideKey on the bookType
		// property inherited from EndingProcessSchema.
		super.bookType.overrideKey("bookstype");
	}
}
