/*
 * Static helpers that build cache key strings from a fixed prefix followed by the given ids joined
 * with "-". Arguments are Objects joined by string concatenation, so a null becomes "null" in the
 * key.
 */
package kd.fi.gl.cache;

public class ThreadCacheKey {

	private ThreadCacheKey() {
		// Throws so that the class cannot be instantiated, even through reflection.
		throw new IllegalStateException("Utility class");
	}

	public static String getBookIdKey(Object orgId, Object bookTypeId) {
		return "bookid-" + orgId + "-" + bookTypeId;
	}
	
	public static String getAccountBookKey(Object orgId, Object bookTypeId) {
		return "accountbook-" + orgId + "-" + bookTypeId;
	}
	public static String getDefBookIdKey(Object orgId) {
		return "bookid-default-" + orgId;
	}
	public static String getDefAccountBookIdKey(Object orgId) {
		return "accountbook-default-" + orgId;
	}

	public static String getAllBookIdKey(Object orgId) {
		return "bookid-all-" + orgId;
	}

	public static String getAllBookTypeIdKey(Object orgId) {
		return "booktypeid-all-" + orgId;
	}
	
	public static String getEnableableAccountBookKey(Object orgId, Object enableDate, Object oldAccountTableId) {
		// The ids appear as org, old account table, then enable date, which is not the parameter
		// order. For example, (1, d, 9) gives "account_ref-book-1-9-d".
		return "account_ref-book-" + orgId + "-" + oldAccountTableId + "-" + enableDate;
	}

	public static String getDisableableAccountBookKey(Object orgId, Object enableDate, Object oldAccountTableId) {
		return "dis-account_ref-book-" + orgId + "-" + oldAccountTableId + "-" + enableDate;
	}
	public static String getBookVersionCacheKey(Object orgId, Object bookTypeId) {
		return "accountbook-version-" + orgId + "-" + bookTypeId;
	}

	public static String getCurrencyPrecisionKey(Long currencyId, String prop) {
		// prop and the id are joined with no separator. For example, prop "amt" and id 5 give
		// "cur2precision$amt5".
		return "cur2precision$" + prop + currencyId;
	}

	public static String getCurrencyPrecisionKey(Long currencyId) {
		return "cur2precision$" + currencyId;
	}
}
