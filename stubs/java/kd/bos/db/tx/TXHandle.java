package kd.bos.db.tx;

// Stand-in for a transaction handle: statements commit as they run, so marking a rollback does nothing.
public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
