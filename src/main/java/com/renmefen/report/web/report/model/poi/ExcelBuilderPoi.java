/*
 * Turns a ReportEntry's cell grid into a one-sheet .xls workbook held by the instance, so build
 * must run before write and each build replaces the previous workbook. Cells go to their own
 * row/col when set, otherwise to their grid position. A value becomes a number when it is a
 * Number, or numeric text in a formula or input cell; otherwise it is written as text.
 */
package com.renmefen.report.web.report.model.poi;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.renmefen.report.web.report.model.json.Cell;
import com.renmefen.report.web.report.model.json.ReportEntry;

/**
 * Writes a report layout with its data as an .xls workbook: one sheet, each cell's data at its
 * row/col (its grid position when unset). Figures of formula cells are written as numbers.
 */
public class ExcelBuilderPoi {

    /**
     * Plain decimal text with an optional minus, fraction and exponent: "-12.5e3" matches, while
     * "1,000" and ".5" do not.
     */
    private static final Pattern NUMBER = Pattern.compile("^-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?$");

    private HSSFWorkbook workbook;

    public ExcelBuilderPoi() {
    }

    public void build(ReportEntry entry) {
        workbook = new HSSFWorkbook();
        Sheet sheet = workbook.createSheet("report");
        List<List<CellDataMetaable>> rows = entry.getDataMeta().getCellDataMetas();
        int maxCol = 0;
        for (int i = 0; i < rows.size(); i++) {
            List<CellDataMetaable> cells = rows.get(i);
            for (int j = 0; cells != null && j < cells.size(); j++) {
                CellDataMetaable meta = cells.get(j);
                if (meta == null) {
                    continue;
                }
                int rowIndex = i;
                int colIndex = j;
                if (meta instanceof Cell) {
                    Cell cell = (Cell) meta;
                    // A Cell's own row/col overrides the loop position, so the sheet follows the
                    // numbered positions rather than the list order.
                    rowIndex = cell.getRow() == null ? i : cell.getRow();
                    colIndex = cell.getCol() == null ? j : cell.getCol();
                }
                // Reuses an existing row, because creating it again would replace the cells
                // already written to that row.
                Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
                writeCell(row.createCell(colIndex), meta);
                maxCol = Math.max(maxCol, colIndex);
            }
        }
        // Widths are in 1/256 of a character, so every column from 0 to the largest index written
        // gets a width of 16 characters.
        for (int c = 0; c <= maxCol; c++) {
            sheet.setColumnWidth(c, 16 * 256);
        }
    }

    private static void writeCell(org.apache.poi.ss.usermodel.Cell target, CellDataMetaable meta) {
        Object data = meta.getData();
        // Null data leaves the created POI cell blank.
        if (data == null) {
            return;
        }
        String text = data.toString();
        // Only formula or input cells have numeric text converted, so "007" in a plain text cell
        // stays text with its leading zeros.
        boolean figure = !isEmpty(meta.getGenerateFormat()) || !isEmpty(meta.getPersistFormat());
        if (data instanceof Number) {
            target.setCellValue(((Number) data).doubleValue());
        } else if (figure && NUMBER.matcher(text.trim()).matches()) {
            target.setCellValue(Double.parseDouble(text.trim()));
        } else {
            target.setCellValue(text);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Writes the built workbook to the stream (the stream is left open). */
    public void write(OutputStream out) throws IOException {
        if (workbook == null) {
            throw new IllegalStateException("build must be called before write");
        }
        workbook.write(out);
    }
}
