package com.renmefen.common.model;

import java.io.Serializable;

/** A portal user as listed to the pages: id and display name. */
public class SysUser implements Serializable {

    /**
     * A plain bean: serialisers read it through its getters, so its keys are id and name.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;

    public SysUser() {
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
}
