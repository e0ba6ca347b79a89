/*
 * Row entity that TreeCacheService reads, sorted by treeId then organCode, to build one cached
 * Node tree per treeId. A null or empty parentCode makes the organ a root, and a parent code that
 * is absent from the same tree leaves the node unattached.
 */
package com.renmefen.report.web.report.model;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One organ of an organ tree (rpt_organ); parentCode is null or empty for the root.
 */
@Table(name = "rpt_organ")
public class RepOrgan {

    /**
     * treeId and organCode together form the composite key, so one organ code can appear in
     * several trees.
     */
    @Id
    private String treeId;
    @Id
    private String organCode;
    private String organName;
    private String parentCode;

    public RepOrgan() {
    }

    public String getTreeId() {
        return treeId;
    }

    public void setTreeId(String treeId) {
        this.treeId = treeId;
    }

    public String getOrganCode() {
        return organCode;
    }

    public void setOrganCode(String organCode) {
        this.organCode = organCode;
    }

    public String getOrganName() {
        return organName;
    }

    public void setOrganName(String organName) {
        this.organName = organName;
    }

    public String getParentCode() {
        return parentCode;
    }

    public void setParentCode(String parentCode) {
        this.parentCode = parentCode;
    }
}
