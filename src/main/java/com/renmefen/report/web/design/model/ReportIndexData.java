package com.renmefen.report.web.design.model;

import java.math.BigDecimal;

import javax.persistence.Table;

/**
 * One figure: the value of a field (target) of an item of an index set, for an organ and a report
 * date (period end, yyyyMMdd), in a currency ("" when none).
 */
@Table(name = "rpt_index_data")
public class ReportIndexData {

    /**
     * Organ the figure belongs to; with reportDate it selects the figures a formula sees.
     */
    private String organId;

    /** Index set code. */
    private String reportId;

    /**
     * Same yyyyMMdd period end the figures are selected by.
     */
    private String reportDate;

    private String itemId;

    /**
     * Can be null or padded; the figure key uses it trimmed, with null as "".
     */
    private String currency;

    /**
     * The target: fourth part of the figure key after set, item and currency.
     */
    private String fieldName;

    private BigDecimal fieldValue;

    public ReportIndexData() {
    }

    public String getOrganId() {
        return organId;
    }

    public void setOrganId(String organId) {
        this.organId = organId;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getReportDate() {
        return reportDate;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public BigDecimal getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(BigDecimal fieldValue) {
        this.fieldValue = fieldValue;
    }
}
