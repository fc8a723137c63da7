// Stand-in for the platform's flex metadata: flex type 2 is the assist types, read from bd_asstacttype.
package kd.bos.entity.flex;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FlexEntityMetaUtils {

    private static final long ASSIST_FLEX_TYPE = 2L;
    private static final String FIELDS = "id,name,flexfield,valuetype,valuesource.number valuesource,"
            + "assistanttype.number assistanttype,displayprop,valuecondition";

    public static List<FlexProperty> getFlexProperties(long flexTypeId) {
        return flexTypeId == ASSIST_FLEX_TYPE ? load(null) : Collections.emptyList();
    }

    public static List<FlexProperty> getFlexProperty(List<Long> propertyIds) {
        return load(new QFilter("id", "in", propertyIds));
    }

    /** The assist type of the flex field, or null. */
    public static FlexProperty getFlexProperty(String flexField) {
        List<FlexProperty> props = load(new QFilter("flexfield", "=", flexField));
        return props.isEmpty() ? null : props.get(0);
    }

    private static List<FlexProperty> load(QFilter filter) {
        return QueryServiceHelper.query("bd_asstacttype", FIELDS, filter == null ? null : filter.toArray(), "id")
                .stream().map(FlexProperty::new).collect(Collectors.toList());
    }
}
