// Stand-in for the platform's flex property: one assist type (bd_asstacttype) with its flex field, value type
// ("1" base data, "2" assistant data, "3" text) and value source (the base-data entity).
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class FlexProperty {

    private final long id;
    private final String flexField;
    private final LocaleString name;
    private final String valueType;
    private final String valueSource;

    FlexProperty(DynamicObject row) {
        id = row.getLong("id");
        flexField = row.getString("flexfield");
        name = new LocaleString(row.getString("name"));
        valueType = row.getString("valuetype");
        valueSource = row.getString("valuesource");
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
}
