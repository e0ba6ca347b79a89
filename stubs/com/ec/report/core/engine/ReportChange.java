/*
 * Stand-in for the outside report engine (com.ec.report.core): callback told about every figure
 * the engine stores while generating report data.
 */
package com.ec.report.core.engine;

public interface ReportChange {

    /**
     * @param formula  the atom whose figure was stored (SET.ITEM[.CUR].FIELD)
     * @param oldvalue the figure before, null when there was none
     * @param newvalue the figure stored
     */
    void change(String formula, String oldvalue, String newvalue);
}
