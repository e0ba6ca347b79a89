package com.renmefen.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads the first sheet of an uploaded workbook (xls or xlsx) as rows of cell strings.
 */
public class ImportExeclUtil {

    /**
     * Used for date-formatted cells only, so they read as Excel shows them.
     */
    private final DataFormatter formatter = new DataFormatter();

    public ImportExeclUtil() {
    }

    /**
     * @param in   the workbook; it is read fully but not closed
     * @param grid true: the sheet is a cell grid read as it is, from its first row, blank rows
     *             included, so positions match the template it was exported from;
     *             false: the sheet is a table with a title row, which is skipped with blank rows,
     *             leaving only the data rows
     * @return rows of cell strings, every row as long as the widest row; a blank cell is ""
     */
    public List<List<String>> read(InputStream in, boolean grid) throws IOException {
        List<List<String>> rows = new ArrayList<List<String>>();
        // WorkbookFactory tells xls from xlsx by the stream's content.
        Workbook workbook = WorkbookFactory.create(in);
        try {
            if (workbook.getNumberOfSheets() == 0) {
                return rows;
            }
            Sheet sheet = workbook.getSheetAt(0);
            int width = 0;
            for (Row row : sheet) {
                // getLastCellNum is the last cell index plus one, and -1 for a row without cells,
                // so the width is never negative.
                width = Math.max(width, row.getLastCellNum());
            }
            // Grid mode starts at row 0 even when the first stored row is later, so leading blank
            // rows are kept; table mode skips the first stored row as the title.
            int first = grid ? 0 : sheet.getFirstRowNum() + 1;
            // getLastRowNum is the last row's index, so it is included.
            for (int r = first; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                List<String> values = new ArrayList<String>(width);
                boolean blank = true;
                for (int c = 0; c < width; c++) {
                    // A row the sheet does not store reads as all "" and counts as blank.
                    String value = row == null ? "" : cellText(row.getCell(c));
                    if (!value.isEmpty()) {
                        blank = false;
                    }
                    values.add(value);
                }
                // Only table mode drops rows whose cells are all "".
                if (grid || !blank) {
                    rows.add(values);
                }
            }
            return rows;
        } finally {
            // Closed on every path, the early return included; the stream itself is left open.
            workbook.close();
        }
    }

    private String cellText(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA) {
            // Formulas are read by their cached result; nothing is recalculated.
            type = cell.getCachedFormulaResultType();
        }
        switch (type) {
            case STRING:
                return cell.getStringCellValue().trim();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return formatter.formatCellValue(cell).trim();
                }
                // Plain digits, no grouping or exponent: 1234.5 stays "1234.5", 12.0 becomes "12".
                return new BigDecimal(Double.toString(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                // Booleans read as "true" or "false".
                return String.valueOf(cell.getBooleanCellValue());
            default:
                // Blank, error and any other cell type read as "".
                return "";
        }
    }
}
