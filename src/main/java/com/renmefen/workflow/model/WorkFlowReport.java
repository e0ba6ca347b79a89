package com.renmefen.workflow.model;

/**
 * One report handed to the workflow by the submit page (JSON): organ, report and period date
 * (yyyyMMdd; "-" is dropped). comments is an optional remark stored with the submit step.
 */
public class WorkFlowReport {

    private String organCode;
    private String organName;
    /**
     * Must not be blank; trimmed before use.
     */
    private String reportCode;
    private String reportName;
    /**
     * Must not be blank; e.g. "A01" with report "R1" joins into business key "A01-R1-" plus the
     * date digits.
     */
    private String reportDate;
    /**
     * Blank comments are not stored.
     */
    private String comments;

    public WorkFlowReport() {
    }

    public String getOrganCode() {
        return organCode;
    }

    public void setOrganCode(String organCode) {
        this.organCode = organCode;
    }

    public String getOrganName() {
        return organName;
    }

    public void setOrganName(String organName) {
        this.organName = organName;
    }

    public String getReportCode() {
        return reportCode;
    }

    public void setReportCode(String reportCode) {
        this.reportCode = reportCode;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportDate() {
        return reportDate;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
