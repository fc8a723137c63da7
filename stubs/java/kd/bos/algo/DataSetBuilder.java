// Stand-in for the platform's DataSet builder: rows appended one by one, then built into a DataSet.
package kd.bos.algo;

public interface DataSetBuilder {
    DataSetBuilder append(Object[] values);

    DataSet build();
}
