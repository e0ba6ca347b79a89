package com.renmefen.common.utils;

import java.io.Serializable;

/**
 * One header cell of an exported sheet: its title, the bean property shown in its column, and
 * the number of columns it spans (0 or 1: a single column).
 */
public class ExcelBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String headTextName;
    private String propertyName;
    private Integer cols;

    public ExcelBean() {
    }

    public ExcelBean(String headTextName, String propertyName, Integer cols) {
        this.headTextName = headTextName;
        this.propertyName = propertyName;
        this.cols = cols;
    }

    public String getHeadTextName() {
        return headTextName;
    }

    public void setHeadTextName(String headTextName) {
        this.headTextName = headTextName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public Integer getCols() {
        return cols;
    }

    public void setCols(Integer cols) {
        this.cols = cols;
    }
}
