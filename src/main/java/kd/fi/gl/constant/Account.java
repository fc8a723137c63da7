/*
 * Holds the field keys of the account view entity bd_accountview as string constants, along with a
 * few fixed values: the allowed-direction enum values (debit "1", credit "-1"), the
 * foreign-currency entry keys, a tree-root key and MAXITEM set to 8. Further members come from
 * GLField. The six static getters return display labels for the profit-and-loss types. Each label
 * is looked up through ResManager on every call rather than stored in a constant.
 */
package kd.fi.gl.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 会计科目相关数据表常量
 */
public class Account extends GLField {
    /**
     * 科目表 - 科目视图 数据实体名称
     */
    public static final String ENTITY = "bd_accountview";
    /**
     * 科目级次
     */
    public static final String LEVEL = "level";
    /**
     * 是否明细科目
     */
    public static final String IS_LEAF = "isleaf";
    /**
     * 上级科目
     */
    public static final String PARENT = "parent";
    
    /**
     * 全称
     */
    public static final String FULL_NAME = "fullname";
    /**
     * 允许发生额方向
     */
    public static final String DC = "dc";
    /**
     * 科目
     */
    public static final String MASTER_ID = "masterid";
    /**
     * 允许发生额方向枚举值 - 借
     */
    public static final String DEBIT = "1";
    /**
     * 允许发生额方向枚举值 - 贷
     */
    public static final String CREDIT = "-1";
    /**
     * 助记码
     */
    public static final String HELPCODE = "helpcode";
    /**
     * 会计科目长编码
     */
    public static final String LONGNUMBER = "longnumber";

    /**
     * 会计科目表
     */
    public static final String ACCOUNTTABLE = "accounttable";

    /**
     * 科目类型
     */
    public static final String ACCOUNTTYPE = "accounttype";
    /**
     * 损益科目类型
     */
    public static final String PLTYPE = "pltype";
    /**
     * 启用日期
     */
    public static final String STARTDATE = "startdate";
    /**
     * 停用日期
     */
    public static final String ENDDATE = "enddate";
    /**
     * 是否启用
     */
    public static final String ENABLE = "enable";
    /**
     * 金额方向
     */
    public static final String DIRECTION = "accrualdirection";
    /**
     * 机构间控制层级
     */
    public static final String CONTROLLEVEL = "orgcontrollevel";
    /**
     * 允许外币核算
     */
    public static final String ISALLOWCA = "isallowca";

    /**
     * 手工凭证录入
     */
    public static final String ISMANUAL = "ismanual";

    /**
     * 是否现金
     */
    public static final String ISCASH = "iscash";
    /**
     * 是否银行
     */
    public static final String ISBANK = "isbank";
    /**
     * 是否现金等价物
     */
    public static final String ISCASHEQUIVALENT = "iscashequivalent";
    
    /**
     * 是否期末调汇
     */
    public static final String ISCHANGECURRENCY = "ischangecurrency";

    /**
     * 是否数量核算
     */
    public static final String ISQTY = "isqty";

    /**
     * 数量计量单位组
     */
    public static final String MEASUREUNITGROUP = "measureunitgroup";
    /**
     * 数量计量单位
     */
    public static final String MEASUREUNIT = "measureunit";

    /**
     * 是否辅助核算
     */
    public static final String ISASSIST = "isassist";

    /**
     * 辅助项控制方式
     */
    public static final String ACCHECK = "accheck";

    /**
     * 账簿余额为负时提醒
     */
    public static final String ISACNOTICE = "acnotice";

    /**
     * 余额方向
     */
    public static final String BW = "bw";

    /**
     * 辅助项
     */
    public static final String ASSIST_ENTRY = "checkitementry";
    /**
     * 辅助核算项目
     */
    public static final String ASSIST_ITEM = "asstactitem";

    /**
     * 是否必录
     */
    public static final String ISREQUIRE = "isrequire";

    /**
     * 是否独立核算明细 is detail
     */
    public static final String ISDETAIL = "isdetail";

    /**
     * 是否启用辅助核算
     */
    public static final String ENACCHECK = "enaccheck";

    /**
     * 最大辅助项目数
     */
    public static final int MAXITEM = 8;

    // 科目外币
    /**外币分录*/
    public static final String CURRENCY_ENTRY = "currencyentry";
    /**外币类型*/
    public static final String CURRENCY_TYPE = "acctcurrency";
    /**币别*/
    public static final String CURRENCY = "currency";
    /**币别符号*/
    public static final String CURRENCY_SYMBOL = "currencysymbol";
    /**不核算*/
    public static final String NO_CURRENCY = "nocurrency";
    /**指定*/
    public static final String DES_CURRENCY = "descurrency";
    /**所有*/
    public static final String ALL_CURRENCY = "allcurrency";
    
    /** 
     * 科目类型树的根节点ID值
     */
    public static final String ACCOUNTTYPETREEROOTKEY = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * 获取损益类型中文：收入要素
     */
    public static String getPLTYPE_1() {
        // The three arguments are the Chinese label, the resource key and the resource group. The
        // keys run from Account_0 here to Account_5 in getPLTYPE_6, always one below the getter's
        // suffix, and all sit in fi-gl-common.
        return ResManager.loadKDString("收入要素", "Account_0", "fi-gl-common");
    }

    /**
     * 获取损益类型中文：成本要素
     */
    public static String getPLTYPE_2() {
        // Key Account_1 goes with suffix 2, following the same one-below rule. Changing the key
        // string makes the lookup use a different resource entry.
        return ResManager.loadKDString("成本要素", "Account_1", "fi-gl-common");
    }

    /**
     * 获取损益类型中文：管理费用
     */
    public static String getPLTYPE_3() {
        // Third label, key Account_2; the Chinese text passed here is the label for this type.
        return ResManager.loadKDString("管理费用", "Account_2", "fi-gl-common");
    }

    /**
     * 获取损益类型中文：销售费用
     */
    public static String getPLTYPE_4() {
        // Fourth label, key Account_3 in the same fi-gl-common group as the others.
        return ResManager.loadKDString("销售费用", "Account_3", "fi-gl-common");
    }

    /**
     * 获取损益类型中文：财务费用
     */
    public static String getPLTYPE_5() {
        // Fifth label, key Account_4; no key is shared between two getters.
        return ResManager.loadKDString("财务费用", "Account_4", "fi-gl-common");
    }

    /**
     * 获取损益类型中文：其它损益类型
     */
    public static String getPLTYPE_6() {
        // Last of the six, key Account_5, for types that do not fall under the five getters above.
        return ResManager.loadKDString("其它损益类型", "Account_5", "fi-gl-common");
    }
}
