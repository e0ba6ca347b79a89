package com.renmefen.quartz.web.model;

/**
 * The outcome of a step of a task processor: success flag and message.
 */
public class TaskResult {

    private Boolean success;
    private String message;

    public TaskResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
