package com.renmefen.osrt.web.customization.model;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One change of one report configuration attribute (who, when, before and after).
 * The id is filled by the database (auto-increment column) and never written back, because
 * callers insert the same instance again and again.
 */
@Table(name = "osrt_rep_config_detail")
public class ReportConfigDetail {

    @Id
    private Long id;
    private String reportCode;
    private String reportName;
    private String userName;
    private String createTime;
    private String attribute;
    private String beforeValue;
    private String afterValue;

    public ReportConfigDetail() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getBeforeValue() {
        return beforeValue;
    }

    public void setBeforeValue(String beforeValue) {
        this.beforeValue = beforeValue;
    }

    public String getAfterValue() {
        return afterValue;
    }

    public void setAfterValue(String afterValue) {
        this.afterValue = afterValue;
    }
}
