/*
 * Maps the labels a user chooses when configuring automatic filling of voucher fields to the
 * entity fields they fill, through a static map built once at class load. getConfigFields lists
 * the labels that can be configured, and getFieldMapping turns one label into its field name.
 * buildFields joins field names into a single comma-separated string.
 */
package kd.fi.gl.constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会计字段自动填充相关属性
 */
public class FieldAutoFill {

    /**
     * 字段自动填充配置 - 组织
     */
    public static final String ORG = "org";

    /**
     * 字段自动填充配置 - 创建人
     */
    public static final String USER = "user";

    /**
     * 字段自动填充配置 - 摘要
     */
    public static final String DESC = "desc";

    /**
     * 字段自动填充配置 - 会计科目
     */
    public static final String ACCOUNT = "account";

    /**
     * 字段自动填充配置 - 辅助项
     */
    public static final String ASSGRP = "assgrp";

    /**
     * 字段自动填充配置 - 计量单位
     */
    public static final String MEASURE_UNIT = "measureunit";

    /**
     * 字段自动填充配置 - 数量
     */
    public static final String QUANTITY = "quantity";

    /**
     * 字段自动填充配置 - 单价
     */
    public static final String PRICE = "price";

    /**
     * 字段自动填充配置 - 有效期
     */
    public static final String EXPIRE_DATE = "expiredate";

    /**
     * 字段自动填充配置 - 业务号
     */
    public static final String BUSINESS_NUM = "businessnum";

    /**
     * 字段自动填充配置 - 币别
     */
    public static final String CURRENCY = "currency";

    /**
     * 字段自动填充配置 - 原币
     */
    public static final String ORI_AMOUNT = "oriamount";

    /**
     * 字段自动填充配置 - 汇率
     */
    public static final String LOCAL_RATE = "localrate";       

    /**
     * 会计凭证字段自动填充配置
     */
    private static final Map<String, String> FIELD_MAPPING = new HashMap<>(16);

    /**
     * 用户配置字段label跟实体字段关系MAP
     */
    static {

        // Only the desc label maps to a different name, edescription; the other ten map to
        // themselves. ORG and USER have no entry, so getFieldMapping returns null for them.
        FIELD_MAPPING.put("desc", "edescription");
        FIELD_MAPPING.put("account", "account");
        FIELD_MAPPING.put("assgrp", "assgrp");
        FIELD_MAPPING.put("measureunit", "measureunit");
        FIELD_MAPPING.put("quantity", "quantity");
        FIELD_MAPPING.put("price", "price");
        FIELD_MAPPING.put("expiredate", "expiredate");
        FIELD_MAPPING.put("businessnum", "businessnum");
        FIELD_MAPPING.put("currency", "currency");
        FIELD_MAPPING.put("oriamount", "oriamount");
        FIELD_MAPPING.put("localrate", "localrate");

    }

    /**
     * 字段自动填充配置key
     *
     * @return
     */
    public static List<String> getConfigFields() {

        // A new list is built on each call, so a caller that edits it does not change what the
        // next caller receives.
        List<String> fields = new ArrayList<>();

        // These eleven labels match the map's keys, in the same order. A label added here needs a
        // matching put in the static block, or its lookup returns null.
        fields.add("desc");
        fields.add("account");
        fields.add("assgrp");
        fields.add("measureunit");
        fields.add("quantity");
        fields.add("price");
        fields.add("expiredate");
        fields.add("businessnum");
        fields.add("currency");
        fields.add("oriamount");
        fields.add("localrate");

        return fields;
    }

    /**
     * 用户配置字段label跟实体字段关系MAP
     *
     * @return
     */
    public static String getFieldMapping(String field) {
        // Returns null for a label with no entry, including a null label.
        return FIELD_MAPPING.get(field);
    }

    /**
     * 汇总字段，使用逗号分隔
     *
     * @return
     */
    public static String buildFields(String... fields) {
        // For example, buildFields(ACCOUNT, PRICE) gives "account,price", and a single argument
        // comes back without a comma.
        return String.join(",", fields);
    }
}
