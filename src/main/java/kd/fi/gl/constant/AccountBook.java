/*
 * Names the fields of the account book entity gl_accountbook as string constants, adding to those
 * from GLField. ENTITY repeats the value of EntityName.GL_ACCOUNTBOOK, so the two must change
 * together.
 */
package kd.fi.gl.constant;

/**
 * 账簿相关常量
 */
public class AccountBook extends GLField{
	
	/** 实体名称 **/
	public static final String ENTITY = "gl_accountbook";

	/** 会计期间类型 **/
	public static final String PERIOD_TYPE = "periodtype";

	/** 初始化会计期间 **/
	public static final String START_PERIOD = "startperiod";
	
	/** 当前会计期间 **/
	public static final String CURPERIOD = "curperiod";
	
	/** 期初是否结束 **/
	public static final String ISENDINIT = "isendinit";
	
	/** 账簿类型 **/
	public static final String BOOKSTYPE = "bookstype";
	
	/** 业务单元 **/
	public static final String ISBIZUNIT="isbizunit";
	
	/** 默认汇率类型 **/
	public static final String EXRATETABLE="exratetable";
	
	/** 默认凭证类型 **/
	public static final String DEFAULTVOUCHERTYPE="defaultvouchertype";
	
	/** 科目表 **/
	public static final String ACCOUNTTABLE="accounttable";
	
	/**出纳启用期间*/
	public static final String CASH_INITPERIOD = "cashinitperiod";
	
	/**出纳期初是否结束。 */
    public static final String CASH_ISENDINIT = "isendinitcashflow";
    
    /** 会计准则(根据会计科目表关联带出) **/
    public static final String ACCOUNTING_SYS = "accountingsys";
    
    /**
     * Built as the BOOKSTYPE key, a dot, then accounttype. It is a path through the referenced
     * books type rather than a plain field of this entity.
     */
    public static final String BOOKS_TYPE_ACCOUNT_TYPE = "bookstype.accounttype";
    /** 是否启用 **/
    public static final String IS_ENABLE = "enable";
    
    public static final String YEAR_PROFIT_ACCT = "yearprofitacct";
	
}
