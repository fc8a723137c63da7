package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

// Stand-in for the platform's report filter: the items a report form filled in, the assist-dimension
// (flex) items, and the common filters per entity.
public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<FilterItemInfo> flexFilterItems = new ArrayList<>();
    private final Map<String, QFilter> commFilter = new HashMap<>();

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    public List<FilterItemInfo> getFlexFilterItems() {
        return flexFilterItems;
    }

    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    /** The items of the property, or null when it has none. */
    public List<FilterItemInfo> getFilterItems(String propName) {
        List<FilterItemInfo> items = filterItems.stream().filter(i -> i.getPropName().equals(propName))
                .collect(Collectors.toList());
        return items.isEmpty() ? null : items;
    }

    public boolean containProp(String propName) {
        return getFilterItems(propName) != null;
    }

    public Object getValue(String propName) {
        List<FilterItemInfo> items = getFilterItems(propName);
        return items == null ? null : items.get(items.size() - 1).getValue();
    }

    public long getLong(String propName) {
        Object value = getValue(propName);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : Expr.toLong(value);
    }

    public String getString(String propName) {
        Object value = getValue(propName);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String propName) {
        return Expr.toBool(getValue(propName));
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }
}
