package com.renmefen.report.web.report.model.json;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.deserializer.ExtraProcessable;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;

/**
 * One cell of a report layout. row/col are its 0-based position in the grid; generateFormat is
 * the formula its value is read from (index set . item [. currency] . target), persistFormat the
 * one an entered value is stored to (non-empty = input cell). Other layout properties (styles,
 * spans ...) are kept as they are in "extra".
 */
public class Cell implements CellDataMetaable, ExtraProcessable {

    /** Data type codes by name. */
    private static final Map<String, Integer> DATA_TYPES = new LinkedHashMap<String, Integer>();

    static {
        // These codes are the dataType values stored in layouts, so changing one changes what
        // saved cells mean.
        DATA_TYPES.put("TEXT", 0);
        DATA_TYPES.put("NUMBER", 1);
        DATA_TYPES.put("PERCENT", 2);
        DATA_TYPES.put("DATE", 3);
        DATA_TYPES.put("DROPDOWN", 4);
    }

    /**
     * DataMeta overwrites row and col with the grid position, whatever the JSON held.
     */
    private Integer row;
    private Integer col;
    private String data;
    private Integer dataType;
    private String generateFormat;
    private String persistFormat;
    private String mutiOptionItemKey;
    /**
     * This keeps the layout properties that have no field. They are written back flat into the
     * cell's JSON.
     */
    private Map<String, Object> extra = new LinkedHashMap<String, Object>();

    public Cell() {
    }

    /**
     * The data type code of a type name (TEXT, NUMBER, PERCENT, DATE, DROPDOWN; any case).
     */
    public static Integer getDateType(String typeName) {
        // The name is trimmed and upper-cased, so " number " gives 1. Null or an unknown name
        // throws instead of returning null.
        Integer code = typeName == null ? null : DATA_TYPES.get(typeName.trim().toUpperCase());
        if (code == null) {
            throw new IllegalArgumentException("unknown cell data type: " + typeName);
        }
        return code;
    }

    public Integer getRow() {
        return row;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public Integer getCol() {
        return col;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public void setData(String data) {
        this.data = data;
    }

    public Integer getDataType() {
        return dataType;
    }

    public void setDataType(Integer dataType) {
        this.dataType = dataType;
    }

    /** Never null: "" for a cell without formula. */
    @Override
    public String getGenerateFormat() {
        return generateFormat == null ? "" : generateFormat;
    }

    public void setGenerateFormat(String generateFormat) {
        this.generateFormat = generateFormat;
    }

    @Override
    public String getPersistFormat() {
        return persistFormat;
    }

    public void setPersistFormat(String persistFormat) {
        this.persistFormat = persistFormat;
    }

    public String getMutiOptionItemKey() {
        return mutiOptionItemKey;
    }

    public void setMutiOptionItemKey(String mutiOptionItemKey) {
        this.mutiOptionItemKey = mutiOptionItemKey;
    }

    @JSONField(unwrapped = true)
    public Map<String, Object> getExtra() {
        return extra;
    }

    @Override
    public void processExtra(String key, Object value) {
        // fastjson calls this for each property without a setter, so unknown properties survive a
        // read and write.
        extra.put(key, value);
    }
}
