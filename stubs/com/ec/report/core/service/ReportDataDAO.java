/*
 * Stand-in for the outside report engine (com.ec.report.core): JDBC access to a figure table
 * (organ_id, report_id, report_date, item_id, currency, field_name, field_value), the currency being
 * '' when there is none. Connections come through Spring's DataSourceUtils, so work joins a running
 * Spring transaction; otherwise each unit of work runs in a transaction of its own.
 */
package com.ec.report.core.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

public class ReportDataDAO {

    /** Scale of field_value. */
    public static final int SCALE = 6;

    private final DataSource dataSource;

    private final String table;

    public ReportDataDAO(DataSource dataSource, String table) {
        this.dataSource = dataSource;
        this.table = table;
    }

    /**
     * A unit of work on one connection.
     */
    public interface Work {
        void run(Connection connection) throws SQLException;
    }

    /**
     * Runs the work on one connection: inside the caller's Spring transaction when there is one,
     * otherwise in a transaction of its own that is committed at the end (rolled back on failure).
     */
    public void execute(Work work) {
        Connection con = DataSourceUtils.getConnection(dataSource);
        boolean ownTransaction = !DataSourceUtils.isConnectionTransactional(con, dataSource);
        boolean autoCommit = true;
        try {
            if (ownTransaction) {
                autoCommit = con.getAutoCommit();
                if (autoCommit) {
                    con.setAutoCommit(false);
                }
            }
            work.run(con);
            if (ownTransaction) {
                con.commit();
            }
        } catch (SQLException e) {
            rollback(con, ownTransaction);
            throw new IllegalStateException("Figure table " + table + ": " + e.getMessage(), e);
        } catch (RuntimeException e) {
            rollback(con, ownTransaction);
            throw e;
        } finally {
            if (ownTransaction && autoCommit) {
                try {
                    con.setAutoCommit(true);
                } catch (SQLException ignored) {
                    // the connection is released below either way
                }
            }
            DataSourceUtils.releaseConnection(con, dataSource);
        }
    }

    private static void rollback(Connection con, boolean ownTransaction) {
        if (!ownTransaction) {
            return;
        }
        try {
            con.rollback();
        } catch (SQLException ignored) {
            // the original failure is the one reported
        }
    }

    /**
     * The stored figure, or null when there is none.
     */
    public BigDecimal findValue(Connection con, String organ, String reportId, String date, String item,
                                String currency, String field) throws SQLException {
        String sql = "SELECT field_value FROM " + table
                + " WHERE organ_id = ? AND report_id = ? AND report_date = ? AND item_id = ? AND currency = ? AND field_name = ?";
        PreparedStatement ps = con.prepareStatement(sql);
        try {
            bind(ps, organ, reportId, date, item, currency(currency), field);
            ResultSet rs = ps.executeQuery();
            try {
                return rs.next() ? rs.getBigDecimal(1) : null;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Stores a figure: updates the row when it exists, inserts it otherwise.
     */
    public void saveValue(Connection con, String organ, String reportId, String date, String item,
                          String currency, String field, BigDecimal value) throws SQLException {
        BigDecimal scaled = value == null ? null : value.setScale(SCALE, RoundingMode.HALF_UP);
        String update = "UPDATE " + table + " SET field_value = ?"
                + " WHERE organ_id = ? AND report_id = ? AND report_date = ? AND item_id = ? AND currency = ? AND field_name = ?";
        PreparedStatement ps = con.prepareStatement(update);
        int updated;
        try {
            bind(ps, scaled, organ, reportId, date, item, currency(currency), field);
            updated = ps.executeUpdate();
        } finally {
            ps.close();
        }
        if (updated > 0) {
            return;
        }
        String insert = "INSERT INTO " + table
                + " (organ_id, report_id, report_date, item_id, currency, field_name, field_value) VALUES (?, ?, ?, ?, ?, ?, ?)";
        ps = con.prepareStatement(insert);
        try {
            bind(ps, organ, reportId, date, item, currency(currency), field, scaled);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Sum of the figures of the given organs for one item and field, per currency ('' when none).
     * Currencies none of the organs has are absent from the result.
     */
    public Map<String, BigDecimal> sumByCurrency(Connection con, List<String> organs, String reportId, String date,
                                                 String item, String field) throws SQLException {
        Map<String, BigDecimal> sums = new LinkedHashMap<String, BigDecimal>();
        if (organs.isEmpty()) {
            return sums;
        }
        StringBuilder sql = new StringBuilder("SELECT currency, SUM(field_value) FROM ").append(table)
                .append(" WHERE report_id = ? AND report_date = ? AND item_id = ? AND field_name = ? AND organ_id IN (");
        for (int i = 0; i < organs.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(") GROUP BY currency");
        PreparedStatement ps = con.prepareStatement(sql.toString());
        try {
            bind(ps, reportId, date, item, field);
            for (int i = 0; i < organs.size(); i++) {
                ps.setObject(5 + i, organs.get(i));
            }
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    String currency = currency(rs.getString(1));
                    BigDecimal sum = rs.getBigDecimal(2);
                    BigDecimal before = sums.get(currency);
                    sum = sum == null ? BigDecimal.ZERO : sum;
                    sums.put(currency, before == null ? sum : before.add(sum));
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
        return sums;
    }

    private static String currency(String currency) {
        return currency == null ? "" : currency.trim();
    }

    private static void bind(PreparedStatement ps, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
    }
}
