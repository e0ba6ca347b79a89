/*
 * Stand-in for the outside report engine (com.ec.report.core): one query field of a report format
 * (a condition the report's data is selected by). Serialised with the format JSON.
 */
package com.ec.report.core.engine.json;

import java.util.List;

public class ReportQuery {

    /** caption shown before the input (sic, the engine's spelling) */
    private String lable;

    /** kind of input: tree, input, ... */
    private String type;

    /** name of the request parameter that carries the value (for example organId) */
    private String name;

    /** whether a value must be given */
    private Boolean required;

    /** how the condition is joined to the others ("1" = and) */
    private String logicaloperation;

    /** whether the join operator is shown */
    private Boolean logicopervisible;

    /** whether several values may be chosen */
    private Boolean multiple;

    /** position among the query fields */
    private Integer order;

    /** options of the input */
    private List<String> paramset;

    /** second list of options of the input */
    private List<String> paramset1;

    /** index-set columns the value applies to, as SET.{COLUMN} */
    private List<String> indexset;

    /** logical column the value is compared with (ORGAN_ID, REPORT_DATE) */
    private String field;

    public ReportQuery() {
    }

    public String getLable() {
        return lable;
    }

    public void setLable(String lable) {
        this.lable = lable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getLogicaloperation() {
        return logicaloperation;
    }

    public void setLogicaloperation(String logicaloperation) {
        this.logicaloperation = logicaloperation;
    }

    public Boolean getLogicopervisible() {
        return logicopervisible;
    }

    public void setLogicopervisible(Boolean logicopervisible) {
        this.logicopervisible = logicopervisible;
    }

    public Boolean getMultiple() {
        return multiple;
    }

    public void setMultiple(Boolean multiple) {
        this.multiple = multiple;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public List<String> getParamset() {
        return paramset;
    }

    public void setParamset(List<String> paramset) {
        this.paramset = paramset;
    }

    public List<String> getParamset1() {
        return paramset1;
    }

    public void setParamset1(List<String> paramset1) {
        this.paramset1 = paramset1;
    }

    public List<String> getIndexset() {
        return indexset;
    }

    public void setIndexset(List<String> indexset) {
        this.indexset = indexset;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }
}
