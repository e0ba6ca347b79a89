package com.renmefen.report.web.dsmanager.model;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A make, pool or check formula of a report cell: the left side is the atom
 * report_id.item_id[.currency].field_name (index set, item, currency, target), the right side is
 * the expression in {@code formula}.
 */
@Table(name = "rpt_formula")
public class FormulaEntity implements Cloneable {

    /**
     * Filled by the database on insert and read back through JDBC generated keys. Leave it null
     * for new rows.
     */
    @Id
    @GeneratedValue(generator = "JDBC")
    private Integer formula_id;

    /** index set code (first part of the atom) */
    private String report_id;

    /** item (row) code */
    private String item_id;

    /** optional currency part; null or "" when none */
    private String currency;

    /** target (field) code (last part of the atom) */
    private String field_name;

    /** right side expression, may hold {REPORT}. prefixes */
    private String formula;

    /** comparison operator of a check formula (=, !=, >, >=, <, <=) */
    private String sign;

    /** tolerated interval of a check formula, e.g. [0,100) */
    private String threshold_value;

    /** makeformula / poolformula / checkformula */
    private String formula_type;

    /** inner / join / sensitive (check formulas) */
    private String use_type;

    /** organ owning the formula; the top organ's formulas are inherited by the others */
    private String organ_code;

    /** report the formula belongs to */
    @Column(name = "report_code")
    private String reportCode;

    /** name of the index set (display only, filled by join) */
    @Transient
    private String indexset_name;

    /** name of the report (display only, filled by join) */
    @Transient
    private String report_name;

    /** readable explanation of the right side (display only) */
    @Transient
    private String formula_explain;

    /** value of the left atom for an organ and date (display only) */
    @Transient
    private Double leftFormulaValue;

    public FormulaEntity() {
    }

    /**
     * The left side atom: report_id.item_id[.currency].field_name.
     */
    public String getLeftFormula() {
        // Example: report_id A, item_id B, currency C and field_name D give A.B.C.D. With no
        // currency they give A.B.D. A null part is appended as the text null.
        StringBuilder sb = new StringBuilder();
        sb.append(report_id).append('.').append(item_id).append('.');
        // A null or empty currency gives a 3-part atom and any other value a 4-part one.
        // FormulaService accepts both lengths as atoms.
        if (currency != null && !currency.isEmpty()) {
            sb.append(currency).append('.');
        }
        sb.append(field_name);
        return sb.toString();
    }

    @Override
    public FormulaEntity clone() {
        try {
            // Shallow copy. Every field is a String, Integer or Double, and these cannot be
            // changed, so the copy shares no mutable state.
            return (FormulaEntity) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable. It is rethrown unchecked so
            // callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public Integer getFormula_id() {
        return formula_id;
    }

    public void setFormula_id(Integer formula_id) {
        this.formula_id = formula_id;
    }

    public String getReport_id() {
        return report_id;
    }

    public void setReport_id(String report_id) {
        this.report_id = report_id;
    }

    public String getItem_id() {
        return item_id;
    }

    public void setItem_id(String item_id) {
        this.item_id = item_id;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getField_name() {
        return field_name;
    }

    public void setField_name(String field_name) {
        this.field_name = field_name;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getThreshold_value() {
        return threshold_value;
    }

    public void setThreshold_value(String threshold_value) {
        this.threshold_value = threshold_value;
    }

    public String getFormula_type() {
        return formula_type;
    }

    public void setFormula_type(String formula_type) {
        this.formula_type = formula_type;
    }

    public String getUse_type() {
        return use_type;
    }

    public void setUse_type(String use_type) {
        this.use_type = use_type;
    }

    public String getOrgan_code() {
        return organ_code;
    }

    public void setOrgan_code(String organ_code) {
        this.organ_code = organ_code;
    }

    public String getReportCode() {
        return reportCode;
    }

    public void setReportCode(String reportCode) {
        this.reportCode = reportCode;
    }

    public String getIndexset_name() {
        return indexset_name;
    }

    public void setIndexset_name(String indexset_name) {
        this.indexset_name = indexset_name;
    }

    public String getReport_name() {
        return report_name;
    }

    public void setReport_name(String report_name) {
        this.report_name = report_name;
    }

    public String getFormula_explain() {
        return formula_explain;
    }

    public void setFormula_explain(String formula_explain) {
        this.formula_explain = formula_explain;
    }

    public Double getLeftFormulaValue() {
        return leftFormulaValue;
    }

    public void setLeftFormulaValue(Double leftFormulaValue) {
        this.leftFormulaValue = leftFormulaValue;
    }
}
