package com.renmefen.common.utils.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The JDBC settings JdbcUtil connects with. init sets them for the calling thread (and as the
 * default for threads that set none), so concurrent callers do not use each other's settings.
 */
public class ConnectionUtil {

    private static final ThreadLocal<String[]> CURRENT = new ThreadLocal<String[]>();
    private static volatile String[] lastSettings;

    /** Sets the driver class, URL, user and password of the connections to open. */
    public static void init(String driver, String url, String username, String password) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("jdbc url is required");
        }
        if (driver != null && !driver.trim().isEmpty()) {
            try {
                Class.forName(driver.trim(), true, Thread.currentThread().getContextClassLoader() != null
                        ? Thread.currentThread().getContextClassLoader() : ConnectionUtil.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("JDBC driver not found: " + driver, e);
            }
        }
        String[] settings = new String[]{url.trim(), username, password};
        CURRENT.set(settings);
        lastSettings = settings;
    }

    /** A new connection with the settings of the last init; the caller closes it. */
    public static Connection getConnection() throws SQLException {
        String[] settings = CURRENT.get();
        if (settings == null) {
            settings = lastSettings;
        }
        if (settings == null) {
            throw new IllegalStateException("ConnectionUtil.init was not called");
        }
        return DriverManager.getConnection(settings[0], settings[1], settings[2]);
    }
}
