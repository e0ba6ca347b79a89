package com.renmefen.osrt.web.customization.model;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Explanation of one supervisory indicator, keyed by index set, item and target code.
 */
@Table(name = "osrt_supervise_explain")
public class SuperviseElplain {

    @Id
    private String indexCode;
    @Id
    private String itemCode;
    @Id
    private String targetCode;
    private String vaersion;
    /** "explain" is a reserved word in MySQL, so the column has another name. */
    @Column(name = "explain_text")
    private String explain;

    public SuperviseElplain() {
    }

    public String getIndexCode() {
        return indexCode;
    }

    public void setIndexCode(String indexCode) {
        this.indexCode = indexCode;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getTargetCode() {
        return targetCode;
    }

    public void setTargetCode(String targetCode) {
        this.targetCode = targetCode;
    }

    public String getVaersion() {
        return vaersion;
    }

    public void setVaersion(String vaersion) {
        this.vaersion = vaersion;
    }

    public String getExplain() {
        return explain;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }
}
