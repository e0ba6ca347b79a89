/*
 * Writes a list of beans or maps into a one-sheet xlsx workbook. Header cells come from headerMap
 * entry 0, and each object becomes one row whose cells are read by property name, either as a Map
 * key or through a getter. The getters of clazz are introspected once; an object of another class
 * falls back to its own introspection and then to a public get/is method. Each written text widens
 * its column's recorded width, and the widths are applied only after all rows are written. The
 * workbook is returned without being written out or closed.
 */
package com.renmefen.common.utils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds an xlsx workbook of beans: the header row, then one row per bean.
 */
public class ExportExcelUtil {

    /**
     * Width bounds in characters, applied after widen adds two characters of padding.
     */
    private static final int MIN_COLUMN_CHARS = 10;
    private static final int MAX_COLUMN_CHARS = 60;

    /**
     * @param clazz     the bean class; each column's value is read through the getter of its property
     * @param objs      the beans (Maps are read by key), one row each
     * @param headerMap the header row under row number 0; its beans are the columns
     * @param sheetName name of the single sheet
     */
    @SuppressWarnings("rawtypes")
    public static XSSFWorkbook createExcelFile(Class clazz, List objs, Map<Integer, List<ExcelBean>> headerMap,
                                               String sheetName)
            throws IntrospectionException, IllegalAccessException, InvocationTargetException {
        XSSFWorkbook workbook = new XSSFWorkbook();
        // A null or blank name becomes "Sheet1"; createSafeSheetName replaces characters Excel
        // forbids in sheet names and shortens long names.
        String safeName = WorkbookUtil.createSafeSheetName(sheetName == null || sheetName.trim().isEmpty() ? "Sheet1" : sheetName);
        Sheet sheet = workbook.createSheet(safeName);

        // Created once and shared by every header cell, because each createCellStyle call adds a
        // new style to the workbook.
        CellStyle headStyle = workbook.createCellStyle();
        Font headFont = workbook.createFont();
        headFont.setBold(true);
        headStyle.setFont(headFont);
        headStyle.setAlignment(HorizontalAlignment.CENTER);

        // The header row (row number 0), one column per bean.
        List<ExcelBean> columns = headerMap == null ? null : headerMap.get(0);
        // Without headerMap or its entry 0 the header row is still created but stays empty, and
        // the data rows get no cells.
        if (columns == null) {
            columns = new ArrayList<ExcelBean>();
        }
        Map<Integer, Integer> widths = new HashMap<Integer, Integer>();
        int rowIndex = 0;
        // The post-increment leaves rowIndex at 1, so the first bean goes directly under the
        // header.
        Row head = sheet.createRow(rowIndex++);
        for (int col = 0; col < columns.size(); col++) {
            ExcelBean bean = columns.get(col);
            Cell cell = head.createCell(col);
            cell.setCellValue(bean.getHeadTextName() == null ? "" : bean.getHeadTextName());
            cell.setCellStyle(headStyle);
            widen(widths, col, bean.getHeadTextName());
        }

        // A null clazz gives an empty map, so each bean is then looked up through its own class.
        Map<String, Method> getters = getters(clazz);
        if (objs != null) {
            for (Object obj : objs) {
                Row row = sheet.createRow(rowIndex++);
                for (int col = 0; col < columns.size(); col++) {
                    // A property that a non-Map object cannot read throws IntrospectionException
                    // and stops the whole export.
                    Object value = readProperty(obj, columns.get(col).getPropertyName(), getters);
                    Cell cell = row.createCell(col);
                    setValue(cell, value);
                    widen(widths, col, value == null ? null : value.toString());
                }
            }
        }
        for (Map.Entry<Integer, Integer> width : widths.entrySet()) {
            // Width is set in units of 1/256 character: 12 characters become 3072, and the maximum
            // of 60 becomes 15360.
            sheet.setColumnWidth(width.getKey(), width.getValue() * 256);
        }
        return workbook;
    }

    private static Map<String, Method> getters(Class<?> clazz) throws IntrospectionException {
        Map<String, Method> getters = new HashMap<String, Method>();
        if (clazz == null) {
            return getters;
        }
        BeanInfo info = Introspector.getBeanInfo(clazz);
        for (PropertyDescriptor descriptor : info.getPropertyDescriptors()) {
            // Write-only properties have no read method and are left out of the map.
            if (descriptor.getReadMethod() != null) {
                getters.put(descriptor.getName(), descriptor.getReadMethod());
            }
        }
        return getters;
    }

    private static Object readProperty(Object obj, String property, Map<String, Method> getters)
            throws IntrospectionException, IllegalAccessException, InvocationTargetException {
        if (obj == null || property == null) {
            return null;
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).get(property);
        }
        Method getter = getters.get(property);
        // The isInstance check keeps a getter of clazz from being invoked on an object of an
        // unrelated class, where invoke would fail.
        if (getter == null || !getter.getDeclaringClass().isInstance(obj)) {
            // A bean of another class than the one given: look its property up itself.
            getter = getters(obj.getClass()).get(property);
        }
        if (getter == null) {
            // A Boolean "is" getter is not a bean property to the Introspector.
            getter = plainGetter(obj.getClass(), property);
        }
        if (getter == null) {
            throw new IntrospectionException("No readable property '" + property + "' in " + obj.getClass().getName());
        }
        return getter.invoke(obj);
    }

    private static Method plainGetter(Class<?> type, String property) {
        if (property.isEmpty()) {
            return null;
        }
        // For "amount" this tries getAmount and then isAmount; getMethod finds only public
        // methods, inherited ones included.
        String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (String name : new String[]{"get" + suffix, "is" + suffix}) {
            try {
                Method method = type.getMethod(name);
                // A void method of that name is skipped, since it yields no value to show.
                if (method.getReturnType() != void.class) {
                    return method;
                }
            } catch (NoSuchMethodException e) {
                // try the next form
            }
        }
        return null;
    }

    private static void setValue(Cell cell, Object value) {
        if (value == null) {
            // A null value leaves the cell blank instead of writing the text "null".
            cell.setBlank();
        } else if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // NaN and the infinities are written as their text ("NaN", "Infinity") instead of as a
            // numeric cell value.
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                cell.setCellValue(value.toString());
            } else {
                cell.setCellValue(number);
            }
        } else if (value instanceof Boolean) {
            cell.setCellValue(((Boolean) value).booleanValue());
        } else if (value instanceof Date) {
            // Dates go in as text in yyyy-MM-dd HH:mm:ss, not as Excel date values, so no date
            // cell style is needed.
            cell.setCellValue(DateFormatUtils.format((Date) value, DateUtils.DATE_TIME_PATTERN));
        } else {
            cell.setCellValue(value.toString());
        }
    }

    /** Keeps the widest text of each column, in characters (CJK characters count double). */
    private static void widen(Map<Integer, Integer> widths, int col, String text) {
        int chars = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                // Any char above 0xff counts as two: "合计" measures 4, while "ab" measures 2.
                chars += text.charAt(i) > 0xff ? 2 : 1;
            }
        }
        // Pad by 2, then clamp: "abc" gives 5 and is raised to 10, and a 100-character text gives
        // 60.
        chars = Math.max(MIN_COLUMN_CHARS, Math.min(MAX_COLUMN_CHARS, chars + 2));
        Integer old = widths.get(col);
        // Widths only grow, so each column keeps the width of its widest text, header included.
        if (old == null || old.intValue() < chars) {
            widths.put(col, chars);
        }
    }
}
