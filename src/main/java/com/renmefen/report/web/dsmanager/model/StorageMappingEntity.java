/*
 * Describes one rpt_storage_mapping row that links a logical column to the physical column srcCol.
 * The rows sharing a ruleId give the column layout of the table that the matching StorageEntity
 * rule names.
 */
package com.renmefen.report.web.dsmanager.model;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Maps a logical column of a storage rule (ORGAN_ID, REPORT_ID, REPORT_DATE ...) to the physical
 * column (srcCol) of the rule's table.
 */
@Table(name = "rpt_storage_mapping")
public class StorageMappingEntity {

    @Id
    private String modelCode;

    @Id
    private String ruleId;

    @Id
    private String mappingCol;

    private String srcCol;

    public StorageMappingEntity() {
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getMappingCol() {
        return mappingCol;
    }

    public void setMappingCol(String mappingCol) {
        this.mappingCol = mappingCol;
    }

    public String getSrcCol() {
        return srcCol;
    }

    public void setSrcCol(String srcCol) {
        this.srcCol = srcCol;
    }
}
