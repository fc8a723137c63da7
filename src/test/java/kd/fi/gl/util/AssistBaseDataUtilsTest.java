package kd.fi.gl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.gl.TestData;

class AssistBaseDataUtilsTest {

    @BeforeEach
    void seed() throws Exception {
        TestData.reset();
        TestData.load("examples/assist.sql");
    }

    private static long count(String sql) {
        return DB.query(DBRoute.of("gl"), sql, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    @Test
    void sameDimensionValuesGiveOneAssistGroup() {
        long hg = FlexUtils.saveFlexData(Map.of("f0001", 501L, "f0003", "north"), true);
        assertEquals(hg, FlexUtils.saveFlexData(Map.of("f0001", 500L, "f0003", "north", "nosuch", 1L)));
        assertNotEquals(hg, FlexUtils.saveFlexData(Map.of("f0001", 500L)));
        assertEquals(0L, FlexUtils.saveFlexData(Map.of()));
        assertEquals(2, count("SELECT COUNT(*) FROM t_gl_assist"));
        assertEquals(500L, count("SELECT fassval FROM t_gl_assist_bd WHERE fid = " + hg));
        assertEquals(1, count("SELECT COUNT(*) FROM t_gl_assist_txt WHERE fassval = 'north' AND fid = " + hg));
    }

    @Test
    void batchSaveGivesOneGroupPerCombinationAndReadsDimensionMetadata() {
        Map<String, List<Object>> values = new LinkedHashMap<>();
        values.put("f0002", new ArrayList<>(List.of(401L, 402L)));
        values.put("f0003", new ArrayList<>(List.of("a", "b")));
        values.put("f0001", new ArrayList<>());
        List<Long> ids = FlexUtils.batchSaveFlexData(values, true);
        assertEquals(4, ids.size());
        assertEquals(List.of(400L, 402L), values.get("f0002"));
        assertEquals(ids.get(0), FlexUtils.saveFlexData(Map.of("f0002", 400L, "f0003", "a")));
        assertEquals(4, count("SELECT COUNT(DISTINCT fid) FROM t_gl_assist_bd"));
        assertEquals("bd_supplier", FlexUtils.getEntity("f0002"));
        assertEquals("f0003", FlexUtils.batchGetFlexFields(List.of(3L)).get(3L));
        assertNull(FlexUtils.getFlexProperty("nosuch"));
    }
}
