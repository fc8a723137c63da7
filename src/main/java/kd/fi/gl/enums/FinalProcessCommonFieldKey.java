/*
 * Names the org and book type fields of each period-end scheme, which
 * AbstractFinalProcessSchemeInfo reads to find the scheme's book.
 */
package kd.fi.gl.enums;

/**
 * 期末处理方案的公共字段：各方案的核算组织与账簿类型字段
 */
public enum FinalProcessCommonFieldKey {

    /** 汇兑损益 */
    ADJUST("org", "bookstype");

    /**
     * Bare field names; readers add "_id" through GLField.id_, so ADJUST reads "org_id" and
     * "bookstype_id".
     */
    private final String orgKey;
    private final String bookTypeKey;

    FinalProcessCommonFieldKey(String orgKey, String bookTypeKey) {
        this.orgKey = orgKey;
        this.bookTypeKey = bookTypeKey;
    }

    public String getOrgKey() {
        return orgKey;
    }

    public String getBookTypeKey() {
        return bookTypeKey;
    }
}
