/*
 * Holds three string keys naming the organization, period and books fields.
 */
package kd.fi.gl.closeperiod.constant;

public class PeriodCloseConstant {
    public static final String FIELD_ORG = "periodcloseorg";
    public static final String FIELD_PERIOD = "periodedit";
    public static final String FIELD_BOOKS = "bookscombo";
}
