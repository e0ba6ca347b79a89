package com.renmefen.common.utils;

import java.io.Serializable;

/**
 * One header cell of an exported sheet: its title and the bean property shown in its column
 * (each header cell is one column; the cols argument is not read).
 */
public class ExcelBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String headTextName;
    private String propertyName;

    /**
     * A null title gives a blank header cell, and a null property name gives blank cells in its
     * column.
     */
    public ExcelBean(String headTextName, String propertyName, Integer cols) {
        this.headTextName = headTextName;
        this.propertyName = propertyName;
    }

    public String getHeadTextName() {
        return headTextName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
