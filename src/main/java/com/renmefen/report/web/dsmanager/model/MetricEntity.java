package com.renmefen.report.web.dsmanager.model;

import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A target (metric, field) of an index set: the last part of a formula atom.
 */
@Table(name = "rpt_metric")
public class MetricEntity {

    /**
     * The key is this code paired with target_code, so the same target code may appear under
     * several index sets. Lookups need both.
     */
    @Id
    private String indexset_code;

    @Id
    private String target_code;

    /**
     * When blank or the row is missing, formula explanations show target_code instead.
     */
    private String target_name;

    /** submit attribute of the target (display only, from the report's submit config) */
    @Transient
    private String attribute;

    /** submit currency of the target (display only, from the report's submit config) */
    @Transient
    private String currency;

    public MetricEntity() {
    }

    public String getIndexset_code() {
        return indexset_code;
    }

    public void setIndexset_code(String indexset_code) {
        this.indexset_code = indexset_code;
    }

    public String getTarget_code() {
        return target_code;
    }

    public void setTarget_code(String target_code) {
        this.target_code = target_code;
    }

    public String getTarget_name() {
        return target_name;
    }

    public void setTarget_name(String target_name) {
        this.target_name = target_name;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
