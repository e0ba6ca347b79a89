/*
 * Maps one rpt_report row, keyed by its code. ReportService reads rows through
 * ReportMapper.getReportsByCodes, groups them by reportType into report-tree nodes, and checks the
 * code in saveReport before inserting.
 */
package com.renmefen.report.web.design.model;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A report definition. Begin and end dates are yyyyMMdd strings; the frequency is a code of the
 * "frequency" dictionary (1 day, 2 month, 3 quarter, 4 half year, 5 year).
 */
@Table(name = "rpt_report")
public class Report {

    /**
     * Primary key. saveReport rejects a blank code or one already stored, and a report-tree leaf
     * uses it as its nodeid.
     */
    @Id
    private String code;
    private String name;
    /**
     * getReportsByCodes filters on a validity date with dashes removed, so these dates are
     * compared as yyyyMMdd text.
     */
    private String beginDate;
    private String endDate;
    private String organCode;
    /**
     * Groups the report tree. A null type falls under the empty key, which is named 其他 unless the
     * reportType dictionary has that key.
     */
    private String reportType;
    private String description;
    /**
     * Matched against frequencyArr. A "0" in that list drops the frequency filter, and any other
     * entry must parse as an Integer.
     */
    private Integer frequency;
    private Integer showOrder;
    private String createid;

    public Report() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getOrganCode() {
        return organCode;
    }

    public void setOrganCode(String organCode) {
        this.organCode = organCode;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    public Integer getShowOrder() {
        return showOrder;
    }

    public void setShowOrder(Integer showOrder) {
        this.showOrder = showOrder;
    }

    public String getCreateid() {
        return createid;
    }

    public void setCreateid(String createid) {
        this.createid = createid;
    }
}
