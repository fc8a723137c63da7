/*
 * Builds a query's filter list in call order: add appends one QFilter, or() folds a condition into
 * the newest one, and toArray or toList hands the list to a query.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects filters that are and-ed together; or() joins a condition to the last one added.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder add(QFilter filter) {
        // Null is skipped, so an optional condition can be passed without a check.
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder or(String property, String cp, Object value) {
        QFilter filter = new QFilter(property, cp, value);
        // With nothing to join yet, the condition just becomes the first filter.
        if (filters.isEmpty()) {
            filters.add(filter);
        } else {
            filters.get(filters.size() - 1).or(filter);
        }
        return this;
    }

    public void clear() {
        filters.clear();
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    /**
     * The builder's own list, not a copy, so later add, or and clear calls show through it.
     */
    public List<QFilter> toList() {
        return filters;
    }
}
