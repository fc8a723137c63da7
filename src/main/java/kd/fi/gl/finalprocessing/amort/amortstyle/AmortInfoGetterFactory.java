/*
 * Maps an amortization style to a new, unbuilt amount getter; callers must call build before using
 * it.
 */
package kd.fi.gl.finalprocessing.amort.amortstyle;

import kd.fi.gl.enums.AmortStyle;

/**
 * A new amount getter for each amortization style.
 */
public class AmortInfoGetterFactory {

    private AmortInfoGetterFactory() {
    }

    public static AbstractAmortInfoGetter get(AmortStyle style) {
        // CUSTOME gets the custom-schedule getter; every other style, i.e. AVERAGE, falls to the
        // average getter.
        switch (style) {
            case CUSTOME:
                return new CustomStyleInfoGetter();
            default:
                return new AverageStyleInfoGetter();
        }
    }
}
