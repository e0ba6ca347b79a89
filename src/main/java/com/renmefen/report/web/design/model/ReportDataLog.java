package com.renmefen.report.web.design.model;

import java.io.Serializable;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One manual change of a figure of a report (organ, report, report date): which atom, the value
 * before and after, who changed it and when. A report with any row for an organ and date counts as
 * supplemented ("补").
 */
@Table(name = "rpt_data_log")
public class ReportDataLog implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private String id;

    private String organId;

    private String reportCode;

    /** Report date (period end, yyyyMMdd). */
    private String dataDate;

    /** The changed atom: SET.ITEM[.CUR].FIELD. */
    private String formula;

    private String oldValue;

    private String newValue;

    private String userName;

    /** yyyy-MM-dd HH:mm:ss */
    private String changeTime;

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

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(String changeTime) {
        this.changeTime = changeTime;
    }
}
