package com.renmefen.report.web.report.model.json;

/**
 * One option of a dropdown cell: key and shown value.
 */
public class EntityNode {

    private String key;
    private String value;

    /**
     * The no-argument constructor lets fastjson create options while reading the format JSON.
     */
    public EntityNode() {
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
}
