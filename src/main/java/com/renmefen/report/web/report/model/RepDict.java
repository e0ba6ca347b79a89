package com.renmefen.report.web.report.model;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A dictionary entry (rpt_dict): the entries of one dictType are ordered by sort. Type "11" names
 * the organ trees (key = tree id; the first one is the default tree).
 */
@Table(name = "rpt_dict")
public class RepDict {

    /**
     * The id is generated by the database on insert and filled back through JDBC generated keys.
     */
    @Id
    @GeneratedValue(generator = "JDBC")
    private Integer id;
    private String dictType;
    /**
     * The field key is stored in the column dict_key, and value in dict_value.
     */
    @Column(name = "dict_key")
    private String key;
    @Column(name = "dict_value")
    private String value;
    /**
     * This orders the entries within one type. For type "11", the first entry is the default organ
     * tree.
     */
    private Integer sort;

    public RepDict() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDictType() {
        return dictType;
    }

    public void setDictType(String dictType) {
        this.dictType = dictType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }
}
