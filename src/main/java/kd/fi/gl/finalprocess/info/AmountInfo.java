/*
 * Holds one voucher amount line: account, assist group, currency, original and local amounts,
 * rate, debit/credit direction, quantity and price. Instances come from the no-argument
 * constructor, the seven-argument constructor or the nested Builder, and all three start from the
 * same zero/one defaults. The other methods change values in place: negate flips the signs of the
 * amounts and quantity, switchDcAndNegate also flips the direction, and multiplyPercent scales the
 * amounts by a percentage. displayInfos prints a batch of instances for logging.
 */
package kd.fi.gl.finalprocess.info;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AmountInfo {
    private Long accountId;
    private Long assgrpId;
    private Long crrencyId;
    private Long unitId;
    private BigDecimal locAmount;
    private BigDecimal oriAmount;
    private BigDecimal rate;
    private String dc;
    private BigDecimal qty;
    private String plType;
    private BigDecimal price;
    private Long measureUnitID;
    {
        // The initializer runs before every constructor body, so zero amounts, quantity and price,
        // a rate of one and a measure unit of 0 hold unless a constructor overwrites them.
        locAmount = BigDecimal.ZERO;
        oriAmount = BigDecimal.ZERO;
        rate = BigDecimal.ONE;
        qty = BigDecimal.ZERO;
        price = BigDecimal.ZERO;
        measureUnitID = 0L;
    }

    /**
     * All identifiers, dc and plType stay null, so dc must be set before switchDcAndNegate is
     * called.
     */
    public AmountInfo() {}

    /**
     * Copies every Builder field as is, so a null that was passed to a Builder setter replaces the
     * initializer default.
     */
    public AmountInfo(Builder builder) {
        this.accountId = builder.accountId;
        this.assgrpId = builder.assgrpId;
        this.crrencyId = builder.crrencyId;
        this.unitId = builder.unitId;
        this.locAmount = builder.locAmount;
        this.oriAmount = builder.oriAmount;
        this.rate = builder.rate;
        this.dc = builder.dc;
        this.qty = builder.qty;
        this.plType = builder.plType;
        this.price = builder.price;
        this.measureUnitID = builder.measureUnitID;
    }

    /**
     * qty, price and measureUnitID keep their initializer defaults, and unitId and plType stay
     * null.
     */
    public AmountInfo(Long accountId, Long assgrpId, Long crrencyId, BigDecimal locAmount, BigDecimal oriAmount, BigDecimal rate, String dc) {
        this.accountId = accountId;
        this.assgrpId = assgrpId;
        this.crrencyId = crrencyId;
        this.locAmount = locAmount;
        this.oriAmount = oriAmount;
        this.rate = rate;
        this.dc = dc;
    }

    /**
     * dc must parse as a decimal string: "1" becomes "-1" and "-1" becomes "1". A null or
     * non-numeric dc makes the BigDecimal constructor throw before any amount changes.
     */
    public void switchDcAndNegate() {
        this.dc = new BigDecimal(this.dc).negate().toString();
        this.negate();
    }

    /**
     * rate and price keep their sign, and a null amount or quantity throws NullPointerException.
     */
    public void negate() {
        this.oriAmount = oriAmount.negate();
        this.locAmount = locAmount.negate();
        this.qty = qty.negate();
    }

    /**
     * Each amount is multiplied and then rounded HALF_UP to its own scale. For example, a
     * locAmount of 10.00 with percent 0.3333 and locScale 2 gives 3.333000, which rounds to 3.33.
     * A negative qtyScale leaves qty unscaled. rate and price are not adjusted.
     */
    public void multiplyPercent(BigDecimal percent, int locScale, int oriScale, int qtyScale) {
        this.setLocAmount(this.getLocAmount().multiply(percent).setScale(locScale, RoundingMode.HALF_UP));
        this.setOriAmount(this.getOriAmount().multiply(percent).setScale(oriScale, RoundingMode.HALF_UP));
        if (qtyScale >= 0) {
            this.setQty(this.getQty().multiply(percent).setScale(qtyScale, RoundingMode.HALF_UP));
        }
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public Long getCrrencyId() {
        return crrencyId;
    }

    public void setCrrencyId(Long crrencyId) {
        this.crrencyId = crrencyId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public BigDecimal getLocAmount() {
        return locAmount;
    }

    public void setLocAmount(BigDecimal locAmount) {
        this.locAmount = locAmount;
    }

    public BigDecimal getOriAmount() {
        return oriAmount;
    }

    public void setOriAmount(BigDecimal oriAmount) {
        this.oriAmount = oriAmount;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public String getPlType() {
        return plType;
    }

    public void setPlType(String plType) {
        this.plType = plType;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Long getMeasureUnitID() {
        return measureUnitID;
    }

    /**
     * Null is stored as 0, so this setter never leaves the field null, unlike
     * Builder.measureUnitId, which passes null through.
     */
    public void setMeasureUnitID(Long measureUnitID) {
        if (measureUnitID == null) {
            this.measureUnitID = 0L;
        } else {
            this.measureUnitID = measureUnitID;
        }
    }

    @Override
    public String toString() {
        return "AmountInfo{" +
                "accountId=" + accountId +
                ", assgrpId=" + assgrpId +
                ", crrencyId=" + crrencyId +
                ", unitId=" + unitId +
                ", locAmount=" + locAmount +
                ", oriAmount=" + oriAmount +
                ", rate=" + rate +
                ", dc='" + dc + '\'' +
                ", qty=" + qty +
                ", plType='" + plType + '\'' +
                ", price=" + price +
                ", measureUnitID=" + measureUnitID +
                '}';
    }

    /**
     * Appends each element's toString followed by a newline, so the result ends with a newline,
     * and an empty iterable gives an empty string.
     */
    public static String displayInfos(Iterable<AmountInfo> itr) {
        StringBuilder res = new StringBuilder();
        for (AmountInfo amount : itr) {
            res.append(amount.toString()).append("\n");
        }
        return res.toString();
    }

    /**
     * Uses the same fields and defaults as AmountInfo. Every setter returns the builder so calls
     * can be chained.
     */
    public static class Builder {
        private Long accountId;
        private Long assgrpId;
        private Long crrencyId;
        private Long unitId;
        private BigDecimal locAmount;
        private BigDecimal oriAmount;
        private BigDecimal rate;
        private String dc;
        private BigDecimal qty;
        private String plType;
        private BigDecimal price;
        private Long measureUnitID;
        {
            locAmount = BigDecimal.ZERO;
            oriAmount = BigDecimal.ZERO;
            rate = BigDecimal.ONE;
            qty = BigDecimal.ZERO;
            price = BigDecimal.ZERO;
            measureUnitID = 0L;
        }

        public Builder accountId(Long accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder assgrpId(Long assgrpId) {
            this.assgrpId = assgrpId;
            return this;
        }

        /**
         * Stores into the field spelled crrencyId, which the AmountInfo constructor copies to its
         * field of the same name.
         */
        public Builder currencyId(Long currencyId) {
            this.crrencyId = currencyId;
            return this;
        }

        public Builder unitId(Long unitId) {
            this.unitId = unitId;
            return this;
        }

        public Builder locAmount(BigDecimal locAmount) {
            this.locAmount = locAmount;
            return this;
        }

        public Builder oriAmount(BigDecimal oriAmount) {
            this.oriAmount = oriAmount;
            return this;
        }

        public Builder rate(BigDecimal rate) {
            this.rate = rate;
            return this;
        }

        public Builder dc(String dc) {
            this.dc = dc;
            return this;
        }

        public Builder qty(BigDecimal qty) {
            this.qty = qty;
            return this;
        }

        public Builder plType(String plType) {
            this.plType = plType;
            return this;
        }

        public Builder price(BigDecimal price) {
            this.price = price;
            return this;
        }

        public Builder measureUnitId(Long measureUnitID) {
            this.measureUnitID = measureUnitID;
            return this;
        }

        /**
         * Each call makes a new AmountInfo from the builder's current values, so one builder can
         * produce several instances.
         */
        public AmountInfo build() {
            return new AmountInfo(this);
        }
    }
}
