// Stand-in for the platform's DataSet factory: the sets it makes are held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Algo {
    private Algo() {
    }

    public static Algo create(String key) {
        return new Algo();
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(r -> list.add(Arrays.copyOf(r, meta.getFieldCount(), Object[].class)));
        return new MemDataSet(meta, list);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        return new DataSetBuilder() {
            @Override
            public DataSetBuilder append(Object[] values) {
                list.add(Arrays.copyOf(values, meta.getFieldCount(), Object[].class));
                return this;
            }

            @Override
            public DataSet build() {
                return new MemDataSet(meta, list);
            }
        };
    }
}
