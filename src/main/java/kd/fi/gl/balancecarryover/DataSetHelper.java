package kd.fi.gl.balancecarryover;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.gl.util.GLUtil;

/**
 * DataSet 调试输出
 */
public class DataSetHelper {

    private DataSetHelper() {
    }

    /** The column names and up to maxRows rows, one a line, read from a copy so the DataSet stays unread. */
    public static String printDataSet(DataSet ds, int maxRows) {
        if (ds == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(String.join(",", GLUtil.getDataSetCols(ds)));
        // The field count is read once from the row meta and used for every row.
        int size = ds.getRowMeta().getFieldCount();
        DataSet copy = ds.copy();
        // A maxRows of 0 or less prints the header line alone.
        for (int n = 0; n < maxRows && copy.hasNext(); n++) {
            Row row = copy.next();
            sb.append('\n');
            for (int i = 0; i < size; i++) {
                sb.append(i == 0 ? "" : ",").append(row.get(i));
            }
        }
        copy.close();
        return sb.toString();
    }
}
