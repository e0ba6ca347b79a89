package com.renmefen.osrt.web.group.model;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A report-permission group: its users get the group's reports.
 * No property may be named "type" (the add/update request carries "type" itself).
 */
@Table(name = "osrt_group")
public class GroupInfo {

    @Id
    private String groupCode;
    private String groupName;
    private String description;

    public GroupInfo() {
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
