// Stand-in for the base-data module's exchange rate: a quotation type and its rate.
package kd.fi.bd.rate;

import java.math.BigDecimal;

public class ExchangeRate {

    private RateType rateType = RateType.DIRECT_RATE;
    private BigDecimal directRate;
    private BigDecimal indirectRate;

    public RateType getRateType() {
        return rateType;
    }

    public void setRateType(RateType rateType) {
        this.rateType = rateType;
    }

    public void setDirectRate(BigDecimal directRate) {
        this.directRate = directRate;
    }

    public void setIndirectRate(BigDecimal indirectRate) {
        this.indirectRate = indirectRate;
    }

    /** The rate of its quotation type. */
    public BigDecimal getValue() {
        return rateType == RateType.DIRECT_RATE ? directRate : indirectRate;
    }
}
