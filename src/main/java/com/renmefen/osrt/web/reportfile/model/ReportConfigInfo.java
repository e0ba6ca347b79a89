package com.renmefen.osrt.web.reportfile.model;

/**
 * What one submission file of one organ, report and period is built from: the report's
 * configuration bean (e.g. a CbrcBuilder) plus the people named in the file's Info part.
 */
public class ReportConfigInfo {

    private final String reportDate;
    private final String tabulator;
    private final String auditor;
    private final String principal;
    private final Object bean;

    public ReportConfigInfo(String organCode, String organName, String reportCode, String reportName,
            String reportDate, String tabulator, String auditor, String principal, Object bean) {
        this.reportDate = reportDate;
        this.tabulator = tabulator;
        this.auditor = auditor;
        this.principal = principal;
        this.bean = bean;
    }

    /** Frequency-formatted period end date (yyyyMMdd). */
    public String getReportDate() {
        return reportDate;
    }

    public String getTabulator() {
        return tabulator;
    }

    public String getAuditor() {
        return auditor;
    }

    public String getPrincipal() {
        return principal;
    }

    /** The report's configuration builder. */
    public Object getBean() {
        return bean;
    }
}
