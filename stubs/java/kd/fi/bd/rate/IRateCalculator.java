// Stand-in for the base-data module's rate calculator of a quotation type.
package kd.fi.bd.rate;

import java.math.BigDecimal;

public interface IRateCalculator {

    BigDecimal calRate(BigDecimal ori, BigDecimal local, int scale);
}
