/*
 * Builds string cache keys from an enum prefix name followed by hyphen-joined parts. Equality and
 * hashing use that string alone.
 */
package kd.fi.gl.cache;

import java.util.Arrays;

/**
 * A cache key: a prefix and its parts, e.g. "GL_CashFlowPS-1-2".
 */
public class CacheKey {

    private final String key;

    private CacheKey(String key) {
        this.key = key;
    }

    public static CacheKey getCacheKey(CacheKeyPrefix prefix, Object... parts) {
        StringBuilder sb = new StringBuilder(prefix.name());
        // Parts are appended through their string form, so null becomes "null". Parts are not
        // escaped: a single part "1-2" gives the same key as parts 1 and 2.
        Arrays.stream(parts).forEach(p -> sb.append('-').append(p));
        return new CacheKey(sb.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CacheKey && key.equals(((CacheKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
