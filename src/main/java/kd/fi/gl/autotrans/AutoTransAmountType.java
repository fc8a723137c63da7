/*
 * Lists the balance amount fields that automatic transfers can read, each with its field key and a
 * profit-and-loss flag that the constructor fixes and the getters expose.
 */
package kd.fi.gl.autotrans;

/**
 * 自动转账取数的金额类型：余额表的本位币字段，损益类（PL）取扣除结转损益凭证后的发生额
 */
public enum AutoTransAmountType {

    BEGINLOCAL("beginlocal", false),
    ENDLOCAL("endlocal", false),
    DEBITLOCAL("debitlocal", false),
    CREDITLOCAL("creditlocal", false),
    YEARDEBITLOCAL("yeardebitlocal", false),
    YEARCREDITLOCAL("yearcreditlocal", false),
    /**
     * Only the four PL constants set isPL to true; the first six name plain balance fields and set
     * it to false.
     */
    PLDEBITLOCAL("pldebitlocal", true),
    PLCREDITLOCAL("plcreditlocal", true),
    YEARPLDEBITLOCAL("yearpldebitlocal", true),
    YEARPLCREDITLOCAL("yearplcreditlocal", true);

    private final String type;
    private final boolean isPL;

    AutoTransAmountType(String type, boolean isPL) {
        this.type = type;
        this.isPL = isPL;
    }

    /**
     * This is the field key, e.g. PLDEBITLOCAL gives "pldebitlocal"; PercentExpRow.getDescRow
     * writes it after the account id.
     */
    public String getType() {
        return type;
    }

    public boolean getIsPL() {
        return isPL;
    }
}
