package kd.fi.gl.enums;

import java.util.Arrays;

/**
 * Amortization style of a voucher amortization scheme (its field amortstyle).
 */
public enum AmortStyle {
    /** The same share in each period of the plan. */
    AVERAGE("1"),
    /** The amounts listed per period in the scheme's custom schedule. */
    CUSTOME("2");

    private final String value;

    AmortStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static AmortStyle getEnumObj(String value) {
        return Arrays.stream(values()).filter(style -> style.value.equals(value)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("amortstyle " + value));
    }
}
