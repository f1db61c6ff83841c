// Stand-in for the platform API, written from the project's calls.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.StubStore;

/**
 * Raw SQL on an in-memory H2 database per route. Tables come from every ddl/&lt;route&gt;.sql on
 * the class path, run when the route is first used.
 */
public class DB {

    private static final Set<String> READY = new HashSet<>();

    /**
     * Unlike the platform, where a route points to a configured database, each route key here
     * names its own in-memory H2 database. The SQL must therefore be valid H2 once translate has
     * rewritten it.
     */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (Connection connection = connect(route.getRouteKey());
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(translate(sql))) {
            return handler.handle(resultSet);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection connection = connect(route.getRouteKey());
             PreparedStatement statement = connection.prepareStatement(translate(sql))) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    statement.setObject(i + 1, row[i] instanceof Date ? new Timestamp(((Date) row[i]).getTime()) : row[i]);
                }
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static long[] genLongIds(String tableName, int count) {
        return StubStore.genIds(count);
    }

    /** The platform's "select top n, m ..." is "select ... limit n offset m" here. */
    private static String translate(String sql) {
        String text = sql.trim();
        while (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        text = text.replaceFirst("(?is)^select\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*)$", "select $3 limit $1 offset $2");
        return text.replaceFirst("(?is)^select\\s+top\\s+(\\d+)\\s+(.*)$", "select $2 limit $1");
    }

    /** Stand-in only: drops every table; the DDL runs again on next use. */
    public static synchronized void reset() {
        for (String route : READY) {
            try (Connection connection = DriverManager.getConnection(url(route));
                 Statement statement = connection.createStatement()) {
                statement.execute("drop all objects");
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        READY.clear();
    }

    /** Stand-in only: inserts one row (column -> value) into a table of route "er". */
    public static void insertRow(String table, Map<String, Object> row) {
        List<Object[]> params = new ArrayList<>();
        params.add(row.values().toArray());
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < row.size(); i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        executeBatch(DBRoute.of("er"), "insert into " + table + " (" + String.join(", ", row.keySet()) + ") values (" + marks + ")", params);
    }

    /** Stand-in only: all rows of a table of route "er", columns in lower case. */
    public static JSONArray dumpTable(String table) {
        return query(DBRoute.of("er"), "select * from " + table, resultSet -> {
            JSONArray rows = new JSONArray();
            ResultSetMetaData meta = resultSet.getMetaData();
            while (resultSet.next()) {
                JSONObject row = new JSONObject(true);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = resultSet.getObject(i);
                    row.put(meta.getColumnLabel(i).toLowerCase(), value instanceof Date ? StubStore.formatDate((Date) value) : value);
                }
                rows.add(row);
            }
            return rows;
        });
    }

    private static String url(String route) {
        return "jdbc:h2:mem:stub_" + route + ";DB_CLOSE_DELAY=-1";
    }

    /**
     * The platform's tables already exist in its configured database, but this stub builds them
     * itself. The first connection to a route runs every ddl/<route>.sql script on the class path,
     * split on semicolons. If a script fails, the route is dropped from READY so the next call
     * tries again.
     */
    private static Connection connect(String route) throws SQLException {
        synchronized (DB.class) {
            if (READY.add(route)) {
                try (Connection connection = DriverManager.getConnection(url(route));
                     Statement statement = connection.createStatement()) {
                    Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources("ddl/" + route + ".sql");
                    while (files.hasMoreElements()) {
                        for (String ddl : read(files.nextElement()).split(";")) {
                            if (!ddl.trim().isEmpty()) {
                                statement.execute(ddl);
                            }
                        }
                    }
                } catch (IOException | SQLException e) {
                    READY.remove(route);
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        }
        return DriverManager.getConnection(url(route));
    }

    private static String read(URL file) throws IOException {
        try (InputStream in = file.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
