package kd.fi.gl.balcal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The logs of one batch by key, in arrival order; a key added twice merges into one log.
 */
public class LogList<K extends Key> {
    private final Map<K, Log> data = new LinkedHashMap<>();

    public void add(K key, Log log) {
        Log old = data.get(key);
        if (old == null) {
            data.put(key, log);
        } else {
            // The first log stored is changed in place; the later log is not kept.
            old.add(log);
        }
    }

    public Map<K, Log> getData() {
        return data;
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public int size() {
        return data.size();
    }

    public void clear() {
        data.clear();
    }
}
