package com.renmefen.report.web.report.model.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.deserializer.ExtraProcessable;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;

/**
 * The cell grid of a report layout: rows of cells by column (read from JSON as Cell objects).
 */
public class DataMeta implements ExtraProcessable {

    /**
     * The type is the engine's interface, but the JSON setter fills it only with Cell objects.
     */
    private List<List<CellDataMetaable>> cellDataMetas = new ArrayList<List<CellDataMetaable>>();
    private Map<String, Object> extra = new LinkedHashMap<String, Object>();

    public DataMeta() {
    }

    public List<List<CellDataMetaable>> getCellDataMetas() {
        return cellDataMetas;
    }

    /** JSON reading: the rows as Cell objects (a missing cell becomes an empty one). */
    @JSONField(name = "cellDataMetas")
    public void setCells(List<List<Cell>> rows) {
        List<List<CellDataMetaable>> grid = new ArrayList<List<CellDataMetaable>>();
        if (rows != null) {
            for (List<Cell> row : rows) {
                List<CellDataMetaable> cells = new ArrayList<CellDataMetaable>();
                // A null row becomes an empty row and a null cell an empty Cell, so later rows and
                // columns keep their indexes.
                if (row != null) {
                    for (Cell cell : row) {
                        cells.add(cell == null ? new Cell() : cell);
                    }
                }
                grid.add(cells);
            }
        }
        this.cellDataMetas = grid;
        // Numbering right after reading makes row and col equal the grid position.
        numberCells();
    }

    /** Sets each Cell's row/col to its position in the grid. */
    void numberCells() {
        for (int i = 0; i < cellDataMetas.size(); i++) {
            List<CellDataMetaable> row = cellDataMetas.get(i);
            for (int j = 0; row != null && j < row.size(); j++) {
                if (row.get(j) instanceof Cell) {
                    ((Cell) row.get(j)).setRow(i);
                    ((Cell) row.get(j)).setCol(j);
                }
            }
        }
    }

    @JSONField(unwrapped = true)
    public Map<String, Object> getExtra() {
        return extra;
    }

    @Override
    public void processExtra(String key, Object value) {
        // Unknown properties of dataMeta are kept for writing back.
        extra.put(key, value);
    }
}
