package com.renmefen.report.web.design.model;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One manual change of a figure of a report (organ, report, report date). A report with any row
 * for an organ and date counts as supplemented ("补").
 */
@Table(name = "rpt_data_log")
public class ReportDataLog implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private String id;

    private String organId;

    /**
     * With organId and dataDate it names one report instance; any one row marks it supplemented,
     * so extra rows for it change nothing.
     */
    private String reportCode;

    /** Report date (period end, yyyyMMdd). */
    private String dataDate;

    public ReportDataLog() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrganId() {
        return organId;
    }

    public void setOrganId(String organId) {
        this.organId = organId;
    }

    public String getReportCode() {
        return reportCode;
    }

    public void setReportCode(String reportCode) {
        this.reportCode = reportCode;
    }

    public String getDataDate() {
        return dataDate;
    }

    public void setDataDate(String dataDate) {
        this.dataDate = dataDate;
    }
}
