package kd.fi.gl.constant;

/**
 * Parameter keys for report query schemes. Several keys share a value and therefore read the same
 * parameter: SHOW_SUM and IS_SHOW_DAILY_SUM are both "showdailysum", and CUR_ALL equals
 * Account.ALL_CURRENCY. ZERO_AMOUNT and ZERO_AMOUNT_2 carry the same description but distinct
 * keys, "nodisplayforzero" and "noochide", so they are separate parameters. MEASUREUNIT here is
 * the plural "measureunits", unlike Balance.MEASUREUNIT. NOLINK keeps its angle brackets so that
 * it is not mistaken for an ordinary field key. Changing any value breaks schemes already saved
 * under the old key.
 */
public final class GLRpt {
	/**
	 * 方案公共业务信息隔离: 核算组织
	 */
	public final static String ORG = "org";
	/**
	 * 方案公共业务信息隔离: 核算组织-多选
	 */
	public final static String ORGS = "orgs";

	/**
	 * 方案公共业务信息隔离: 核算组织视图
	 */
	public final static String ORG_VIEW = "orgview";

	/**
	 * 方案公共业务信息隔离: 账簿
	 */
	public final static String BOOK_TYPE = "booktype";

	/**
	 * 方案公共业务信息隔离: 查询模式 (年度累计/区间累计)
	 */
	public final static String SERACHTYPE = "searchtype";

	/**
	 * 方案公共业务信息隔离: 会计期间类型
	 */
	public final static String PERIOD_TYPE = "periodtype";

	/**
	 * 方案公共业务信息隔离: 起始期间
	 */
	public final static String START_PERIOD = "startperiod";

	/**
	 * 方案公共业务信息隔离: 结束期间
	 */
	public final static String END_PERIOD = "endperiod";

	/**
	 * 方案公共业务信息隔离: 会计科目表
	 */
	public final static String ACCOUNTTABLE = "accounttable";

	/**
	 * 方案公共业务信息隔离: 会计科目
	 */
	public final static String ACCOUNT = "account";

	/**
	 * 方案公共业务信息隔离: 科目级次
	 */
	public final static String ACCOUNTLEVEL = "accountlevel";

	/**
	 * 方案公共业务信息隔离: 币别
	 */
	public final static String CURRENCY = "currency";

	/**
	 * 方案公共业务信息隔离: 币别 - 选择本位币
	 */
	public final static String CUR_BASE = "basecurrency";

	/**
	 * 方案公共业务信息隔离: 币别 - 选择全部
	 */
	public final static String CUR_ALL = "allcurrency";

	/**
	 * 方案公共业务信息隔离: 币别 - 外币核算类型
	 */
	public final static String CURRENCYRPT = "currencyrpt";

	/**
	 * 方案公共业务信息隔离: 计量单位
	 */
	public final static String MEASUREUNIT = "measureunits";

	/**
	 * 方案公共业务信息隔离: 余额表-显示数量金额
	 */
	public final static String QTY = "showqty";

	/**
	 * 方案公共业务信息隔离: 联查明细表-显示数量金额
	 */
	public final static String SUM_QTY = "showsumqty";

	/**
	 * 方案公共业务信息隔离: 显示辅助核算
	 */
	public final static String ASSIST = "showassist";

	/**
	 * 方案公共业务信息隔离: 只显示末级科目
	 */
	public final static String LEAF_ACCOUNT = "showleafaccount";

	/**
	 * 方案公共业务信息隔离: 不显示发生额为0且余额为0的科目（包含期初、收入、支出）
	 */
	public final static String ZERO_AMOUNT = "nodisplayforzero";

	/**
	 * 方案公共业务信息隔离: 不显示发生额为0且余额为0的科目（包含期初、收入、支出）
	 */
	public final static String ZERO_AMOUNT_2 = "noochide";

	/**
	 * 方案公共业务信息隔离: 不显示余额为零
	 */
	public final static String ZERO_BALANCE = "balancezero";

	/**
	 * 方案公共业务信息隔离: 不显示年初余额为零
	 */
	public final static String ZERO_YEAR_BAL = "yearbalzero";

	/**
	 * 方案公共业务信息隔离: 不显示发生额为零
	 */
	public final static String ZERO_SUM_AMOUNT = "nodisplayforzeroamount";

	/**
	 * 方案公共业务信息隔离:科目汇总表:选择显示报表（资产负债表、利润表）
	 */
	public final static String SHOW_RPT = "showrpt";

	/**
	 * 方案公共业务信息隔离:余额表:显示虚拟组织
	 */
	public final static String SHOW_ORG = "showorg";

	/**
	 * 方案公共业务信息隔离:科目对照表:选择显示前项目
	 */
	public final static String IS_SUBSTRACT_PL = "issubstractpl";

	/**
	 * 查询:区分一般组织和超级虚拟组织
	 */
	public final static String SUP_VIRTUAL = "issupvir";

	/**
	 * 查询:一般组织查询，以此区分一般组织和超级虚拟组织
	 */
	public final static String ORG_TYPE = "orgtype";

	/**
	 * 凭证
	 */
	public final static String GL_VOUCHER = "gl_voucher";

	/**
	 * 借方本位币
	 */
	public final static String DEBIT_LOCAL = "debitlocal";

	/**
	 * 贷方本位币
	 */
	public final static String CREDIT_LOCAL = "creditlocal";

	/**
	 * 辅助属性表：将辅助属性以树形展示时，设置起始级别
	 */
	public final static String DIM_LEVEL = "dimlevel";
	/**
	 * 显示日发生额合计
	 */
	public final static String IS_SHOW_DAILY_SUM = "showdailysum";

	/**
	 * 联查账簿:起始日期
	 */
	public final static String DATE_BEGIN = "datebegin";

	/**
	 * 联查账簿:结束日期
	 */
	public final static String DATE_END = "dateend";

	/**
	 * 联查账簿:账簿期间联查-明细清单(是否显示日发生额合计)
	 */
	public final static String SHOW_SUM = "showdailysum";

	/**
	 * 明细账表标识 = gl_rpt_subledger
	 */
	public final static String RPT_SUBLEDGER = "gl_rpt_subledger";
	/**
	 * 明细账联查辅助表
	 */
	public final static String RPT_SUB_HELPER = "gl_rpt_subsidiaryledger";

	/**
	 * 显示借贷发生额合计
	 */
	public final static String TOTAL = "total";

	/**
	 * 账簿年初期间 - 显示科目期初余额
	 */
	public final static String IS_SHOW_OP_ACCOUNT = "showopaccount";

	/**
	 * 多栏账：显示树形组织
	 */
	public final static String SHOW_TREE_ORG = "showtreeorg";
	/**
	 * 多栏账：组织编码
	 */
	public final static String NUMBER = "number";
	/**
	 * 多栏账：组织名称
	 */
	public final static String ORG_NAME = "orgname";
	/**
	 * 多栏账：上级组织
	 */
	public final static String FORG_NAME = "forgname";
	/**
	 * 多栏账：行标识
	 */
	public final static String ROWID = "rowid";
	/**
	 * 多栏账：父行标识
	 */
	public final static String PID = "pid";
	/**
	 * 多栏账：是否成组节点
	 */
	public final static String ISGROUPNODE = "isgroupnode";

	/**
	 * 关联查询：不联查标识
	 */
	public final static String NOLINK = "<nolink>";	
}
