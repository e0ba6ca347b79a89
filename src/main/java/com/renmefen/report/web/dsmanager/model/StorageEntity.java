package com.renmefen.report.web.dsmanager.model;

import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Storage rule of a data model: the table (storeContent) in the data source (dscode) that holds
 * the model's figures. Its columns are named by rpt_storage_mapping rows of the same rule.
 */
@Table(name = "rpt_storage")
public class StorageEntity {

    /**
     * Together with modelCode, selects the rpt_storage_mapping rows that name the columns of
     * storeContent.
     */
    @Id
    private String ruleId;

    private String modelCode;

    private String storeContent;

    /**
     * Resolved through DataSourceService.getDataSourceByCode. A blank value there means the
     * "default" data source.
     */
    private String dscode;

    public StorageEntity() {
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public String getStoreContent() {
        return storeContent;
    }

    public void setStoreContent(String storeContent) {
        this.storeContent = storeContent;
    }

    public String getDscode() {
        return dscode;
    }

    public void setDscode(String dscode) {
        this.dscode = dscode;
    }
}
