/*
 * Stand-in for the outside report engine (com.ec.report.core): tells the engine where figures are
 * stored, namely the database (a DataSource) and the table holding
 * (organ_id, report_id, report_date, item_id, currency, field_name, field_value).
 */
package com.ec.report.core.engine;

import java.util.regex.Pattern;

import javax.sql.DataSource;

public class TargetSupport {

    private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    private final DataSource dataSource;

    private final String tableName;

    public TargetSupport(DataSource dataSource, String tableName) {
        if (dataSource == null) {
            throw new IllegalArgumentException("A data source is required");
        }
        // The table name is spliced into SQL as an identifier, so only plain names are accepted.
        if (tableName == null || !TABLE_NAME.matcher(tableName).matches()) {
            throw new IllegalArgumentException("Not a valid table name: " + tableName);
        }
        this.dataSource = dataSource;
        this.tableName = tableName;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public String getTableName() {
        return tableName;
    }
}
