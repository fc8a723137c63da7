// Stand-in for the base-data module's rate quotation: direct (local = foreign x rate) or indirect (local = foreign / rate).
package kd.fi.bd.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;

public enum RateType {

    DIRECT_RATE, INDIRECT_RATE;

    /** Works the rate out of a foreign (ori) and a local amount; 0 when the divisor is 0. */
    public IRateCalculator getRateCalculator() {
        return (ori, local, scale) -> {
            BigDecimal dividend = this == DIRECT_RATE ? local : ori;
            BigDecimal divisor = this == DIRECT_RATE ? ori : local;
            return divisor.signum() == 0 ? BigDecimal.ZERO : dividend.divide(divisor, scale, RoundingMode.HALF_UP);
        };
    }
}
