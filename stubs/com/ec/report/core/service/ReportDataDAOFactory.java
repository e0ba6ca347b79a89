/*
 * Stand-in for the outside report engine (com.ec.report.core): makes the data access objects the
 * engine's data service reads and writes figures with. Every method has a working default, so an
 * empty subclass (new ReportDataDAOFactory() {}) is a complete factory; a subclass may override
 * them to store figures elsewhere.
 */
package com.ec.report.core.service;

import com.ec.report.core.engine.TargetSupport;

public abstract class ReportDataDAOFactory {

    /**
     * The data access object for the figure table the target names (JDBC on its DataSource).
     */
    public ReportDataDAO createReportDataDAO(TargetSupport target) {
        if (target == null) {
            throw new IllegalArgumentException("No target table given");
        }
        return new ReportDataDAO(target.getDataSource(), target.getTableName());
    }
}
