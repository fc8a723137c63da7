/*
 * Collects entity identifiers used across the ledger code as string constants, so callers load and
 * compare entities by these names. Some values repeat constants in other classes: GL_BALANCE
 * matches Balance.ENTITY, BD_ACCOUNT_VIEW matches Account.ENTITY and GL_ACCOUNTBOOK matches
 * AccountBook.ENTITY, so an edit to one must be made to its twin. Six of the names are gathered
 * into ALL_DETAIL_ENTITY when the class loads, and isDetailEntity answers membership against that
 * set.
 */
package kd.fi.gl.constant;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * 核算系统相关实体名称
 */
public final class EntityName {
    /**
     * 科目余额表实体名称
     */
    public final static String GL_BALANCE = "gl_balance";
    
    /**
     * 期末结账记录
     */
    public final static String CLOSE_INIT = "gl_endinit";
    
    /**
     * 票据风险设置
     */
    public final static String BILL_ACCRISKSET = "gl_bill_accriskset";
    
    /**
     * 科目余额表日志实体名称
     */
    public final static String BALANCE_LOG = "gl_balance_log";
    
    /**
     * 现金流量表日志实体名称
     */
    public final static String CASHFLOW_LOG = "gl_cashflow_log";
    
    /**
     * 现金流量项目
     */
    public final static String CASHFLOWITEM = "gl_cashflowitem";
    
    /**
     * 凭证类型
     */
    public final static String VOUCHERTYPE="gl_vouchertype";
    
    /**
     * 账簿往来余额表 
     */
    public final static String ACCURENT = "gl_acccurrent";
    
    /**
     * 账簿往来期初
     */
    public final static String ACCURENT_INIT = "gl_initacccurrent";
    
    /**
     * 集团内部往来初始化配置 
     */
    public final static String RECIPROTAL_INIT_STATE = "gl_reci_init_state";
    
    /**
     * 集团内部往来基础设置
     */
    public final static String RECIPROCAL_SCHEME = "gl_reciprocal_scheme";
    
    /**
     * 集团内部往来生成凭证日志 
     */
    public final static String RECIPROCAL_LOG = "gl_reciprocal_log";
    
    /**
     * 多栏账基础设置 
     */
    public final static String MultColAccount_Scheme = "gl_multcol_scheme";
    
    /**
     * 关账状态 
     */
    public final static String GL_CLOSE_STATE = "gl_closestate";
    
    /**
     * 辅助核算类别 
     */
    public final static String BD_ASSTACTTYPE = "bd_asstacttype";
    
    /**
     * 字段自动填充
     */
    public final static String GL_FIELD_AUTO_FILL = "gl_fieldautofill";
    
    /**
     * 凭证参数
     */
    public final static String GL_VOUCHER_ARGS = "gl_voucherargs";
    
    /**
     * 账簿
     */
    public final static String GL_ACCOUNTBOOK = "gl_accountbook";
    
    /**
     * 凭证关联关系表
     */
    public final static String GL_VOUCHERRELATION = "gl_voucherrelation";
    
    /**
     * 凭证
     */
    public final static String GL_VOUCHER = "gl_voucher";
    
    /**
     * 凭证模板
     */
    public final static String GL_AUTOTRANS = "gl_autotrans";
    
    /**
     * 凭证摊销模板
     */
    public final static String GL_VOUCHERAMORT = "gl_voucheramortacheme";
    
    /**
     * 自动调汇凭证模板
     */
    public final static String GL_ADJUST="gl_adjustexchangerate";
    
    
    /**
     * 凭证分配模板
     */
    public final static String GL_TRASNSPL="gl_transplprogram";

    /**
     * 会计期间
     */
    public final static String BD_PERIOD = "bd_period";

    /**
     * 科目视图
     */
    public final static String BD_ACCOUNT_VIEW = "bd_accountview";

    /**
     * 科目映射
     */
    public final static String GL_ACCOUNT_MAPPING = "gl_accountmapping";

    /**
     * 科目表
     */
    public final static String BD_ACCOUNT_TABLE = "bd_accounttable";
    
    /**
     * 辅助项组合的缺省值
     */
    public final static String GL_ASSGRPDEFVAL = "gl_assgrpdefval";
    
    /**
     * 辅助项组合的过滤策略
     */
    public final static String GL_ASSGRPFILTER = "gl_assgrpfilter";
    
    /**
     * 现金流量表
     */
    public final static String GL_CASHFLOW = "gl_cashflow";
    
    /**
     * 现金流量期初
     */
    public final static String GL_INITCASHFLOW = "gl_initcashflow";
    
    /**
     * 现金流量期初辅助项表
     */
    public final static String GL_INITCASHFLOWASSGRP = "gl_initcashflowassgrp";
    
    /**
     * 最终处理辅助项中间表
     */
    public final static String GL_FINALPROCESS_ASSGRP = "gl_finalprocess_assgrp";
    
    /**
     * 币别
     */
    public final static String BD_CURRENCY = "bd_currency";
    
    /**
     * 计量单位
     */
    public final static String BD_MEASUREUNITS = "bd_measureunits";
    
    /**
     * 凭证断号表
     */
    public final static String GL_VOUCHER_BREAKPOINT="gl_voucherbreakpoint";
    
    /**
     * 已打开期间
     */
    public final static String GL_OPENED_PERIOD = "gl_openedperiod";  
    
    /**
     * 凭证模板
     */
    public static final String GL_TEMPLATE_VOUCHER = "gl_templatevoucher";
    
    /**
     * 账簿类型
     */
    public final static String BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";
    
    /**
     * Not placed in ALL_DETAIL_ENTITY, so isDetailEntity returns false for it even though BOS_ORG
     * just below is included.
     */
    public final static String BOS_ORG_STRUCTURE = "bos_org_structure";
    
    public final static String BOS_ORG= "bos_org";
   
    /**
     * BD_CUSTOMER, BD_SUPPLIER and BD_BIZPARTNER are all left out of ALL_DETAIL_ENTITY, so
     * isDetailEntity("bd_customer") returns false.
     */
    public final static String BD_CUSTOMER= "bd_customer";
    
    public final static String BD_SUPPLIER= "bd_supplier";
    
    public final static String BD_BIZPARTNER= "bd_bizpartner";
    
    /**
     * Included in ALL_DETAIL_ENTITY together with BOS_ORG, BOS_ADMINORG, BOS_COSTCENTER,
     * BD_ADMINDIVISION and ER_EXPENSEITEM.
     */
    public final static String BOS_ASSISTANTDATA_DETAIL= "bos_assistantdata_detail";
    
    public final static String BOS_ADMINORG= "bos_adminorg";
    
    public final static String BOS_COSTCENTER= "bos_costcenter";
    
    public final static String BD_ADMINDIVISION= "bd_admindivision";
    
    /**
     * The value ends in "edit" while the constant name does not. isDetailEntity matches on the
     * value, so "er_expenseitemedit" gives true and "er_expenseitem" gives false.
     */
    public final static String ER_EXPENSEITEM= "er_expenseitemedit";
    
    /**
     * Filled once during class initialization from six constants declared above. Those are
     * compile-time constants, so their values are already fixed when this line runs.
     * Sets.newHashSet drops duplicates and keeps no order, so the set must not be read for
     * ordering.
     */
    public final static Set<String> ALL_DETAIL_ENTITY = 
            Sets.newHashSet(BOS_ORG, BOS_ADMINORG, BOS_COSTCENTER, BOS_ASSISTANTDATA_DETAIL, BD_ADMINDIVISION, ER_EXPENSEITEM);

    /**
     * 是否二级辅助资料实体
     */
    public static boolean isDetailEntity(String entityName) {
        // Exact, case-sensitive lookup in the hash set. "bos_costcenter" gives true, while
        // "BOS_COSTCENTER" or "bd_supplier" gives false. A null name also gives false, because a
        // HashSet accepts null in contains.
        return ALL_DETAIL_ENTITY.contains(entityName);
    }

    /**
     * 流水辅助项存储表
     */
    public final static String ASSIST = "gl_assist";
    
    /**
     * 流水辅助项存储表 BD型辅助项
     */
    public final static String ASSIST_BD = "gl_assist_bd";
    
    /**
     * 流水辅助项存储表 文本型辅助项
     */
    public final static String ASSIST_TXT = "gl_assist_txt";

}
