package com.renmefen.osrt.web.customization.builder;

import java.util.List;

/**
 * PBOC submission configuration of one report, stored as JSON in osrt_rep_config.config_info.
 * Callers walk the declared fields by reflection: every field must stay a read/write bean
 * property (no constants, no serialVersionUID). Every field other than submitCell and
 * submitTarget is a configuration attribute; null means "not configured yet".
 */
public class PbocBuilder {

    /** Unit of the submitted figures, written into every index line. */
    private String unit;
    /** Formulas (SET.ITEM[.CUR].TARGET) of the cells that are submitted. */
    private List<String> submitCell;
    /** Attribute and currency of each submitted target. */
    private List<PbocSubmitTarget> submitTarget;

    public PbocBuilder() {
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public List<String> getSubmitCell() {
        return submitCell;
    }

    public void setSubmitCell(List<String> submitCell) {
        this.submitCell = submitCell;
    }

    public List<PbocSubmitTarget> getSubmitTarget() {
        return submitTarget;
    }

    public void setSubmitTarget(List<PbocSubmitTarget> submitTarget) {
        this.submitTarget = submitTarget;
    }
}
