/*
 * Maps one rpt_report_format row. ReportFormatService matches rows on report code, begin and end
 * date, and optionally organ, turning null values into IS NULL tests. It takes the row with the
 * lowest id, then inserts a new layout or updates that row's JSON.
 */
package com.renmefen.report.web.design.model;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The layout (format JSON) of one report version: report code, organ and begin/end dates.
 */
@Table(name = "rpt_report_format")
public class ReportFormat {

    /**
     * Filled by the database on insertSelective. Lookups order by it and take the first, and
     * updateByPrimaryKey writes back by it.
     */
    @Id
    @GeneratedValue(generator = "JDBC")
    private Integer id;
    private String reportCode;
    /**
     * May be null. selectReportFormat falls back to the lowest-id row of any organ when no row
     * matches the organ.
     */
    private String organCode;
    private String beginDate;
    private String endDate;
    private String reportFormat;

    public ReportFormat() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getReportCode() {
        return reportCode;
    }

    public void setReportCode(String reportCode) {
        this.reportCode = reportCode;
    }

    public String getOrganCode() {
        return organCode;
    }

    public void setOrganCode(String organCode) {
        this.organCode = organCode;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getReportFormat() {
        return reportFormat;
    }

    public void setReportFormat(String reportFormat) {
        this.reportFormat = reportFormat;
    }
}
