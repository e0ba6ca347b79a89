/*
 * Maps an rpt_dimension row. DimensionService fills both key fields on a probe, selects matching
 * rows and keeps the first; FormulaService shows item_name in explanations, or item_code when the
 * name is blank.
 */
package com.renmefen.report.web.dsmanager.model;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An item (row, dimension member) of an index set: the second part of a formula atom.
 */
@Table(name = "rpt_dimension")
public class DimensionEntity {

    @Id
    private String indexset_code;

    @Id
    private String item_code;

    private String item_name;

    public DimensionEntity() {
    }

    public String getIndexset_code() {
        return indexset_code;
    }

    public void setIndexset_code(String indexset_code) {
        this.indexset_code = indexset_code;
    }

    public String getItem_code() {
        return item_code;
    }

    public void setItem_code(String item_code) {
        this.item_code = item_code;
    }

    public String getItem_name() {
        return item_name;
    }

    public void setItem_name(String item_name) {
        this.item_name = item_name;
    }
}
