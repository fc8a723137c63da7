// Stand-in for the platform's filter condition: its rows.
package kd.bos.entity.filter;

import java.util.List;

public class FilterCondition {

    private final List<SimpleFilterRow> filterRow;

    public FilterCondition(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }
}
