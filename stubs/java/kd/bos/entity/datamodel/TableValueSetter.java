// Stand-in for the platform's table value setter: entry rows to create, one value per field in field order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields;
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields = Arrays.asList(fields);
    }

    public List<String> getFields() {
        return fields;
    }

    /** Keeps a copy, so the caller may reuse the array. */
    public void addRow(Object... values) {
        rows.add(values.clone());
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
