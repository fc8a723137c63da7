// Stand-in for the platform's flex property: one assist type (bd_asstacttype) with its flex field, value type
// ("1" base data, "2" assistant data, "3" text) and value source (the base-data entity).
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

public class FlexProperty {

    private final long id;
    private final String flexField;
    private final LocaleString name;
    private final String valueType;
    private final String valueSource;
    private final String assistantType;
    private final String displayProp;
    private final String valueCondition;

    FlexProperty(DynamicObject row) {
        id = row.getLong("id");
        flexField = row.getString("flexfield");
        name = new LocaleString(row.getString("name"));
        valueType = row.getString("valuetype");
        valueSource = row.getString("valuesource");
        assistantType = row.getString("assistanttype");
        displayProp = row.getString("displayprop");
        valueCondition = row.getString("valuecondition");
    }

    public long getId() {
        return id;
    }

    public String getFlexField() {
        return flexField;
    }

    public LocaleString getName() {
        return name;
    }

    public String getValueType() {
        return valueType;
    }

    /** The base-data entity of the values; blank for text values. */
    public String getValueSource() {
        return valueSource == null ? "" : valueSource;
    }

    /** The assistant-data group (number) of an assistant-data type, or null. */
    public String getAssistantType() {
        return assistantType == null || assistantType.isEmpty() ? null : assistantType;
    }

    public DisplayStyle getDisplayStyle() {
        return new DisplayStyle();
    }

    /** The condition the base-data values must meet, from "field=value|value,..." on the type; null when none. */
    public FlexBDValueCondition getFlexBDValueCondition() {
        if (valueCondition == null || valueCondition.isBlank()) {
            return null;
        }
        List<SimpleFilterRow> rows = new ArrayList<>();
        for (String item : valueCondition.split(",")) {
            List<FilterValue> values = new ArrayList<>();
            for (String v : item.substring(item.indexOf('=') + 1).split("\\|")) {
                values.add(new FilterValue(v.trim()));
            }
            rows.add(new SimpleFilterRow(item.substring(0, item.indexOf('=')).trim(), values));
        }
        return new FlexBDValueCondition(new FilterCondition(rows));
    }

    /** How base-data values show: display property "1" number, "2" name (the default), "3" both. */
    public class DisplayStyle {
        public DisplayProperty getDisplayProperty() {
            return new DisplayProperty();
        }
    }

    public class DisplayProperty {
        public String getValue() {
            return displayProp == null || displayProp.isBlank() ? "2" : displayProp;
        }
    }

    public static class FlexBDValueCondition {
        private final FilterCondition filterCondition;

        FlexBDValueCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
