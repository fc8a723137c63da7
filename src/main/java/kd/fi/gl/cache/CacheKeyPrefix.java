/*
 * Enum of names for the ledger's cache entries. Each constant marks one kind of cached data, such
 * as account use, assgrp replacement, open periods, voucher types or reversal info.
 */
package kd.fi.gl.cache;

public enum CacheKeyPrefix {

    GL_ACCOUNT_ORGUSE,
    GL_ACCOUNT_BASEDATAFILED,
    GL_ASSGRP_REPLACE,// 凭证辅助核算替换
    GL_ASSGRP_ID_REPLACE,// 凭证辅助核算替换
    GL_ACCOUNT_REPLACE,// 科目、币种替换
    GL_ACCOUNT_REPLACE_VOUCHER_EDIT,// 凭证录入时，科目、币种、核算项目映射关系
    GL_ASSGRP_DISABLE,// 凭证辅助核算过期
    GL_OPENPERIOD,
    GL_VOU,
    GL_CashFlowPS,//现金流项目严格控制
	ASSGRP_ID_V,
    ASSGRP_FLEXFIELD_PROPERTY,
    SYS_PARAM,
    ACCOUNT_INFO,
    ORG_ACCOUNT_TREE,
    VOUCHER_TYPE_CONTROL,
    ACCOUNT_BOOK_VERSION,
    GL_VOUCHER_ACCOUNT_ORGUSE,
    REVERSE_INFO,
    REVERSEVOU_DYN, // 反记账凭证DynamicObject缓存
    IENTITY_RELATION_VALUE_MAPPER; // 实体属性与赋值的映射关系
}
