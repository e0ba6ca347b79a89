package com.renmefen.common.utils.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain JDBC queries on the connection configured by ConnectionUtil.init.
 */
public class JdbcUtil {

    /**
     * Runs a query with its values bound to the ? placeholders in order.
     *
     * @return one map per row, column label -> value, in column order
     */
    public static List<Map<String, Object>> selectList(String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        try (Connection connection = ConnectionUtil.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                int count = meta.getColumnCount();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    for (int i = 1; i <= count; i++) {
                        row.put(meta.getColumnLabel(i), resultSet.getObject(i));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Query failed: " + sql, e);
        }
        return rows;
    }
}
