// Stand-in for the base-data module's context: keyed values shared along a processing chain.
package kd.fi.bd.model;

import java.util.HashMap;
import java.util.Map;

public class Context {

    private final Map<String, Object> values = new HashMap<>();

    /** The value of the key, or null. */
    public Object query(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
