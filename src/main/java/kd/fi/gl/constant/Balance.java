package kd.fi.gl.constant;

/**
 * 科目余额表相关数据表常量
 */
public class Balance extends GLField implements IBalance{
	/** 科目余额表 数据实体名称 **/
	public static final String ENTITY = "gl_balance";
	/** 会计期间 **/
	public static final String END_PERIOD = "endperiod";
	/** 期初 数量 **/
	public static final String BEGIN_QTY = "beginqty";
	/** 期初 原币 **/
	public static final String BEGIN_FOR = "beginfor";
	/** 期初 本位币 **/
	public static final String BEGIN_LOCAL = "beginlocal";
	/** 借方 数量 **/
	public static final String DEBIT_QTY = "debitqty";
	/** 借方 原币 **/
	public static final String DEBIT_FOR = "debitfor";
	/** 借方 本位币 **/
	public static final String DEBIT_LOCAL = "debitlocal";
	/** 贷方 数量 **/
	public static final String CREDIT_QTY = "creditqty";
	/** 贷方 原币 **/
	public static final String CREDIT_FOR = "creditfor";
	/** 贷方 本位币 **/
	public static final String CREDIT_LOCAL = "creditlocal";
	/** 期末 数量 **/
	public static final String END_QTY = "endqty";
	/** 期末 原币 **/
	public static final String END_FOR = "endfor";
	/** 期末 本位币 **/
	public static final String END_LOCAL = "endlocal";
	/** 凭证数 **/
	public static final String COUNT = "count";
	/** 计量单位 **/
	public static final String MEASUREUNIT = "measureunit";
}
