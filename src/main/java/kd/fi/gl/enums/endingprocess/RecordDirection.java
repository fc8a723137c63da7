package kd.fi.gl.enums.endingprocess;

/**
 * 损益科目记账方向控制：按损益自动、固定借方、固定贷方（取值同分录方向 1/-1）
 */
public enum RecordDirection {

    AUTO("0"), DEBIT("1"), CREDIT("-1");

    private final String value;

    RecordDirection(String value) {
        this.value = value;
    }

    /** The direction of the value; AUTO for an empty or unknown one. */
    public static RecordDirection of(String direction) {
        for (RecordDirection d : values()) {
            if (d.value.equals(direction)) {
                return d;
            }
        }
        return AUTO;
    }
}
