/*
 * Options of one dropdown cell, kept in ReportEntry's optionMap under the key "row_col". The
 * option list is never null because the field starts empty and setOption replaces null with a new
 * list, so addOption can always append.
 */
package com.renmefen.report.web.report.model.json;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of one dropdown cell (the format's optionMap is keyed "row_col").
 */
public class OptionMapEntity {

    private Integer type;
    private List<EntityNode> option = new ArrayList<EntityNode>();

    public OptionMapEntity() {
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public List<EntityNode> getOption() {
        return option;
    }

    public void setOption(List<EntityNode> option) {
        this.option = option == null ? new ArrayList<EntityNode>() : option;
    }

    public void addOption(EntityNode node) {
        option.add(node);
    }
}
