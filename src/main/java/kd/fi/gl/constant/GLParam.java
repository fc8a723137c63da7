package kd.fi.gl.constant;

/**
 * 参数名称
 */
public class GLParam {

    /**
     * 在余额表、凭证查询中，定义的属性，显示单价
     */
    public static final String SHOW_PRICE = "p_showprice";

    /**
     * 根据方向显示科目 转换Balance时使用
     */
    public static final String SHOW_ACCOUNT_DC = "showbyaccountdc";

    /**
     * 显示科目长名
     */
    public static final String SHOW_ACCOUNT_FULLNAME = "showfullname";
    
    /**
     * 检查辅助项维护项
     */
    public static final String CHECK_ASSGRP_INPUT = "checkassgrpinput";

    /**
     * 在凭证中，参数列表中带入传递当前凭证组织id
     */
    public final static String CURRORG = "currorg";

    // 全局参数 - 期末结账检查项
    /**
     * 检查凭证状态
     */
    public static final String CHECKSTATUS = "showgenvoucher";

    /**
     * 检查其他业务模块关账情况
     */
    public static final String CHECKBIZCLOSESTATUS = "checkbizclosestatus";

    /**
     * 检查账簿余额表
     */
    public static final String CHECKACBALANCE = "checkacbalance";

    /**
     * 检查账簿余额为负
     */
    public static final String CHECKACNOTICE = "checkacnotice";

    /**
     * 检查现金流量为负
     */
    public static final String CHECKCFNOTICE = "checkcfnotice";
    
    /**
     * 检查外币科目核算本位币账面余额与本位币余额是否相等
     */
    public static final String ACN_LOCCUR_CHECK_ENBALE = "acnloccurenbale";

    /**
     * 数量及单价必录
     */
    public final static String QTY_AND_PRICE_MUSTINPUT = "qtymustinput";

    /**
     * 勾选现金流量项目
     */
    public final static String AUTO_SET_CFASSGRP = "autosetcfassgrp";

    /**
     * 每日发送账簿余额表负余额提醒的时间
     */
    public final static String TIME_TO_SEND_ACNOTICE = "timetosend";

    /**
     * 更新现金流量项目 - 选项开关，如果启用则允许修改已经填写的现金流量
     */
    public final static String UPDATECFITEM = "updatecfitem";

    /**
     * 生成凭证的模式，true：生成与业务同步的凭证
     */
    public final static String ISBIZVOUCHER = "isbizvoucher";

    /**
     * 业务凭证日期集合
     */
    public final static String BIZVOUCHERDATE = "bizvoucherdate";

}
