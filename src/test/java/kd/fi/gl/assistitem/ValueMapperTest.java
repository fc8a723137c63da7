/*
 * Checks EntityRelationValueMapperFactory's mappers against examples/assist.sql: an id of one
 * entity maps to the ids of its related entities, keyed by entity name.
 */
package kd.fi.gl.assistitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.gl.TestData;

class ValueMapperTest {

    @BeforeEach
    void seed() throws Exception {
        // Caches are cleared as well, so values cached by an earlier test can't stand in for the
        // reloaded rows.
        TestData.reset();
        TestData.load("examples/assist.sql");
    }

    private static Map<String, Object> map(String entity, Object value) {
        return EntityRelationValueMapperFactory.getMapper(entity).getMappingValue(value, entity);
    }

    @Test
    void orgAndSupplierMapToTheirRelatedValues() {
        assertEquals(Map.of("bd_bizpartner", 300L, "bd_supplier", 401L, "bd_customer", 501L), map("bos_org", 100L));
        assertEquals(Map.of("bd_bizpartner", 300L, "bos_org", 100L, "bd_customer", 500L), map("bd_supplier", 401L));
        // An unmatched id gives an empty map, not null.
        assertEquals(Map.of(), map("bos_org", 0L));
        // The factory returns the same mapper instance on each call for an entity.
        assertSame(EntityRelationValueMapperFactory.getMapper("bos_org"), EntityRelationValueMapperFactory.getMapper("bos_org"));
        assertNull(EntityRelationValueMapperFactory.getMapper("bd_material"));
    }

    @Test
    void partnerAndCustomerMappingUseEitherRelationAndKeepZeroIds() {
        assertEquals(Map.of("bos_org", 100L, "bd_supplier", 400L, "bd_customer", 500L), map("bd_bizpartner", 300L));
        // A zero id is kept as a value, as bos_org is here; a relation with no row, like this
        // partner's customer, leaves its key out.
        assertEquals(Map.of("bos_org", 0L, "bd_supplier", 402L), map("bd_bizpartner", 301L));
        assertEquals(Map.of("bd_bizpartner", 300L, "bos_org", 100L, "bd_supplier", 400L), map("bd_customer", 501L));
        assertEquals(Map.of("bd_bizpartner", 301L, "bos_org", 0L), map("bd_supplier", 402L));
        assertEquals(Map.of(), map("bd_customer", 999L));
    }
}
