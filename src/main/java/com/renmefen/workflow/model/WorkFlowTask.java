package com.renmefen.workflow.model;

/**
 * A workflow task of one report (organ, report, period date), open (to do) or finished (done).
 * Times are "yyyy-MM-dd HH:mm:ss".
 */
public class WorkFlowTask {

    /**
     * Task id, which approve and reject take as taskId.
     */
    private String id;
    private String processInstanceId;
    /**
     * Organ code as stored in the organCode process variable, not an organ name.
     */
    private String reportOrgan;
    private String reportCode;
    private String reportDate;
    private String createTime;
    private String endTime;

    public WorkFlowTask() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getReportOrgan() {
        return reportOrgan;
    }

    public void setReportOrgan(String reportOrgan) {
        this.reportOrgan = reportOrgan;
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

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
