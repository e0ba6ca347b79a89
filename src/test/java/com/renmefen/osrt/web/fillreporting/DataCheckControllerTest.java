/*
 * Runs the data-check endpoints for report R1 over fixed organs and checks both the returned
 * failures and the status rows written to osrt_rep_status. The @Before method defines an inner, a
 * join and a sensitive formula on index set S1 and seeds A, B and C figures per organ on D.
 * doCheck and doTotalCheck read them back, while the last test posts a result JSON and reads the
 * page and the exported workbook.
 */
package com.renmefen.osrt.web.fillreporting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renmefen.osrt.web.WebTestBase;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

public class DataCheckControllerTest extends WebTestBase {

    /**
     * Figures and status rows use this month-end date while requests send a mid-month date of the
     * same month; the tests rely on the request resolving to these rows.
     */
    private static final String D = "20240331";

    @Before
    public void data() {
        report("R1", "月报一", 2, "pboc");
        jdbc.update("INSERT INTO rpt_dataset (indexset_code, indexset_name) VALUES ('S1', '指标集一')");
        // Inner rule S1.A.F1 = 2 × S1.B.F1 with threshold [0,2]; the join rule is C > B and the
        // sensitive rule B < 100.
        formula("R1", "000000", "S1", "A", "F1", "checkformula", "inner", "=", "S1.B.F1*2", "[0,2]");
        formula("R1", "000000", "S1", "C", "F1", "checkformula", "join", ">", "{R1}.S1.B.F1", null);
        formula("R1", "000000", "S1", "B", "F1", "checkformula", "sensitive", "<", "100", null);
        // Each row is an organ followed by its A, B and C values in that order; 100000 and 110000
        // hold only A.
        String[][] figures = {{"000000", "15", "5", "15"}, {"100000", "1"}, {"110000", "1"}, {"200000", "6", "3", "13"},
                {"300000", "7", "3", "13"}};
        for (String[] f : figures) {
            for (int i = 1; i < f.length; i++) {
                figure(f[0], "S1", "ABC".substring(i - 1, i), "F1", D, Double.parseDouble(f[i]));
            }
        }
    }

    private JSONObject check(String type) throws Exception {
        return callJson(post("/osrt/dataCheck/doCheck").param("date", "2024-03-15").param("reportCodes", "R1")
                .param("organCodes", "000000,200000,300000").param("treeId", "1").param("checkType", type)).getJSONObject("data");
    }

    private String status(String organ, String type) {
        return jdbc.queryForObject("SELECT status FROM osrt_rep_status WHERE organ_code = ? AND report_code = 'R1' "
                + "AND report_date = ? AND operatio_type = ?", String.class, organ, D, type);
    }

    @Test
    public void doCheckListsFailuresOutsideThresholdAndRefusesUnknownType() throws Exception {
        assertTrue(call(get("/osrt/dataCheck")).contains("人行报表"));
        JSONArray errors = check("inner").getJSONArray("errorCheck");
        // Only 000000 fails the inner rule: A 15 against 2 × 5 = 10 is off by 5, above 2; 200000
        // gives 6 = 6 and 300000 gives 7 against 6, within 2.
        assertEquals(1, errors.size());
        JSONObject e = errors.getJSONObject(0);
        assertEquals("000000", e.getString("organCode"));
        assertEquals("总行", e.getString("organName"));
        assertEquals(5, e.getDoubleValue("interval"), 0);
        assertEquals(15, e.getDoubleValue("formulaValue"), 0);
        assertEquals(10, e.getDoubleValue("rightValue"), 0);
        assertEquals("指标集一.A.F1=指标集一.B.F1*2", e.getString("allFormulaExplain"));
        // Status 42 marks a failed inner check and 41 a passed one.
        assertEquals("42", status("000000", "INNERCHECK"));
        assertEquals("41", status("200000", "INNERCHECK"));
        assertEquals("41", status("300000", "INNERCHECK"));
        // An unknown type fails the request, and its message arrives as the thrown exception's
        // cause.
        Exception refused = assertThrows(Exception.class, () -> check("bogus"));
        assertEquals("错误的校验类型", refused.getCause().getMessage());
    }

    @Test
    public void levellingIs45OnlyWhenInnerJoinAndSensitiveChecksAllPass() throws Exception {
        check("inner");
        // Levelling stays 46 while any of the three checks has not passed for the organ.
        assertEquals("46", status("200000", "LEVELING"));
        check("join");
        assertEquals("46", status("200000", "LEVELING"));
        check("sensitive");
        // C exceeds B and B is under 100 for every checked organ, so join gives 43 and sensitive
        // gives 47, and 200000's levelling becomes 45; 000000 stays 46 after its failed inner
        // check.
        assertEquals("43", status("200000", "JOINCHECK"));
        assertEquals("47", status("200000", "SENSITIVECHECK"));
        assertEquals("45", status("200000", "LEVELING"));
        assertEquals("46", status("000000", "LEVELING"));
    }

    @Test
    public void doTotalCheckListsOrgansDifferingFromTheirChildrensSum() throws Exception {
        jdbc.update("INSERT INTO osrt_total_check (report_code, formulas) VALUES ('R1', '[\"S1.A.F1\"]')");
        jdbc.update("DELETE FROM rpt_index_data WHERE item_id = 'A'");
        // 000000 holds 100.1 + 200.2 (a double sum gives 300.29999999999995); 110000 has nothing for 100000's 100.1.
        figure("000000", "S1", "A", "F1", D, 300.3);
        figure("100000", "S1", "A", "F1", D, 100.1);
        figure("200000", "S1", "A", "F1", D, 200.2);
        JSONArray r = callJson(post("/osrt/dataCheck/doTotalCheck").param("date", "2024-03-15").param("reportCodes", "R1")
                .param("organCodes", "000000,100000,200000").param("treeId", "1")).getJSONObject("data").getJSONArray("errorResult");
        assertEquals(1, r.size());
        assertEquals("100000", r.getJSONObject(0).getString("organCode"));
        assertEquals(100.1, r.getJSONObject(0).getDoubleValue("formulaValue"), 0);
        // 100000 holds 100.1 while its only child 110000 has no A row left, so the child shows 0;
        // 000000's near-equal sum is not flagged.
        JSONArray children = r.getJSONObject(0).getJSONArray("childrens");
        assertEquals(1, children.size());
        assertEquals("110000", children.getJSONObject(0).getString("code"));
        assertEquals(0, children.getJSONObject(0).getDoubleValue("value"), 0);
    }

    @Test
    public void checkResultPageAndExportedWorkbook() throws Exception {
        String results = "[{\"reportName\":\"月报一\",\"organName\":\"总行\",\"fullFormula\":\"S1.A.F1=S1.B.F1*2\","
                + "\"formulaValue\":15.0,\"rightValue\":10.0,\"interval\":5.0,\"thresholdValue\":\"[0,2]\"}]";
        String page = call(post("/osrt/dataCheck/checkResult").param("checkResult", results).param("organCodes", "000000")
                .param("organNames", "总行").param("reportCodes", "R1").param("reportNames", "月报一")
                .param("checkType", "inner").param("treeId", "1"));
        // The page shows the organ cells and echoes the posted results.
        assertTrue(page.contains("<td>000000</td><td>总行</td>") && page.contains(results));
        MockHttpServletResponse response = mvc.perform(post("/osrt/dataCheck/exportCheckResult").param("checkResults", results))
                .andReturn().getResponse();
        assertTrue(response.getHeader("Content-disposition").endsWith(".xlsx"));
        byte[] book = response.getContentAsByteArray();
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(book))) {
            // Row 1 follows the header; report name is in column 0, the full formula in column 4
            // and the interval in column 8.
            Row row = wb.getSheetAt(0).getRow(1);
            assertEquals("月报一", row.getCell(0).getStringCellValue());
            assertEquals("S1.A.F1=S1.B.F1*2", row.getCell(4).getStringCellValue());
            assertEquals(5, row.getCell(8).getNumericCellValue(), 0);
        }
    }
}
