// Stand-in for the platform's ORM hints: the join kind of QFilter.join.
package kd.bos.orm;

public class ORMHint {

    public enum JoinHint {
        LEFT
    }
}
