/*
 * Every call opens its own connection on the in-memory database, and reset builds that database
 * the first time a connection is asked for; the route argument is never read. Parameters are
 * converted in bind before setObject. Queries hand the still-open ResultSet to the handler, so a
 * handler must read everything it needs before returning.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

// Stand-in for the platform's DB access: plain JDBC on one embedded in-memory H2 database per JVM.
// Every route is that database. It is created on first use from the module's DDL and the stand-in's DDL.
public class DB {

    private static final String URL = "jdbc:h2:mem:gl;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE";
    private static final String[] DDL = { "gl-schema.sql", "platform-schema.sql" };
    /**
     * genLongId ignores its table name; ids come from this one counter, so the first is
     * 1000000000001.
     */
    private static final AtomicLong ID = new AtomicLong(1_000_000_000_000L);
    private static volatile boolean created;

    /** A new connection to the one database (auto-commit); the caller closes it. */
    public static Connection getConnection() {
        try {
            if (!created) {
                reset();
            }
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every table and creates them anew from the DDL files. */
    public static synchronized void reset() {
        try (Connection con = DriverManager.getConnection(URL, "sa", ""); Statement st = con.createStatement()) {
            st.execute("DROP ALL OBJECTS");
            for (String ddl : DDL) {
                runScript(con, DB.class.getClassLoader().getResourceAsStream(ddl));
            }
            created = true;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the ';'-separated statements of a script ('--' starts a comment line). */
    public static void runScript(Connection con, InputStream in) throws SQLException, IOException {
        if (in == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            if (!line.trim().startsWith("--")) {
                text.append(line).append('\n');
            }
        }
        try (Statement st = con.createStatement()) {
            // A statement ends at ';' followed by whitespace and a newline, so a ';' in the middle
            // of a line does not split it.
            for (String sql : text.toString().split(";\\s*\n")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        }
    }

    public static long genLongId(String tableName) {
        return ID.incrementAndGet();
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = getConnection(); PreparedStatement ps = prepare(con, sql, params);
                ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> toDataSet(algoKey, rs));
    }

    /** Materialises a result set as a DataSet whose field names are the lower-cased column labels. */
    public static DataSet toDataSet(String algoKey, ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), dataType(md.getColumnType(i + 1)));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = value(rs.getObject(i + 1));
            }
            rows.add(row);
        }
        return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(fields));
    }

    private static Object value(Object v) {
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.sql.Clob) {
            try {
                java.sql.Clob c = (java.sql.Clob) v;
                return c.getSubString(1, (int) c.length());
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return v;
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.BIGINT:
                return DataType.LongType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.DateType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (Connection con = getConnection(); PreparedStatement ps = prepare(con, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            // An empty list executes nothing and returns an empty array.
            return paramsList.isEmpty() ? new int[0] : ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql.replace("/*dialect*/", ""));
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp) && !(p instanceof java.sql.Date)) {
                p = new java.sql.Timestamp(((java.util.Date) p).getTime());
            } else if (p instanceof Boolean) {
                // Booleans are bound as the strings 1 and 0.
                p = ((Boolean) p) ? "1" : "0";
            } else if (p instanceof Enum || p instanceof Character) {
                p = p.toString();
            } else if (p instanceof Double || p instanceof Float) {
                // Double and Float go through BigDecimal.valueOf, so 0.1 binds as 0.1 rather than
                // its binary expansion.
                p = BigDecimal.valueOf(((Number) p).doubleValue());
            }
            ps.setObject(i + 1, p);
        }
    }
}
