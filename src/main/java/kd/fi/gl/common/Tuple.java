package kd.fi.gl.common;

import java.io.Serializable;
import java.util.function.BinaryOperator;

/**
 * A mutable pair; serializable because tables of it are stored with the amortization history.
 */
public class Tuple<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    public A item1;

    public B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }

    public static <A, B> Tuple<A, B> create(A item1, B item2) {
        return new Tuple<>(item1, item2);
    }

    /** Combines the other pair into this one, item by item. */
    public void merge(Tuple<A, B> other, BinaryOperator<A> f1, BinaryOperator<B> f2) {
        item1 = f1.apply(item1, other.item1);
        item2 = f2.apply(item2, other.item2);
    }
}
