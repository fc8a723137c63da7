package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The JVM-local cache shared by all threads. Values are kept as the references put in.
 */
public class LocalCacheHelper {

    private static final Map<CacheKey, Object> CACHE = new ConcurrentHashMap<>();

    private LocalCacheHelper() {
    }

    public static <T> T get(CacheKey key, Class<T> type) {
        // Throws ClassCastException when the stored value is not of the given type.
        return type.cast(CACHE.get(key));
    }

    public static void put(CacheKey key, Object value) {
        // ConcurrentHashMap rejects null, so a null key or value throws NullPointerException.
        CACHE.put(key, value);
    }

    public static void clear() {
        CACHE.clear();
    }
}
