package kd.bos.db.tx;

// Stand-in for a transaction handle: statements commit as they run, so marking a rollback is only recorded.
public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
