package com.renmefen.report.web.dsmanager.model;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An index set (data set): the first part of a formula atom. modelCode names the data model
 * whose storage rule (rpt_storage) tells where the figures are kept.
 */
@Table(name = "rpt_dataset")
public class DataSetEntity {

    /**
     * Primary key looked up by FormulaService when it explains an atom; the first part of the atom
     * must equal this code.
     */
    @Id
    private String indexsetCode;

    /**
     * When blank or the row is missing, formula explanations show the index set code instead.
     */
    private String indexsetName;

    private String modelCode;

    public DataSetEntity() {
    }

    public String getIndexsetCode() {
        return indexsetCode;
    }

    public void setIndexsetCode(String indexsetCode) {
        this.indexsetCode = indexsetCode;
    }

    public String getIndexsetName() {
        return indexsetName;
    }

    public void setIndexsetName(String indexsetName) {
        this.indexsetName = indexsetName;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }
}
