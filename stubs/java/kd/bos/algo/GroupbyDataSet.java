// Stand-in for the platform's group-by builder: sum(..) adds to this builder, finish() builds the set.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String expr, String alias);

    DataSet finish();
}
