/*
 * Finds master ids for base data records. An entity counts as master data only when its metadata
 * has a non-zero master id type and a non-blank master id property; isMasterBaseData and
 * getMasterIdField apply this same test. batchGetMasterIds loads records from the data cache by
 * primary key and reads that property, and getMasterId wraps it for one value.
 */
package kd.fi.gl.util;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 主数据处理。
 */
public class MasterBaseDataUtils {

    /**
     * 判断一个实体是否主数据实体。
     *
     * @param entityName 实体。
     * @return 是否主数据实体。
     */
    public static boolean isMasterBaseData(String entityName) {
        // A blank name returns false without any metadata lookup.
        if(StringUtils.isBlank(entityName)){
            return false;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
            final int masterIdType = basedataEntityType.getMasteridType();
            final String masterIdPropName = basedataEntityType.getMasteridPropName();
            // Both a non-zero master id type and a non-blank property name are needed; either
            // alone gives false.
            return masterIdType != 0 && StringUtils.isNotBlank(masterIdPropName);
        }
        return false;
    }

    /**
     * 获取主数据字段。
     *
     * @param entityName 实体。
     * @return 主数据字段。
     */
    public static String getMasterIdField(String entityName) {
        if(StringUtils.isBlank(entityName)){
            return "";
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
            final int masterIdType = basedataEntityType.getMasteridType();
            final String masterIdPropName = basedataEntityType.getMasteridPropName();
            // Returns an empty string, not null, when the entity is not master data, so callers
            // test it with isBlank.
            return masterIdType == 0 || StringUtils.isBlank(masterIdPropName) ? "" : masterIdPropName;
        }
        return "";
    }

    /**
     * 获取主数据id。
     *
     * @param entityName 实体。
     * @param pkValue 数据id。
     * @return master id。
     */
    public static long getMasterId(String entityName, Object pkValue) {
        Map<Object, Long> batchResults = batchGetMasterIds(entityName, pkValue);
        // Returns 0 when the entity is not master data or the pk is not found; FlexUtils then
        // keeps the original value.
        return batchResults.getOrDefault(pkValue, 0L);
    }

    /**
     * 批量获取master id。
     *
     * @param entityName 实体。
     * @param pkValues 数据id。
     * @return Map<pkId, masterId>。
     */
    public static Map<Object, Long> batchGetMasterIds(String entityName, Object... pkValues) {
        // A null entity name or pk array throws NullPointerException before any lookup.
        Objects.requireNonNull(entityName);
        Objects.requireNonNull(pkValues);
        String masterIdField = getMasterIdField(entityName);
        // Entities without a master id field give an empty map, so callers keep their values
        // unchanged.
        if(StringUtils.isBlank(masterIdField)){
            return Collections.emptyMap();
        }
        Map<Object, DynamicObject> cacheValues = BusinessDataServiceHelper.loadFromCache(pkValues, entityName);
        // Pks that loadFromCache does not return are absent from the map; each loaded record is
        // mapped to the long value of its master id property.
        return cacheValues.entrySet().stream().collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue().getLong(masterIdField)));
    }

}
