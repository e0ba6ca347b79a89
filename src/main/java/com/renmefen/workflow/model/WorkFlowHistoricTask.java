package com.renmefen.workflow.model;

/**
 * One step in the history of a report's workflow (a historic task), or a row the callers add
 * themselves (unlock applications). Times are "yyyy-MM-dd HH:mm:ss".
 */
public class WorkFlowHistoricTask {

    /**
     * Task id. describe sets it to the open step's id when the process has one.
     */
    private String id;
    private String name;
    /**
     * Stage key. Index 0 in the process order is 提交; getHistoryReportBackList matches on it.
     */
    private String taskDefinitionKey;
    private String processInstanceId;
    private String businessKey;
    private String startTime;
    private String endTime;
    /**
     * User who completed the step (set as assignee just before completing).
     */
    private String assignee;
    /**
     * All comments of the step, oldest first, joined with "; "; null when there are none.
     */
    private String comments;
    /** the report can still be withdrawn: it waits for the first review */
    private boolean state;
    /** the submitter may ask for a reject: it is past the first review */
    private boolean apply;
    /** the step or process was withdrawn (deleted) */
    private boolean cancel;
    /** the process has ended normally, so the report is locked */
    private boolean lock;

    /**
     * All flags start false; only WorkFlowService.describe sets state, apply and lock.
     */
    public WorkFlowHistoricTask() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaskDefinitionKey() {
        return taskDefinitionKey;
    }

    public void setTaskDefinitionKey(String taskDefinitionKey) {
        this.taskDefinitionKey = taskDefinitionKey;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public boolean isApply() {
        return apply;
    }

    public void setApply(boolean apply) {
        this.apply = apply;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
