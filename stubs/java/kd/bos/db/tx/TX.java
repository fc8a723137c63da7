package kd.bos.db.tx;

// Stand-in for the platform's transaction scopes.
public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }

    /** Runs the listener after the current transaction commits: at once, since statements commit as they run. */
    public static void addCommitListener(Runnable listener) {
        listener.run();
    }
}
