package kd.fi.gl.assistitem;

import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;

/**
 * The value mapper of an entity, created once and kept in the local cache.
 */
public class EntityRelationValueMapperFactory {

    private EntityRelationValueMapperFactory() {
    }

    /**
     * @return the mapper of the entity; null when the entity has none.
     */
    public static IEntityRelationValueMapper getMapper(String entity) {
        CacheKey key = CacheKey.getCacheKey(CacheKeyPrefix.IENTITY_RELATION_VALUE_MAPPER, entity);
        IEntityRelationValueMapper mapper = LocalCacheHelper.get(key, IEntityRelationValueMapper.class);
        // Two threads may both miss here and each create a mapper; the last put is the one that
        // stays cached.
        if (mapper == null) {
            mapper = createMapper(entity);
            // Entities without a mapper are never cached, so each call for them runs createMapper
            // again.
            if (mapper != null) {
                LocalCacheHelper.put(key, mapper);
            }
        }
        return mapper;
    }

    private static IEntityRelationValueMapper createMapper(String entity) {
        // String.valueOf turns a null entity into "null", which falls through to default instead
        // of throwing.
        switch (String.valueOf(entity)) {
            case "bd_bizpartner":
                return new BizPartnerValueMapper();
            case "bos_org":
                return new BosOrgValueMapper();
            case "bd_supplier":
                return new SupplierValueMapper();
            case "bd_customer":
                return new CustomerValueMapper();
            default:
                return null;
        }
    }
}
