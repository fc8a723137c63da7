package kd.fi.gl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;

import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.util.threads.Producer;

/** Test data: an empty database, then the rows of an example file or of inline SQL. */
public final class TestData {

    private TestData() {
    }

    public static void reset() {
        // Clears the database and every cache, so no test reads data cached by an earlier one.
        DB.reset();
        FIDataCheckUtil.clear();
        ThreadCache.clear();
        LocalCacheHelper.clear();
    }

    public static void load(String file) throws Exception {
        // The connection and the file are both closed, even when the script fails.
        try (Connection con = DB.getConnection(); InputStream in = new FileInputStream(file)) {
            DB.runScript(con, in);
        }
    }

    public static void sql(String... statements) throws Exception {
        try (Connection con = DB.getConnection(); Statement st = con.createStatement()) {
            for (String s : statements) {
                // Statements run one by one in the given order. One that fails stops the rest.
                st.execute(s);
            }
        }
    }

    /** Starts the producer with two workers on a thread of its own, so a test can wait on its finish latch. */
    public static Thread startInBackground(Producer producer) {
        Thread run = new Thread(() -> {
            try {
                // An interrupt ends the run and keeps the thread's interrupt flag set.
                producer.start(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        run.start();
        // The caller can join this thread or wait on the consumer's finish latch.
        return run;
    }
}
