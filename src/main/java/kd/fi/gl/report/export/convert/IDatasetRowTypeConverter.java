package kd.fi.gl.report.export.convert;

import kd.bos.algo.Row;
import kd.fi.bd.model.Context;

/**
 * Implementations map one dataset row to the type T, reading shared lookups from the context.
 */
public interface IDatasetRowTypeConverter<T> {
    /**
     * row to domain object T
     */
    T convertTo(Context context, Row row);
}
