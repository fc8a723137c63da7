// Stand-in for the platform's row layout: the fields of a DataSet, looked up case-insensitively.
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RowMeta {
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getAlias().toLowerCase(), i);
        }
    }

    public RowMeta(String[] names, DataType[] types) {
        this(fields(names, types));
    }

    private static Field[] fields(String[] names, DataType[] types) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String getFieldAlias(int i) {
        return fields[i].getAlias();
    }

    /** The position of the first field of that name, -1 when absent. */
    public int getFieldIndex(String name) {
        return index.getOrDefault(name.trim().toLowerCase(), -1);
    }

    public Field getField(String name, boolean throwIfAbsent) {
        int i = getFieldIndex(name);
        if (i < 0 && throwIfAbsent) {
            throw new IllegalArgumentException("Field not found: " + name);
        }
        return i < 0 ? null : fields[i];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RowMeta m && Arrays.equals(key(), m.key());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key());
    }

    private Object[] key() {
        Object[] key = new Object[fields.length * 2];
        for (int i = 0; i < fields.length; i++) {
            key[2 * i] = fields[i].getAlias().toLowerCase();
            key[2 * i + 1] = fields[i].getDataType().getClass();
        }
        return key;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
