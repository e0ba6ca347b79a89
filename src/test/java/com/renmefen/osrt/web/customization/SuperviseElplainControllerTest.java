/*
 * Uploads a supervision-explanation workbook built in memory and reads one explanation back by its
 * formula. Rows are stored from an .xlsx upload, and the lookup adds index set, item and metric
 * names taken from rpt_dataset, rpt_dimension and rpt_metric.
 */
package com.renmefen.osrt.web.customization;

import com.alibaba.fastjson.JSONObject;
import com.renmefen.osrt.web.WebTestBase;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

public class SuperviseElplainControllerTest extends WebTestBase {

    /**
     * Builds an .xlsx with one sheet, each row from one string array and each value as a string
     * cell.
     */
    private static byte[] sheet(String[]... rows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet s = wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = s.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    @Test
    public void uploadStoresRowsAndExplanationIsShownWithNames() throws Exception {
        jdbc.update("INSERT INTO rpt_dataset (indexset_code, indexset_name) VALUES ('G01', '资产负债')");
        jdbc.update("INSERT INTO rpt_dimension (indexset_code, item_code, item_name) VALUES ('G01', 'L1', '贷款')");
        jdbc.update("INSERT INTO rpt_metric (indexset_code, target_code, target_name) VALUES ('G01', 'BAL', '余额')");
        // A header row, then two data rows; item L2 has no rpt_dimension row.
        byte[] xlsx = sheet(new String[]{"指标", "项目", "属性", "版本", "说明"},
                new String[]{"G01", "L1", "BAL", "v1", "贷款余额说明"}, new String[]{"G01", "L2", "BAL", "v1", "存款"});
        String url = "/osrt/superviseElplain/uploadFile";
        // The same .xlsx bytes under an .xls name are refused, so the file name decides the
        // accepted format.
        JSONObject wrong = callJson(multipart(url).file(new MockMultipartFile("superviseFile", "e.xls", null, xlsx)));
        assertFalse(wrong.getBooleanValue("success"));
        assertEquals("文件格式错误", wrong.getString("msg"));
        assertTrue(callJson(multipart(url).file(new MockMultipartFile("superviseFile", "e.xlsx", null, xlsx)))
                .getBooleanValue("success"));
        // Both data rows are stored, including L2 with no known item, but not the header.
        assertEquals(Integer.valueOf(2), jdbc.queryForObject("SELECT COUNT(*) FROM osrt_supervise_explain", Integer.class));

        // The formula is index set, item and metric joined by dots.
        JSONObject explain = callJson(get("/osrt/superviseElplain/getFormulaSuperviseElplain").param("formula", "G01.L1.BAL"))
                .getJSONObject("data").getJSONObject("superviseExplain");
        assertEquals("资产负债", explain.getString("indexName"));
        assertEquals("贷款", explain.getString("itemName"));
        assertEquals("余额", explain.getString("targetName"));
        assertEquals("贷款余额说明", explain.getString("explain"));
        assertEquals("v1", explain.getString("version"));
    }
}
