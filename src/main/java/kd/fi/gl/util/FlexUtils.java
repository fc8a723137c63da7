/*
 * Saves and queries assistant-accounting values stored as flex data of type 2, and builds ORM
 * pieces that join those values into balance and voucher queries. Flex property metadata is loaded
 * in full into a local cache keyed by flex field, and every lookup by field name goes through
 * batchGetFlexProperty, which reloads the whole set when a requested field is missing. Save
 * methods turn field/value maps into FlexEntireData, optionally swap values for master ids through
 * MasterBaseDataUtils, and pass each group to FlexService against a lazily built T_GL_ASSIST
 * entity. Report helpers turn a query's flex filter items into AssistFilterEntry objects, cached
 * per thread, then add one joined property per entry to a cloned entity and return the entity,
 * filters and select fields together.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.flex.FlexService;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.exception.BOSException;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Flex字段操作。
 */
public class FlexUtils {

    /**
     * 辅助核算主表。
     */
    public static final String T_GL_ASSIST = "T_GL_ASSIST";
    public static final String GL = "gl";
    /**
     * Flex type id passed to FlexEntityMetaUtils.getFlexProperties; only properties of this type
     * are loaded into the cache.
     */
    private static final int ASSIST_FLEX_TYPE_ID = 2;
    /**
     * Entity whose cloned metadata is joined for entries that have a value source; ASSIST_TXT
     * below is used when the value source is empty.
     */
    private static final String ASSIST_DB = "gl_assist_bd";
    private static final String ASSIST_TXT = "gl_assist_txt";
    private static final String ASSIST_TYPE = "bd_asstacttype";

    /**
     * Flex字段数据保存。
     *
     * @param flexFieldToValue 辅助类型与辅助值关系。 注意该值必须为主数据fid。
     * @return assgrpid。 如果数据为空，返回0。
     */
    public static long saveFlexData(Map<String, Object> flexFieldToValue) {
        // Saves values unchanged, with no master id lookup; an empty map returns 0 without calling
        // the flex service.
        return saveFlexData(flexFieldToValue, Boolean.FALSE);
    }

    /**
     * Flex字段信息
     *
     * @param flexFields flex字段名集合
     * @return 批量获取flex字段
     */
    public static Map<String, FlexProperty> batchGetFlexProperty(String... flexFields) {
        // Duplicate names collapse in the set. The result holds only requested fields that exist,
        // so asking for "a" and "b" when only "a" is defined returns one entry.
        Set<String> flexFieldSet = Arrays.stream(flexFields).collect(Collectors.toSet());
        // A null map means nothing has been loaded yet in this cache, so a full load is done.
        Map<String, FlexProperty> flexPropMap = LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY), Map.class);
        if (null == flexPropMap) {
            //全量加载核算项
            flexPropMap = loadAllAssistTypeToCache(false);
        } else {
            // If any requested field is missing, the whole set is reloaded. The check is repeated
            // under the class lock, so a thread that waited does not reload again when another
            // thread already did.
            if (!flexPropMap.keySet().containsAll(flexFieldSet)) {
                synchronized (FlexUtils.class) {
                    //再次判断缓存是否存在,考虑线程竞争
                    flexPropMap = LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY), Map.class);
                    if (flexPropMap == null || !flexPropMap.keySet().containsAll(flexFieldSet)) {
                        // A forced load replaces the cached map with fresh metadata. Fields that
                        // are still undefined after this are dropped by the filter on the returned
                        // map.
                        flexPropMap = loadAllAssistTypeToCache(true);
                    }
                }
            }
        }
        //有可能出现本身检索的核算项在所有核算项中不存在，这部分过滤掉
        return flexPropMap.entrySet().stream().filter(x -> flexFieldSet.contains(x.getKey()))
                .collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue()));
    }

    /**
     * 加锁加载核算项到缓存
     *
     */
    private static synchronized Map<String, FlexProperty> loadAllAssistTypeToCache(boolean isForce) {
        // Static synchronized uses the FlexUtils.class monitor, the same one as the block in
        // batchGetFlexProperty, so loads do not overlap. When isForce is true the cache is always
        // rebuilt; when false it is filled only if it is empty.
        Map<String, FlexProperty> flexPropMap;
        if (isForce) {
            List<FlexProperty> allFlexProperties = FlexEntityMetaUtils.getFlexProperties(ASSIST_FLEX_TYPE_ID);
            // Collectors.toMap throws IllegalStateException if two properties share a flex field.
            flexPropMap = allFlexProperties.stream().collect(Collectors.toMap(x -> x.getFlexField(), x -> x));
            LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY), flexPropMap);
        } else {
            flexPropMap = LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY), Map.class);
            if (null == flexPropMap) {
                List<FlexProperty> allFlexProperties = FlexEntityMetaUtils.getFlexProperties(ASSIST_FLEX_TYPE_ID);
                flexPropMap = allFlexProperties.stream().collect(Collectors.toMap(x -> x.getFlexField(), x -> x));
                LocalCacheHelper.put(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY), flexPropMap);
            }
        }
        return flexPropMap;
    }

    /**
     * 批量获取核算项信息
     *
     * @param propertyIds 核算项ID
     * @return 核算项ID跟核算项信息关系
     */
    public static Map<Long, FlexProperty> batchGetFlexProperty(List<Long> propertyIds) {
        // Reads straight from FlexEntityMetaUtils by id and bypasses the local cache; a duplicate
        // id makes toMap throw.
        return FlexEntityMetaUtils.getFlexProperty(propertyIds).stream().collect(Collectors.toMap(FlexProperty::getId, x -> x));
    }

    /**
     * 批量获取核算项字段
     *
     * @param propertyIds 核算项ID
     * @return 核算项ID跟核算项字段关系
     */
    public static Map<Long, String> batchGetFlexFields(List<Long> propertyIds) {
        return batchGetFlexProperty(propertyIds).entrySet().stream().collect(Collectors.toMap(Entry::getKey, x -> x.getValue().getFlexField()));
    }


    /**
     * Maps each known field name to its value source; unknown names are absent from the result.
     */
    public static Map<String, String> batchGetFlexEntity(String... flexFields){
        Map<String, FlexProperty> flexPropertyMap = batchGetFlexProperty(flexFields);
        return flexPropertyMap.entrySet().stream().collect(Collectors.toMap(Entry::getKey, x -> x.getValue().getValueSource()));

    }

    /**
     * 获取Flex字段对应的实体。
     *
     * @param flexField 辅助类型
     * @return 实体。
     */
    public static String getEntity(String flexField) {
        // Returns an empty string when the field is not defined for the flex type.
        return batchGetFlexEntity(flexField).getOrDefault(flexField, "");
    }

    /**
     * 获取Flex字段对应的属性。
     *
     * @param flexField 辅助类型
     * @return Flex属性。
     */
    public static FlexProperty getFlexProperty(String flexField) {
        // Returns null when the field is not defined, so callers must check.
        return batchGetFlexProperty(flexField).get(flexField);
    }

    public static List<FlexProperty> getAllFlexType() {
        // Uses the cache as it is and loads it only if it is empty; the returned list is a new
        // copy of the cached values.
        Map<String, FlexProperty> flexPropMap = LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.ASSGRP_FLEXFIELD_PROPERTY), Map.class);
        if (null == flexPropMap) {
            flexPropMap = loadAllAssistTypeToCache(false);
        }
        return new ArrayList<>(flexPropMap.values());
    }

    /**
     * Flex字段数据保存。
     *
     * @param flexPropValueMap     核算项与辅助值关系。 注意该值建议为master_id, 否则基础资料等master master_id同一业务含义，data id不同的数据项会导致数据冲突。
     * @param isReLoadMasterId     是否根据主数据id加载
     * @return assgrpid。 如果数据为空，返回0。
     */
    public static long saveFlexDataByProperty(Map<FlexProperty, Object> flexPropValueMap, boolean isReLoadMasterId) {
        // A null map throws NullPointerException, and an empty map returns 0 without saving.
        Objects.requireNonNull(flexPropValueMap);
        if (flexPropValueMap.isEmpty()) {
            return 0;
        }
        return saveSingleFlexData(buildFlexEntireDataByProperty(flexPropValueMap, isReLoadMasterId));
    }

    /**
     * Flex字段数据构造。
     *
     * @param flexPropValueMap 核算项与核算项值关系
     * @param isReLoadMasterId 是否主数据转换
     * @return FlexEntireData
     */
    public static FlexEntireData buildFlexEntireDataByProperty(Map<FlexProperty, Object> flexPropValueMap, boolean isReLoadMasterId) {
        // Entries with null values are skipped, so a map whose values are all null still saves a
        // FlexEntireData with an empty list.
        List<FlexEntireData.FlexData> flexDataList = new ArrayList<>(flexPropValueMap.size());
        FlexEntireData flexEntireData = new FlexEntireData();
        flexPropValueMap.forEach((flexProperty, value) -> {
            if (null != value) {
                // Properties whose value type is "3" keep their value as given and are stored with
                // STRING db type; all others may be replaced by a master id.
                boolean isTxtType = "3".equals(flexProperty.getValueType());
                if (!isTxtType && isReLoadMasterId) {
                    //如果非文本类型核算数据项，需要加载master_id.
                    long masterId = MasterBaseDataUtils.getMasterId(flexProperty.getValueSource(), value);
                    // getMasterId returns 0 when the entity has no master id field or the pk is
                    // not loaded, and the original value is then kept. For example, a data id 1001
                    // whose master id is 900 is stored as 900.
                    if (masterId > 0) {
                        value = masterId;
                    }
                }
                flexDataList.add(createSinlgeFlexData(flexEntireData, flexProperty, value));
            }
        });
        flexEntireData.setFlexDatas(flexDataList);
        return flexEntireData;
    }

    /**
     * Flex字段数据构造。
     *
     * @param flexFieldToValue 核算项与核算项值关系
     * @param isReLoadMasterId 是否主数据转换
     * @return FlexEntireData
     */
    public static FlexEntireData buildFlexEntireData(Map<String, Object> flexFieldToValue, boolean isReLoadMasterId) {
        // Field names that are not defined as flex fields are left out of this map, and the filter
        // below then drops their values.
        Map<String, FlexProperty> flexPropertyMap = batchGetFlexProperty(flexFieldToValue.keySet().toArray(new String[0]));
        // Keys are FlexProperty objects; if two entries resolve to equal keys, the later value
        // wins.
        Map<FlexProperty, Object> flexPropValueMap =
                flexFieldToValue.entrySet().stream().filter(x -> flexPropertyMap.containsKey(x.getKey())).collect(Collectors.toMap(
                        x -> flexPropertyMap.get(x.getKey()), Entry::getValue, (oldVal, newVal) -> newVal));
        return buildFlexEntireDataByProperty(flexPropValueMap, isReLoadMasterId);
    }

    /**
     * Flex字段数据保存。
     *
     * @param flexFieldToValue     辅助类型与辅助值关系。 注意该值建议为master_id, 否则基础资料等master master_id同一业务含义，data id不同的数据项会导致数据冲突。
     * @param isReLoadMasterId     是否根据主数据id加载
     * @return assgrpid。 如果数据为空，返回0。
     */
    public static long saveFlexData(Map<String, Object> flexFieldToValue, boolean isReLoadMasterId) {
        // A null map throws NullPointerException, and an empty map returns 0.
        Objects.requireNonNull(flexFieldToValue);
        if (flexFieldToValue.isEmpty()) {
            return 0;
        }
        return saveSingleFlexData(buildFlexEntireData(flexFieldToValue, isReLoadMasterId));
    }

    /**
     * Built on first use and shared. Concurrent first calls may each build one, but each instance
     * gets the same alias and route key.
     */
    private static volatile MainEntityType MAIN_ENTITY_TYPE = null;

    private static MainEntityType getMainEntityType() {
        if (null == MAIN_ENTITY_TYPE) {
            MainEntityType mainEntityType = new MainEntityType();
            // Flex data is written to the T_GL_ASSIST table, routed through the "gl" database
            // route key.
            mainEntityType.setAlias(T_GL_ASSIST);
            mainEntityType.setDBRouteKey(GL);
            MAIN_ENTITY_TYPE = mainEntityType;
        }
        return MAIN_ENTITY_TYPE;
    }

    private static Long saveSingleFlexData(FlexEntireData flexEntireData) {
        // Returns the group id that FlexService assigns to this set of flex values.
        return FlexService.saveFlexData(getMainEntityType(), flexEntireData);
    }

    /**
     * 批量保存核算项
     * 插入核算项，注意保存的有可能是主数据id，所以个别核算项的值可能跟批量插入数据不一致
     */
    public static List<Long> batchSaveFlexData(Map<String, List<Object>> flexFieldToValues, boolean isReLoadMasterId) {
        // The caller's map is changed: unknown or empty fields are removed from it, and values may
        // be replaced by master ids, so it must be mutable.
        Objects.requireNonNull(flexFieldToValues);
        if (flexFieldToValues.isEmpty()) {
            return Collections.emptyList();
        }
        FlexEntireData tempFlexEntireData = new FlexEntireData();
        List<List<FlexEntireData.FlexData>> flexDataList = new ArrayList<>(10);
        //按核算项字段循环
        for (Iterator<Entry<String, List<Object>>> iterator = flexFieldToValues.entrySet().iterator(); iterator.hasNext(); ) {
            Entry<String, List<Object>> next = iterator.next();
            String flexField = next.getKey();
            // Each field is looked up on its own, and each lookup may trigger a full cache reload
            // if the field is not yet cached.
            FlexProperty flexProperty = getFlexProperty(flexField);
            if (null == flexProperty) {
                //如果核算项不存在，直接忽略
                iterator.remove();
                continue;
            }
            List<Object> values = next.getValue();
            if (null == values || values.isEmpty()) {
                //值为空，忽略
                iterator.remove();
                continue;
            }
            // Values that have no master id mapping are kept unchanged, and the replaced list is
            // written back into the caller's map entry.
            if (isReLoadMasterId) {
                //加载主数据
                Map<Object, Long> masterIds = MasterBaseDataUtils.batchGetMasterIds(flexProperty.getValueSource(), values.toArray());
                if (!masterIds.isEmpty()) {
                    values = values.stream().map(x -> masterIds.get(x) == null ? x : masterIds.get(x)).collect(Collectors.toList());
                    next.setValue(values);
                }
            }
            // The first field seeds one single-item combination per value, so a field with values
            // 1 and 2 gives two combinations.
            if (flexDataList.isEmpty()) {
                //初次赋值，需要计算出N个等需要插入的辅助项
                for (Object value : values) {
                    List<FlexEntireData.FlexData> flexDatas = new ArrayList<>(values.size());
                    FlexEntireData.FlexData flexData = createSinlgeFlexData(tempFlexEntireData, flexProperty, value);
                    flexDatas.add(flexData);
                    flexDataList.add(flexDatas);
                }
            } else {
                // Each later field multiplies the combinations. For a=[1,2] and b=[x,y], the value
                // loop is the outer one, giving [a1,bx], [a2,bx], [a1,by] and [a2,by], which leads
                // to four saves.
                List<List<FlexEntireData.FlexData>> tempFlexDataList = new ArrayList<>();
                for (Object value : values) {
                    for (List<FlexEntireData.FlexData> flexDatas : flexDataList) {
                        FlexEntireData.FlexData flexData = createSinlgeFlexData(tempFlexEntireData, flexProperty, value);
                        List<FlexEntireData.FlexData> tempFlexDatas = new ArrayList<>(10);
                        tempFlexDatas.addAll(flexDatas);
                        tempFlexDatas.add(flexData);
                        tempFlexDataList.add(tempFlexDatas);
                    }
                }
                if (!tempFlexDataList.isEmpty()) {
                    flexDataList.clear();
                    flexDataList.addAll(tempFlexDataList);
                }
            }
        }
        //批量生成核算项
        return flexDataList.stream().map(x -> {
            // Each combination is saved separately, and the ids are returned in combination order;
            // if every field was removed, the list is empty.
            FlexEntireData flexEntireData = new FlexEntireData();
            flexEntireData.setFlexDatas(x);
            return saveSingleFlexData(flexEntireData);
        }).collect(Collectors.toList());
    }

    /**
     * 创建单个核算项值对象
     *
     * @param flexEntireData use to remove warning
     */
    private static FlexEntireData.FlexData createSinlgeFlexData(FlexEntireData flexEntireData, FlexProperty flexProperty, Object value) {
        //避免warning,以flexEntireData为参数
        FlexEntireData.FlexData flexData = flexEntireData.new FlexData(flexProperty, value);
        // Value type "3" gets STRING db type and every other value type gets LONG; this must match
        // the choice made in buildFlexEntireDataByProperty.
        FlexEntireData.FlexFieldDataType flexFieldDataType = "3".equals(flexProperty.getValueType()) ?
                FlexEntireData.FlexFieldDataType.STRING : FlexEntireData.FlexFieldDataType.LONG;
        flexData.setDbType(flexFieldDataType);
        return flexData;
    }

    /**
     * Prefix for the property names added to dynamic entities; field "f1" becomes "assgrp_f1".
     */
    private static final String ASSGRP_ALIAS_PREFIX = "assgrp_";

    /**
     * 核算项成员类
     */
    public static class AssistFilterEntry {
        /**
         * Stores the given references as they are; the values set is used as the "in" list in
         * query filters, and an empty set means no value filter.
         */
        public AssistFilterEntry(String property, Set<Object> filterVals, FlexProperty flexProperty) {
            this.property = property;
            this.filterVals = filterVals;
            this.flexProperty = flexProperty;
        }

        //核算维度
        private String property;
        //核算维度值
        private Set<Object> filterVals = new HashSet<>(8);
        //核算维度信息
        private FlexProperty flexProperty;

        /**
         * 是否是手工录入
         *
         * @return true-是，false-否
         */
        public boolean isManualAssist() {
            // Requires a non-null flexProperty; an empty value source marks the entry as manually
            // entered, which selects the text assist entity in the ORM builders.
            return StringUtils.isEmpty(flexProperty.getValueSource());
        }

        public String getProperty() {
            return this.property;
        }

        public Set<Object> getFilterVals() {
            return this.filterVals;
        }

        public FlexProperty getFlexProperty() {
            return this.flexProperty;
        }
    }

    /**
     * 报表过滤信息构建
     *
     * @return 核算项键值
     */
    public static Collection<AssistFilterEntry> buildAssistFilterInfo(ReportQueryParam reportQueryParam) {
        // 按查询参数在线程内缓存核算对象list
        return (Collection<AssistFilterEntry>) ThreadCache.get(reportQueryParam, () -> {
            // Runs once per thread for each query param object; later calls in the same thread get
            // the cached collection.
            final FilterInfo reportFilter = reportQueryParam.getFilter();
            // 核算项及其对应的值列表集合
            List<String> props = reportFilter.getFlexFilterItems().stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
            // Without flex filter items an empty set is returned, and the ORM builders then add no
            // joins.
            if (props.isEmpty()) {
                return Collections.EMPTY_SET;
            }
            // Each filter item value is cast to Set<Object>, and duplicate property names make
            // toMap throw IllegalStateException.
            Map<String, Set<Object>> propValues =
                    reportFilter.getFlexFilterItems().stream().collect(Collectors.toMap(FilterItemInfo::getPropName, x -> (Set<Object>) x.getValue()));
            //批量刷新核算项缓存
            Map<String, FlexProperty> propInfos = batchGetFlexProperty(propValues.keySet().toArray(new String[0]));
            // Entries keep the order of the filter items, which decides the assval, assval1 and
            // later aliases.
            return props.stream().map(k -> new AssistFilterEntry(k, propValues.get(k), propInfos.get(k))).collect(Collectors.toList());
        }, true);
    }

    /**
     * 根据查询参数转换为查询余额ORM相关的条件
     *
     * @param balanceLikeEntity 余额类实体
     * @param isUseFlexPropAsAlias 字段别名是否采用核算项名称
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalance(ReportQueryParam reportQueryParam,
                                                                                                     String balanceLikeEntity, boolean isUseFlexPropAsAlias) {
        // Resolves the filter entries from the query param, using the per-thread cache, before
        // building the balance ORM.
        return buildDynamicORMAssistOnBalance(buildAssistFilterInfo(reportQueryParam), balanceLikeEntity, isUseFlexPropAsAlias);
    }

    /**
     * 基础核算项构建动态实体，不带核算项值过滤
     *
     * @param balanceLikeEntity          实体
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalance(List<String> flexFields, String balanceLikeEntity,
                                                                                                     boolean isUseFlexPropAsAlias) {
        Map<String, FlexProperty> propInfos = batchGetFlexProperty(flexFields.toArray(new String[0]));
        // Every entry gets an empty value set, so each field becomes a left join filtered only by
        // its assist type.
        Collection<AssistFilterEntry> assistFilterItems = flexFields.stream().map(k -> new AssistFilterEntry(k, new HashSet<>(0), propInfos.get(k))).collect(
                Collectors.toList());
        return buildDynamicORMAssistOnBalance(assistFilterItems, balanceLikeEntity, isUseFlexPropAsAlias);
    }

    /**
     * 批量构建辅助核算实体
     *
     * @param assistFilterItems          核算项成员集合
     * @param balanceLikeEntity          分录实体
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalance(Collection<AssistFilterEntry> assistFilterItems,
                                                                                                     String balanceLikeEntity,
                                                                                                     boolean isUseFlexPropAsAlias) {
        // 构造汇总用的动态实体
        try {
            // Cloning keeps the added properties off the cached metadata; the joined type is also
            // cloned per entry, so setting its id alias to fid leaves the cached type as it was.
            MainEntityType balEntity = (MainEntityType) EntityMetadataCache.getDataEntityType(balanceLikeEntity).clone();
            List<QFilter> qFilters = new ArrayList<>(assistFilterItems.size());
            List<String> selectFields = new ArrayList<>(assistFilterItems.size());
            int index = 0;
            for (AssistFilterEntry entry : assistFilterItems) {
                DynamicObjectType type;
                if (entry.isManualAssist()) {
                    // 手工录入的辅助核算
                    type = (DynamicObjectType) EntityMetadataCache.getDataEntityType(ASSIST_TXT).clone();
                } else {
                    // 基础资料辅助核算
                    type = (DynamicObjectType) EntityMetadataCache.getDataEntityType(ASSIST_DB).clone();
                }
                // Every added property reads the same fassgrpid column of the balance row and
                // joins it to the assist entity's fid. This lets several fields join the same
                // group id under different names.
                BasedataProp prop = new BasedataProp();
                prop.setAlias("fassgrpid");
                prop.setName(ASSGRP_ALIAS_PREFIX + entry.getProperty());
                prop.setComplexType(type);
                LongProp p = (LongProp) type.getProperties().get("id");
                p.setAlias("fid");

                balEntity.addProperty(prop);
                // With filter values, the row must match both the assist type and an assval in the
                // set. Without them, a left join keyed on the type is added, so rows lacking that
                // field are kept.
                String flexField = ASSGRP_ALIAS_PREFIX + entry.getProperty();
                // 构造sql查询条件
                if (!entry.getFilterVals().isEmpty()) {
                    qFilters.add(new QFilter(flexField + ".asstype", "=", entry.getProperty()));
                    qFilters.add(new QFilter(flexField + ".assval", "in", entry.getFilterVals()));
                } else {
                    // 没有过滤值时左连接核算项
                    qFilters.add(QFilter.join(flexField, flexField + ".hg",
                            new QFilter(flexField + ".asstype", "=", entry.getProperty()), ORMHint.JoinHint.LEFT, false));
                }
                // With the flag set, field "f1" selects "assgrp_f1.assval f1"; without it, the
                // first entry is aliased assval, the second assval1, and so on.
                if (isUseFlexPropAsAlias) {
                    selectFields.add(String.format("%s.assval %s", flexField,entry.getProperty()));
                } else {
                    // 别名依次为assval、assval1、assval2...
                    selectFields.add(String.format("%s.assval assval%s", flexField, index == 0 ? "" : index));
                }
                index++;
            }
            // The filters and select fields use property names that exist only on the returned
            // entity, so they must be used together with it.
            return Triple.of(balEntity, qFilters, selectFields);
        } catch (CloneNotSupportedException ex) {
            // A failed clone is rethrown as BOSException.
            throw new BOSException(ex);
        }
    }

    /**
     * Properties are added to the entries entity, so paths must go through "entries.", for example
     * "entries.assgrp_f1".
     */
    private static final String VOUCHER_ASSIST_ORM_PREFIX = "entries." + ASSGRP_ALIAS_PREFIX;

    /**
     * 根据核算查询条件生成凭证和核算项的ORM。
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnVoucher(ReportQueryParam reportQueryParam) {
        // 构造汇总用的动态实体
        try {
            MainEntityType voucherEntity = (MainEntityType) EntityMetadataCache.getDataEntityType("gl_voucher").clone();
            // Assist properties are attached to this entries entity, not to the voucher header,
            // because fassgrpid is read from the voucher entry rows.
            EntityType entriesType = voucherEntity.getAllEntities().get("entries");

            Collection<AssistFilterEntry> assistFilterItems = buildAssistFilterInfo(reportQueryParam);
            List<QFilter> qFilters = new ArrayList<>(assistFilterItems.size());
            List<String> selectFields = new ArrayList<>(assistFilterItems.size());
            int index = 0;
            for (AssistFilterEntry entry : assistFilterItems) {
                DynamicObjectType type;
                if (entry.isManualAssist()) {
                    // 手工录入的辅助核算
                    type = (DynamicObjectType) EntityMetadataCache.getDataEntityType(ASSIST_TXT).clone();
                } else {
                    // 基础资料辅助核算
                    type = (DynamicObjectType) EntityMetadataCache.getDataEntityType(ASSIST_DB).clone();
                }
                BasedataProp prop = new BasedataProp();
                prop.setAlias("fassgrpid");
                prop.setName(ASSGRP_ALIAS_PREFIX + entry.getProperty());
                prop.setComplexType(type);
                LongProp p = (LongProp) type.getProperties().get("id");
                p.setAlias("fid");

                entriesType.addProperty(prop);

                String flexField = VOUCHER_ASSIST_ORM_PREFIX + entry.getProperty();
                // 构造sql查询条件
                if (!entry.getFilterVals().isEmpty()) {
                    qFilters.add(new QFilter(flexField + ".asstype", "=", entry.getProperty()));
                    qFilters.add(new QFilter(flexField + ".assval", "in", entry.getFilterVals()));
                } else {
                    // 没有过滤值时左连接核算项
                    qFilters.add(QFilter.join(flexField, flexField + ".hg",
                            new QFilter(flexField + ".asstype", "=", entry.getProperty()), ORMHint.JoinHint.LEFT, false));
                }
                // Voucher selects always use the assval, assval1 and later aliases, in the order
                // of the filter entries.
                selectFields.add(String.format("%s.assval assval%s", flexField, index == 0 ? "" : index));
                index++;
            }
            return Triple.of(voucherEntity, qFilters, selectFields);
        } catch (CloneNotSupportedException ex) {
            throw new BOSException(ex);
        }
    }

}
