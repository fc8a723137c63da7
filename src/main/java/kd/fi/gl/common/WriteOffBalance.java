/*
 * Tracks a running write-off balance of local amount, original amount and quantity, starting from
 * a source line's debit and credit figures. The constructor fixes the balance direction and the
 * starting sign of each measure, replacing null inputs with zero. add and subtract then change the
 * amounts, and the Beyond checks compare the current balance against that starting sign to tell
 * whether write-offs have reached or passed zero.
 */
package kd.fi.gl.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 核销余额
 */
public class WriteOffBalance {
    private BigDecimal drLoc;
    private BigDecimal crLoc;
    private BigDecimal drOri;
    private BigDecimal crOri;
    private BigDecimal qty;

    /**
     * "1" means debit and "-1" credit; chosen once from drLoc and used by every balance
     * calculation, including the original-amount one.
     */
    private final String srcLocEntryDc;

    /**
     * Frozen at construction, so later add or subtract calls never change which direction counts
     * as going beyond.
     */
    private final boolean isSrcLocNegative;
    private final boolean isSrcOriNegative;
    private final boolean isSrcQtyNegative;

    public WriteOffBalance(BigDecimal drLoc, BigDecimal crLoc, BigDecimal drOri, BigDecimal crOri, BigDecimal qty) {
        this.drLoc = drLoc == null ? BigDecimal.ZERO : drLoc;
        this.crLoc = crLoc == null ? BigDecimal.ZERO : crLoc;
        this.drOri = drOri == null ? BigDecimal.ZERO : drOri;
        this.crOri = crOri == null ? BigDecimal.ZERO : crOri;
        this.qty = qty == null ? BigDecimal.ZERO : qty;

        // 借方本位币不为0时按借方方向,否则按贷方方向
        this.srcLocEntryDc = this.drLoc.signum() == 0 ? "-1" : "1";

        // The sign is read from the side chosen by srcLocEntryDc: with drLoc 0 and crLoc -50, dc
        // is "-1" and isSrcLocNegative is true. The original-amount flag also follows the local
        // side rather than its own amounts.
        this.isSrcLocNegative = "1".equals(srcLocEntryDc) ? this.drLoc.signum() < 0 : this.crLoc.signum() < 0;
        this.isSrcOriNegative = "1".equals(srcLocEntryDc) ? this.drOri.signum() < 0 : this.crOri.signum() < 0;
        this.isSrcQtyNegative = this.qty.signum() < 0;
    }

    /**
     * Arguments must be non-null, unlike the constructor, which turns null into zero; direction
     * and sign flags stay as they were.
     */
    public void add(BigDecimal drLoc, BigDecimal crLoc, BigDecimal drOri, BigDecimal crOri, BigDecimal qty) {
        this.drLoc = this.drLoc.add(drLoc);
        this.crLoc = this.crLoc.add(crLoc);
        this.drOri = this.drOri.add(drOri);
        this.crOri = this.crOri.add(crOri);
        this.qty = this.qty.add(qty);
    }

    public void subtract(BigDecimal drLoc, BigDecimal crLoc, BigDecimal drOri, BigDecimal crOri, BigDecimal qty) {
        this.drLoc = this.drLoc.subtract(drLoc);
        this.crLoc = this.crLoc.subtract(crLoc);
        this.drOri = this.drOri.subtract(drOri);
        this.crOri = this.crOri.subtract(crOri);
        this.qty = this.qty.subtract(qty);
    }

    /**
     * Four values: local balance, a fixed zero, original balance, quantity. Balances are signed in
     * the construction direction, e.g. dc "-1" with crLoc 100 and drLoc 30 gives 70.
     */
    public List<Object> toList() {
        List<Object> balList = new ArrayList<>(4);
        if ("1".equals(srcLocEntryDc)) {
            balList.add(drLoc.subtract(crLoc));
            balList.add(BigDecimal.ZERO);
            balList.add(drOri.subtract(crOri));
        } else {
            balList.add(crLoc.subtract(drLoc));
            balList.add(BigDecimal.ZERO);
            balList.add(crOri.subtract(drOri));
        }
        balList.add(qty);
        return balList;
    }

    public BigDecimal getDrLoc() {
        return drLoc;
    }

    public BigDecimal getCrLoc() {
        return crLoc;
    }

    public BigDecimal getDrOri() {
        return drOri;
    }

    public BigDecimal getCrOri() {
        return crOri;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public String getSrcLocEntryDc() {
        return srcLocEntryDc;
    }

    /**
     * True once the local balance has crossed zero away from its starting sign: starting drLoc 100
     * (dc "1", not negative), subtracting 120 debit leaves -20, so this returns true; a balance of
     * exactly 0 returns false here but true in isLocBeyongOrZero.
     */
    public boolean isLocBeyond() {
        BigDecimal sub = getLocBal();
        if (isSrcLocNegative) {
            return sub.signum() > 0;
        } else {
            return sub.signum() < 0;
        }
    }

    public boolean isOriBeyond() {
        BigDecimal sub = getOriBal();
        if (isSrcOriNegative) {
            return sub.signum() > 0;
        } else {
            return sub.signum() < 0;
        }
    }

    /**
     * Quantity has no debit or credit side, so its raw value is compared with its starting sign.
     */
    public boolean isQtyBeyond() {
        if (isSrcQtyNegative) {
            return qty.signum() > 0;
        } else {
            return qty.signum() < 0;
        }
    }

    public boolean isLocBeyongOrZero() {
        BigDecimal sub = getLocBal();
        if (isSrcLocNegative) {
            return sub.signum() >= 0;
        } else {
            return sub.signum() <= 0;
        }
    }

    public boolean isOriBeyondOrZero() {
        BigDecimal sub = getOriBal();
        if (isSrcOriNegative) {
            return sub.signum() >= 0;
        } else {
            return sub.signum() <= 0;
        }
    }

    public boolean isQtyBeyondOrZero() {
        if (isSrcQtyNegative) {
            return qty.signum() >= 0;
        } else {
            return qty.signum() <= 0;
        }
    }

    public BigDecimal getOriBal() {
        return "1".equals(srcLocEntryDc) ? drOri.subtract(crOri) : crOri.subtract(drOri);
    }

    public BigDecimal getLocBal() {
        return "1".equals(srcLocEntryDc) ? drLoc.subtract(crLoc) : crLoc.subtract(drLoc);
    }
}
