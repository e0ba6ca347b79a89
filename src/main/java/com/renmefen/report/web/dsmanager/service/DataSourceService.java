package com.renmefen.report.web.dsmanager.service;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Service;

import com.renmefen.report.web.dsmanager.mapper.DataSourceMapper;
import com.renmefen.report.web.dsmanager.model.DataSourceEntity;

/**
 * Data sources (rpt_datasource). A row whose url is empty stands for the application's own
 * database: its url, user and password are taken from osrt.properties (jdbc.url, jdbc.username,
 * jdbc.password), so the seeded "default" row always points at the database the app uses.
 */
@Service
public class DataSourceService {

    /** code of the seeded data source of the application's own database */
    public static final String DEFAULT_CODE = "default";

    private static final String SETTINGS_FILE = "osrt.properties";

    @Resource
    private DataSourceMapper dataSourceMapper;

    @Value("${jdbc.url:}")
    private String jdbcUrl;

    @Value("${jdbc.username:}")
    private String jdbcUsername;

    @Value("${jdbc.password:}")
    private String jdbcPassword;

    /**
     * Connection settings of a data source (the default one when dscode is empty), with the
     * application's settings filled in for a row that leaves its url empty and the driver class
     * worked out from the url when the row names none.
     */
    public DataSourceEntity getDataSourceByCode(String dscode) {
        // A blank code means the seeded default row. Other codes are trimmed before the primary
        // key lookup.
        String code = StringUtils.isBlank(dscode) ? DEFAULT_CODE : dscode.trim();
        DataSourceEntity ds = dataSourceMapper.selectByPrimaryKey(code);
        // A missing row fails here, so callers never receive null.
        if (ds == null) {
            throw new IllegalStateException("data source not found: " + code);
        }
        // Only a blank url triggers the fallback. A row with its own url keeps its username and
        // userpwd, even when they are blank.
        if (StringUtils.isBlank(ds.getDsurl())) {
            Properties app = applicationSettings();
            ds.setDsurl(app.getProperty("jdbc.url"));
            // User and password are replaced, not merged. When the settings lack them they become
            // empty.
            ds.setUsername(app.getProperty("jdbc.username", ""));
            ds.setUserpwd(app.getProperty("jdbc.password", ""));
            // The row's own driver wins. Otherwise jdbc.driver is used, then jdbc.driverClassName.
            if (StringUtils.isBlank(ds.getDsdriver())) {
                ds.setDsdriver(StringUtils.defaultIfBlank(app.getProperty("jdbc.driver"),
                        app.getProperty("jdbc.driverClassName")));
            }
        }
        // Reached when the row's url is blank and jdbc.url is missing as well.
        if (StringUtils.isBlank(ds.getDsurl())) {
            throw new IllegalStateException("data source " + code + " has no url and jdbc.url is not set");
        }
        // Applies to rows with their own url too, so no row needs to name its driver.
        if (StringUtils.isBlank(ds.getDsdriver())) {
            ds.setDsdriver(driverOf(ds.getDsurl()));
        }
        return ds;
    }

    /** jdbc.* settings of the application: the injected values, else read from osrt.properties */
    private Properties applicationSettings() {
        Properties app = new Properties();
        // Injected values are used only when jdbc.url is set. A missing username or password then
        // becomes empty.
        if (StringUtils.isNotBlank(jdbcUrl)) {
            app.setProperty("jdbc.url", jdbcUrl);
            app.setProperty("jdbc.username", StringUtils.defaultString(jdbcUsername));
            app.setProperty("jdbc.password", StringUtils.defaultString(jdbcPassword));
            return app;
        }
        try {
            // Merges every osrt.properties on the classpath. With none found the result is empty,
            // and the url check in getDataSourceByCode fails.
            return PropertiesLoaderUtils.loadAllProperties(SETTINGS_FILE);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SETTINGS_FILE, e);
        }
    }

    /** driver class for a JDBC url */
    private static String driverOf(String url) {
        // Known prefixes need no loaded driver. Any other url needs a registered driver that
        // accepts it.
        if (url.startsWith("jdbc:h2:")) {
            return "org.h2.Driver";
        }
        if (url.startsWith("jdbc:mysql:")) {
            return "com.mysql.cj.jdbc.Driver";
        }
        if (url.startsWith("jdbc:oracle:")) {
            return "oracle.jdbc.OracleDriver";
        }
        if (url.startsWith("jdbc:postgresql:")) {
            return "org.postgresql.Driver";
        }
        try {
            // DriverManager throws SQLException when no registered driver accepts the url.
            return DriverManager.getDriver(url).getClass().getName();
        } catch (SQLException e) {
            throw new IllegalStateException("no JDBC driver known for " + url, e);
        }
    }
}
