/*
 * Stand-in for the outside report engine (com.ec.report.core): the cell of a report layout
 * as the engine sees it. Only the members this program calls.
 */
package com.ec.report.core.engine.jsonreport;

public interface CellDataMetaable {

    String getPersistFormat();

    String getGenerateFormat();

    Object getData();

    void setData(String data);
}
