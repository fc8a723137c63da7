// Stand-in for the platform's array-backed row; values() is the live backing array.
package kd.bos.algo.dataset;

import java.util.Arrays;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {
    private final RowMeta meta;
    private final Object[] values;

    protected AbstractRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public Object[] values() {
        return values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("Field not found: " + field + " in " + meta);
        }
        return values[i];
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
