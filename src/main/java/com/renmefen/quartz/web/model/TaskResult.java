package com.renmefen.quartz.web.model;

/**
 * The outcome of a step of a task processor: success flag and message.
 */
public class TaskResult {

    private Boolean success;
    private String message;

    public TaskResult() {
    }

    public TaskResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
