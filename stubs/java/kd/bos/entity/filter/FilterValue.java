// Stand-in for the platform's filter value: one value of a filter row.
package kd.bos.entity.filter;

public class FilterValue {

    private final Object value;

    public FilterValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
