package com.renmefen.quartz.web.model;

/**
 * The group a task belongs to; bound from the request parameter taskGroup.pkid.
 */
public class TaskGroup {

    private String pkid;

    public TaskGroup() {
    }

    public TaskGroup(String pkid) {
        this.pkid = pkid;
    }

    public String getPkid() {
        return pkid;
    }

    public void setPkid(String pkid) {
        this.pkid = pkid;
    }
}
