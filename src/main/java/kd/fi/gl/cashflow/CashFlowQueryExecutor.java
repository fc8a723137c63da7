/*
 * Abstract entry point for cashflow queries over a set of orgs, a book type and a period range.
 * getInstance returns a new SQL-based implementation on each call.
 */
package kd.fi.gl.cashflow;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public abstract class CashFlowQueryExecutor {

	public static CashFlowQueryExecutor getInstance() {
		return new SQLCashFlowQueryExecutor();
	}

	public abstract DataSet getCashFlow(String algoKey, String selector, long[] selectedOrgs, long booksType,
			long periodStart, long periodEnd, QFilter[] additional);

}
