/*
 * Holds one row of a percentage formula and renders it two ways: as a format string with %s
 * placeholders and as a readable description. Both join left bracket, amount part, constant part,
 * right bracket and operator, with spaces removed and null parts treated as empty.
 */
package kd.fi.gl.autotrans;

import java.math.BigDecimal;

/**
 * 比例公式行：左括号、取数项（金额类型+科目+币别+辅助核算）或常量、右括号、运算符
 */
public class PercentExpRow {

    private final String leftBracket;
    private final AutoTransAmountType amounttype;
    private final long account;
    private final long currency;
    private final String assgrpVal;
    private final BigDecimal defVal;
    private final String rightBracket;
    private final String operator;

    public PercentExpRow(String leftBracket, AutoTransAmountType amounttype, long account, long currency, String assgrpVal,
            BigDecimal defVal, String rightBracket, String operator) {
        this.leftBracket = leftBracket;
        this.amounttype = amounttype;
        this.account = account;
        this.currency = currency;
        this.assgrpVal = assgrpVal;
        this.defVal = defVal;
        this.rightBracket = rightBracket;
        this.operator = operator;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public AutoTransAmountType getAmounttype() {
        return amounttype;
    }

    public long getAccount() {
        return account;
    }

    public long getCurrency() {
        return currency;
    }

    public String getAssgrpVal() {
        return assgrpVal;
    }

    public BigDecimal getDefVal() {
        return defVal;
    }

    /** 公式格式：取数项与常量各占一个 %s，与取值的个数和顺序一致 */
    public String getFormulaFormat() {
        // The format needs both an amount type and an account above 0, but the description needs
        // only the amount type. Example: left "( ", DEBITLOCAL, account 1001, no constant,
        // operator "+" gives "(%s+".
        return join(amounttype != null && account > 0 ? "%s" : "", defVal != null ? "%s" : "");
    }

    /** 公式描述：取数项写作 [科目.金额类型]，常量写出其值 */
    public String getDescRow() {
        // The same row describes as "([1001.debitlocal]+". toPlainString keeps a constant out of
        // exponent form, so 1E+2 prints as 100.
        return join(amounttype != null ? "[" + account + "." + amounttype.getType() + "]" : "",
                defVal != null ? defVal.toPlainString() : "");
    }

    private String join(String amount, String constant) {
        return trim(leftBracket) + amount + constant + trim(rightBracket) + trim(operator);
    }

    private static String trim(String s) {
        // Only the space character is removed; tabs and other whitespace stay in the text.
        return s == null ? "" : s.replace(" ", "");
    }
}
