package com.renmefen.osrt.web.fillreporting.model;

import javax.persistence.Table;

/**
 * Status of one operation (MAKE, POOL, the checks, LEVELING) on one organ, report and period.
 * One row per (organCode, reportCode, reportDate, operatioType).
 */
@Table(name = "osrt_rep_status")
public class ReportStatus {

    private String organCode;
    private String reportCode;
    private String reportDate;
    private String operatioType;
    private String status;

    public ReportStatus() {
    }

    public ReportStatus(String organCode, String reportCode, String reportDate, String operatioType, String status) {
        this.organCode = organCode;
        this.reportCode = reportCode;
        this.reportDate = reportDate;
        this.operatioType = operatioType;
        this.status = status;
    }

    public String getOrganCode() {
        return organCode;
    }

    public void setOrganCode(String organCode) {
        this.organCode = organCode;
    }

    public String getReportCode() {
        return reportCode;
    }

    public void setReportCode(String reportCode) {
        this.reportCode = reportCode;
    }

    public String getReportDate() {
        return reportDate;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }

    public String getOperatioType() {
        return operatioType;
    }

    public void setOperatioType(String operatioType) {
        this.operatioType = operatioType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
