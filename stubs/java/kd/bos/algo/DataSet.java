// Stand-in for the platform's DataSet: materialised rows; iterating consumes them, copy() first to reuse.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    /** An independent copy of the rows not yet consumed; this set is left as it is. */
    DataSet copy();

    boolean isEmpty();

    /** Items are expressions, each optionally followed by an alias ({@code expr alias} or {@code expr as alias}). */
    DataSet select(String[] items);

    DataSet filter(String expr);

    /** Names in the expression that are no field are taken from params (e.g. {@code id in ids}). */
    DataSet filter(String expr, Map<String, Object> params);

    DataSet addField(String expr, String alias);

    DataSet removeFields(String... fields);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other, JoinType type);

    /** Rows of both sets, matched by position; the fields are this set's. */
    DataSet union(DataSet other);

    /** Items are field names, each optionally followed by asc or desc. */
    DataSet orderBy(String[] items);

    @Override
    void close();
}
