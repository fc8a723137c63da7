/*
 * Pairs a book id with the rows of a percentage formula; both are fixed when the object is built,
 * while the description and format are filled in later.
 */
package kd.fi.gl.autotrans;

import java.util.List;

/**
 * 比例公式：账簿与公式行，构造后记录公式描述与格式
 */
public class PercentExpObject {

    private final long bookid;
    /**
     * The list passed to the constructor is kept as is, so later changes the caller makes to that
     * list show here.
     */
    private final List<PercentExpRow> percentRows;
    /**
     * desc and formulaFormat stay null until their setters run; nothing here derives them from the
     * rows.
     */
    private String desc;
    private String formulaFormat;

    public PercentExpObject(long bookid, List<PercentExpRow> percentRows) {
        this.bookid = bookid;
        this.percentRows = percentRows;
    }

    public long getBookid() {
        return bookid;
    }

    public List<PercentExpRow> getPercentRows() {
        return percentRows;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFormulaFormat() {
        return formulaFormat;
    }

    public void setFormulaFormat(String formulaFormat) {
        this.formulaFormat = formulaFormat;
    }
}
