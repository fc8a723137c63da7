// Stand-in for the platform's simple filter row: a field and its values.
package kd.bos.entity.filter;

import java.util.List;

public class SimpleFilterRow {

    private final String fieldName;
    private final List<FilterValue> value;

    public SimpleFilterRow(String fieldName, List<FilterValue> value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<FilterValue> getValue() {
        return value;
    }
}
