package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

// Stand-in for the platform's thread-local cache: a map per thread.
public class ThreadCache {

    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(Object key) {
        return CACHE.get().get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> supplier) {
        Object value = CACHE.get().get(key);
        if (value == null && (value = supplier.get()) != null) {
            CACHE.get().put(key, value); // not computeIfAbsent: the supplier may use the cache too
        }
        return (T) value;
    }

    public static <T> T get(Object key, Supplier<T> supplier, boolean cacheNull) {
        return get(key, supplier);
    }

    public static void put(Object key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void clear() {
        CACHE.get().clear();
    }
}
