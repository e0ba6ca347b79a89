package com.renmefen.quartz.web.model;

/**
 * The flow a task belongs to; bound from the request parameter taskFlow.pkid.
 */
public class TaskFlow {

    private String pkid;

    public TaskFlow() {
    }

    public TaskFlow(String pkid) {
        this.pkid = pkid;
    }

    public String getPkid() {
        return pkid;
    }

    public void setPkid(String pkid) {
        this.pkid = pkid;
    }
}
