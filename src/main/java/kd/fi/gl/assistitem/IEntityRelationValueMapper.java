package kd.fi.gl.assistitem;

import java.util.Map;

/**
 * Maps a base-data value of one entity to the related values of other entities, keyed by entity name.
 */
public interface IEntityRelationValueMapper {

    /**
     * @return entity name to id of the related values; empty when nothing matches.
     */
    Map<String, Object> getMappingValue(Object originalValue, String originalValueEntity);
}
