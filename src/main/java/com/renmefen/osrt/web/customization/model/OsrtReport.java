package com.renmefen.osrt.web.customization.model;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Which report belongs to which submission system (e.g. "pboc", "cbrc").
 */
@Table(name = "osrt_report")
public class OsrtReport {

    @Id
    private String reportCode;
    private String reportName;
    private String systemCode;

    public OsrtReport() {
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

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }
}
