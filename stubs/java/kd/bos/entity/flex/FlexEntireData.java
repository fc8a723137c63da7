// Stand-in for the platform's flex data: the dimension values of one assist group.
package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Expr;

public class FlexEntireData {

    public enum FlexFieldDataType {
        LONG, STRING
    }

    private List<FlexData> flexDatas = new ArrayList<>();

    public List<FlexData> getFlexDatas() {
        return flexDatas;
    }

    public void setFlexDatas(List<FlexData> flexDatas) {
        this.flexDatas = flexDatas;
    }

    /** One dimension (flex field) and its value, stored as a long (base-data id) or a text. */
    public class FlexData {

        private final String flexField;
        private final Object value;
        private FlexFieldDataType dbType = FlexFieldDataType.LONG;

        public FlexData(FlexProperty property, Object value) {
            this(property.getFlexField(), value);
        }

        public FlexData(String flexField, Object value) {
            this.flexField = flexField;
            this.value = value;
        }

        public void setDbType(FlexFieldDataType dbType) {
            this.dbType = dbType;
        }

        public FlexFieldDataType getDbType() {
            return dbType;
        }

        public String getFlexField() {
            return flexField;
        }

        /** The value in its stored type. */
        public Object getValue() {
            if (dbType == FlexFieldDataType.STRING) {
                return String.valueOf(value);
            }
            return Expr.toLong(value);
        }
    }
}
