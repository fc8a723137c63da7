// Stand-in for the platform's column data types; each constant is an instance of its own subclass.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

public abstract class DataType {
    public static final DataType IntegerType = new kd.bos.algo.datatype.IntegerType();
    public static final DataType LongType = new kd.bos.algo.datatype.LongType();
    public static final DataType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
    public static final DataType StringType = new kd.bos.algo.datatype.StringType();
    public static final DataType DateType = new kd.bos.algo.datatype.DateType();
    public static final DataType BooleanType = new kd.bos.algo.datatype.BooleanType();

    static DataType of(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return IntegerType;
        }
        if (v instanceof Long || v instanceof BigInteger) {
            return LongType;
        }
        if (v instanceof Number) {
            return BigDecimalType;
        }
        return v instanceof Boolean ? BooleanType : v instanceof Date ? DateType : StringType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
