/*
 * Covers the fill-reporting endpoints for the monthly report FR5: loading and exporting filled
 * data, importing a workbook, saving fill explanations, and running inner, join, total and cycle
 * checks that level a passing report. Fixture figures are stored at the month end D for three
 * organs. Organ 100000 is kept inconsistent so that its checks fail, and 200000 consistent so that
 * its checks pass. The helpers check(), lamps() and column() pull the parts of each JSON reply
 * that the assertions compare.
 */
package com.renmefen.osrt.web.fillreporting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renmefen.common.utils.ImportExeclUtil;
import com.renmefen.osrt.web.WebTestBase;
import com.renmefen.osrt.web.fillreporting.builder.CheckFormulaBuilderInHook;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

public class FillreportingControllerTest extends WebTestBase {

    private static final String URL = "/osrt/fillreporting/";
    /**
     * Month end that every fixture figure and mid-month request date resolves to.
     */
    private static final String D = "20240131";

    /** Report FR5 (monthly): 存款 S1.A1.F1, 贷款 S1.A2.F1 (input cells), 合计 S1.A3.F1 = A1 + A2. */
    @Before
    public void data() {
        report("FR5", "资产负债表", 2, "pboc");
        // Format rows 1 and 2 carry a persistFormat and are the input cells. Row 3 has only a
        // generateFormat.
        format("FR5", "{\"indexSets\":[\"S1\"],\"dataMeta\":{\"cellDataMetas\":[[{\"row\":0,\"col\":0,\"data\":\"项目\"},"
                + "{\"row\":0,\"col\":1,\"data\":\"余额\"}],[{\"row\":1,\"col\":0,\"data\":\"存款\"},{\"row\":1,\"col\":1,"
                + "\"generateFormat\":\"S1.A1.F1\",\"persistFormat\":\"S1.A1.F1\"}],[{\"row\":2,\"col\":0,\"data\":\"贷款\"},"
                + "{\"row\":2,\"col\":1,\"generateFormat\":\"S1.A2.F1\",\"persistFormat\":\"S1.A2.F1\"}],[{\"row\":3,\"col\":0,"
                + "\"data\":\"合计\"},{\"row\":3,\"col\":1,\"generateFormat\":\"S1.A3.F1\"}]]}}");
        // Names used when formulas are explained: 指标集一 for S1, the dimension names for A1 to A3,
        // and 余额 for F1.
        jdbc.update("INSERT INTO rpt_dataset (indexset_code, indexset_name) VALUES ('S1', '指标集一')");
        jdbc.update("INSERT INTO rpt_dimension VALUES ('S1', 'A1', '存款'), ('S1', 'A2', '贷款'), ('S1', 'A3', '合计')");
        jdbc.update("INSERT INTO rpt_metric VALUES ('S1', 'F1', '余额')");
        // 100000 is deliberately inconsistent, 100+50 against a stored total of 160. 200000 is
        // consistent, 10+5 = 15.
        figure("100000", "S1", "A1", "F1", D, 100);
        figure("100000", "S1", "A2", "F1", D, 50);
        figure("100000", "S1", "A3", "F1", D, 160);
        figure("110000", "S1", "A1", "F1", D, 40);
        figure("200000", "S1", "A1", "F1", D, 10);
        figure("200000", "S1", "A2", "F1", D, 5);
        figure("200000", "S1", "A3", "F1", D, 15);
        formula("FR5", "000000", "S1", "A3", "F1", "makeformula", null, "=", "S1.A1.F1+S1.A2.F1", null);
        // The inner check A3 = A1+A2 accepts an interval in [0,5]. The join check A1 = FR5's A2
        // doubled accepts [0,1].
        formula("FR5", "000000", "S1", "A3", "F1", "checkformula", "inner", "=", "S1.A1.F1+S1.A2.F1", "[0,5]");
        formula("FR5", "000000", "S1", "A1", "F1", "checkformula", "join", "=", "{FR5}.S1.A2.F1*2", "[0,1]");
    }

    @Test
    public void pagesShowReportPeriodAndReadOnlyMode() throws Exception {
        // The default period 20000101 to 20991231 is expected in the page.
        assertTrue(call(get(URL).param("reportCode", "FR5")).contains("报表期间: 20000101 - 20991231"));
        String only = call(get(URL + "onlyReport"));
        assertTrue(only.contains("(只读)") && only.contains("name=\"isOnlyReport\" value=\"true\""));
    }

    @Test
    public void reportDataIsFilledForOrganAndPeriod() throws Exception {
        String url = URL + "getReportData/FR5/20000101/20991231";
        // The mid-month date resolves to 20240131, which is the date bound into the report's SQL
        // params.
        JSONObject data = callJson(get(url).param("organId", "100000").param("reportDate", "2024-01-15")).getJSONObject("data");
        assertEquals(Arrays.asList("100", "50", "160"), column(data.getJSONObject("reportBody")));
        assertEquals("[\"100000\",\"20240131\"]", data.getJSONArray("reportSql").getJSONObject(0).getString("params"));
        assertEquals("请选择机构和日期", callJson(get(url).param("organId", "").param("reportDate", D)).getString("msg"));
        assertEquals("true", callJson(get(url).param("organId", "100000").param("reportDate", D).param("isOnlyReport", "true"))
                .getJSONObject("data").getJSONObject("reportBody").getJSONObject("params").getString("lockAll"));
    }

    @Test
    public void formatComesWithItsIdAndTheSavedExplanation() throws Exception {
        String url = URL + "getReportFormatAndExplain/100000/FR5/20000101/20991231";
        JSONObject data = callJson(get(url)).getJSONObject("data");
        // The format id joins the report code, start and end with slashes. explain stays null
        // until a row is inserted.
        assertTrue(data.getJSONObject("format").getString("reportFormat").contains("\"reportFormatId\":\"FR5/20000101/20991231\""));
        assertNull(data.get("explain"));
        jdbc.update("INSERT INTO osrt_rep_explain VALUES ('FR5', '[{\"S1.A1.F1\":\"填存款\"}]')");
        assertEquals("[{\"S1.A1.F1\":\"填存款\"}]", callJson(get(url)).getJSONObject("data").getString("explain"));
    }

    @Test
    public void fillExplanationIsSavedThenUpdated() throws Exception {
        assertTrue(call(get(URL + "explain")).contains("机构: 000000"));
        // The first save unescapes the HTML-escaped JSON. The second save replaces it, so a single
        // row remains.
        call(post(URL + "keepFillExplain").param("reportCode", "FR5").param("fillExplain", "[{&quot;S1.A1.F1&quot;:&quot;a&quot;}]"));
        assertEquals("[{\"S1.A1.F1\":\"a\"}]", jdbc.queryForObject("SELECT fill_explain FROM osrt_rep_explain", String.class));
        call(post(URL + "keepFillExplain").param("reportCode", "FR5").param("fillExplain", "[{\"S1.A1.F1\":\"b\"}]"));
        assertEquals(Arrays.asList("[{\"S1.A1.F1\":\"b\"}]"), jdbc.queryForList("SELECT fill_explain FROM osrt_rep_explain", String.class));
        assertEquals("请选择报表！", callJson(post(URL + "keepFillExplain").param("reportCode", "")).getString("msg"));
    }

    @Test
    public void checkCountsFailuresAndLevelsAPassingReport() throws Exception {
        // 200000 passes both checks and no failures are listed. The next call levels both FR5 and
        // FR6, and FR6 gets LEVELING 45 even though it has no formulas.
        assertEquals(0, check("200000").getJSONArray("checkResultList").size());
        report("FR6", "利润表", 2, "pboc");
        callJson(get(URL + "checkReportFormula").param("reportCode", "FR5,FR6").param("organId", "200000").param("reportDate", D)
                .param("treeId", "1"));
        assertEquals(Arrays.asList("FR5", "FR6"), jdbc.queryForList("SELECT report_code FROM osrt_rep_status WHERE organ_code = '200000' "
                + "AND report_date = ? AND operatio_type = 'LEVELING' AND status = '45' ORDER BY report_code", String.class, D));
        // Registers S1.A1.F1 for the total check, plus a cycle check with a cycle of 1 and the
        // range 0 < x < 1. The 80 stored at 20231231 serves as its previous value.
        jdbc.update("INSERT INTO osrt_total_check VALUES ('FR5', '[\"S1.A1.F1\"]')");
        jdbc.update("INSERT INTO osrt_check_cycle (start_region, start_symbol, logical_symbol, end_symbol, end_region, report_code, "
                + "index_set_code, row_code, col_code, cycle) VALUES ('0', '<', '&&', '<', '1', 'FR5', 'S1', 'A1', 'F1', 1)");
        figure("100000", "S1", "A1", "F1", "20231231", 80);
        JSONObject result = check("100000");
        // For 100000, the inner check fails because 160 - (100+50) = 10 exceeds 5. The join check
        // passes because 100 = 50*2. The total check fails once. The cycle ratio traces as (100 -
        // 80) / 80 = 0.25.
        assertEquals(Arrays.asList(1, 0, 0, 1), Arrays.asList(result.get("inner"), result.get("join"), result.get("sensitive"), result.get("totalCheck")));
        JSONArray list = result.getJSONArray("checkResultList");
        assertEquals("S1.A3.F1", list.getJSONObject(0).getString("formula"));
        assertEquals(10.0, list.getJSONObject(0).getDoubleValue("interval"), 0);
        assertEquals("totalCheck", list.getJSONObject(1).getString("checkType"));
        assertEquals(0.25, JSONArray.parseArray(result.getString("checkCycleResult")).getJSONObject(0).getDoubleValue("compareNum"), 0);
        // Only 200000's two LEVELING rows exist, so the failing 100000 was not levelled.
        assertEquals(2, (int) jdbc.queryForObject("SELECT COUNT(*) FROM osrt_rep_status", Integer.class));
    }

    @Test
    public void thresholdBounds() {
        CheckFormulaBuilderInHook c = new CheckFormulaBuilderInHook();
        // Square brackets include a bound and parentheses exclude it. An empty bound yields false
        // in these cases, and so does a null threshold.
        Object[][] cases = {{"[0,5]", 3.0, true}, {"[0,5]", 0.0, true}, {"[0,5]", 5.0, true}, {"(0,5)", 0.0, false},
                {"(0,5)", 5.0, false}, {"(0,5)", 5.5, false}, {"(,)", 0.0, false}, {"[1,]", 0.5, false}, {null, 0.0, false}};
        for (Object[] k : cases) {
            c.setThresholdValue((String) k[0]);
            c.setInterval((Double) k[1]);
            assertEquals(Arrays.toString(k), k[2], c.checkIntervalIsInThresholdValue());
        }
    }

    @Test
    public void formulaInfoGivesTheCellsJoinChecksAndItsExplanation() throws Exception {
        jdbc.update("INSERT INTO osrt_rep_explain VALUES ('FR5', '[{\"S1.A1.F1\":\"填存款\"}]')");
        // The explanation is found by the formula key. The join check is rebuilt as left=right and
        // explained with the set, dimension, metric and report names in place of the codes.
        JSONObject info = callJson(get(URL + "getFormulaInfo").param("formula", "S1.A1.F1").param("reportCode", "FR5").param("organ", "000000"));
        assertEquals("填存款", info.getString("explain"));
        JSONObject join = JSONArray.parseArray(info.getString("checkFormulas")).getJSONObject(0);
        assertEquals("S1.A1.F1={FR5}.S1.A2.F1*2", join.getString("formula"));
        assertEquals("指标集一.存款.余额={资产负债表}.指标集一.贷款.余额*2", join.getString("explain"));
    }

    @Test
    public void joinInfoPageShowsTheUnescapedText() throws Exception {
        // The escaped text is expected unescaped inside the textarea.
        assertTrue(call(post(URL + "getJoinInfo").param("joinInfo", "a&lt;b")).contains(">a<b</textarea>"));
    }

    @Test
    public void detailPageShowsTheMakeFormulaItsExplanationAndLeftValue() throws Exception {
        // Expects A3's make formula, its named form, and 100000's stored left value 160.
        String page = call(get(URL + "goDetail").param("formula", "S1.A3.F1").param("organCode", "100000").param("date", D));
        assertTrue(page.contains("<td>S1.A1.F1+S1.A2.F1</td>") && page.contains("<td>指标集一.存款.余额+指标集一.贷款.余额</td>")
                && page.contains("<td>160.0</td>"));
    }

    @Test
    public void relatedFormulasOfARightSide() throws Exception {
        // The right value is 100 + 160 = 260. A3 is related because its make formula uses A1.
        JSONObject data = callJson(get(URL + "getFormulDetail").param("rightFormula", "S1.A1.F1+S1.A3.F1")
                .param("organCode", "100000").param("date", D)).getJSONObject("data");
        assertEquals(260.0, data.getDoubleValue("rightValue"), 0);
        assertEquals("S1.A3.F1", data.getJSONArray("relatedFormula").getJSONObject(0).getString("leftFormula"));
    }

    @Test
    public void organDetailPageAndValuesByOrgan() throws Exception {
        // 100000's value of the formula is 100 + 50 = 150.
        String page = call(get(URL + "goOrganDetail").param("formula", "S1.A1.F1+S1.A2.F1").param("organCode", "100000")
                .param("date", D).param("treeId", "1"));
        assertTrue(page.contains("<td>100000</td><td>一分行</td><td>150.0</td>"));
        JSONObject data = callJson(get(URL + "getFormulDetailByOrgan").param("formula", "S1.A1.F1").param("organCode", "100000")
                .param("date", D).param("treeId", "1")).getJSONObject("data");
        // The children total is 110000's 40. The second listed organ value is 一分行营业部.
        assertEquals(40.0, data.getDoubleValue("childrenTotal"), 0);
        assertEquals("一分行营业部", data.getJSONArray("organValues").getJSONObject(1).getString("organName"));
    }

    @Test
    public void exportGivesTheFilledReportAsXls() throws Exception {
        MockHttpServletResponse response = mvc.perform(get(URL + "exportExcel").param("reportCode", "FR5")
                .param("organId", "100000").param("reportDate", D)).andReturn().getResponse();
        // The workbook read back follows the format's rows, so row 3 holds the total label and
        // 160.
        assertTrue(response.getHeader("Content-disposition").endsWith(".xls"));
        List<List<String>> rows = new ImportExeclUtil().read(new ByteArrayInputStream(response.getContentAsByteArray()), true);
        assertEquals(Arrays.asList("合计", "160"), rows.get(3));
    }

    @Test
    public void importPutsUploadedValuesIntoInputCellsOnly() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        Sheet sheet = wb.createSheet();
        // Column 1 of rows 0 to 3 gets 7, 8, 9 and 10.
        for (int i = 0; i < 4; i++) {
            sheet.createRow(i).createCell(1).setCellValue(7 + i);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        wb.write(bytes);
        JSONObject entry = callJson(multipart(URL + "importExcel/FR5/100000/" + D)
                .file(new MockMultipartFile("file", "r.xls", null, bytes.toByteArray()))).getJSONObject("data").getJSONObject("entry");
        // Only rows 1 and 2 take the uploaded 8 and 9. The computed total keeps 160, and the
        // stored A1 stays 100, so the import is seen only in the returned entry.
        assertEquals(Arrays.asList("8", "9", "160"), column(entry.getJSONObject("reportBody")));
        assertEquals(100.0, figureValue("100000", "S1", "A1", "F1", D), 0);
    }

    @Test
    public void relatedValuesOfPreviousFirstAndLastYearsPeriod() throws Exception {
        // The previous period 20231231 gives 90. January is the year's first period, so the
        // year-first value is the current 100. 20230131 is the same period last year.
        figure("100000", "S1", "A1", "F1", "20231231", 90);
        figure("100000", "S1", "A1", "F1", "20230131", 70);
        JSONObject result = callJson(get(URL + "getFormulaRelatedValues").param("formula", "S1.A1.F1").param("reportCode", "FR5")
                .param("organ", "100000").param("date", D)).getJSONObject("data").getJSONObject("result");
        assertEquals(Arrays.asList(90.0, 100.0, 70.0), Arrays.asList(result.getDouble("prevValue"),
                result.getDouble("yearFirstValue"), result.getDouble("prevYearWithStageValue")));
    }

    @Test
    public void checkResultExportLeavesTotalChecksOut() throws Exception {
        jdbc.update("INSERT INTO osrt_total_check VALUES ('FR5', '[\"S1.A1.F1\"]')");
        // 100000's result list holds the failed inner check and the total check.
        String results = check("100000").getString("checkResultList");
        MockHttpServletResponse response = mvc.perform(post(URL + "exportCheckResult").param("treeId", "1").param("reportCode", "FR5")
                .param("organId", "100000").param("reportDate", D).param("checkResults", results)).andReturn().getResponse();
        assertTrue(response.getHeader("Content-disposition").contains(".xls"));
        List<List<String>> rows = new ImportExeclUtil().read(new ByteArrayInputStream(response.getContentAsByteArray()), true);
        // A header row plus one data row, the inner check labelled 表内校验. The total check entry is
        // left out of the export.
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("指标集一.合计.余额", "表内校验"), rows.get(1).subList(0, 2));
    }

    @Test
    public void statusLamps() throws Exception {
        // Seven lamps, all gray with no status rows. The MAKE, POOL and LEVELING rows plus a data
        // log turn lamps 0, 2 and 3 red, and submitting the report turns lamp 4 red.
        assertEquals("[gray, gray, gray, gray, gray, gray, gray]", lamps());
        jdbc.update("INSERT INTO osrt_rep_status VALUES ('300000', 'FR5', ?, 'MAKE', '21'), ('300000', 'FR5', ?, 'POOL', '32'),"
                + " ('300000', 'FR5', ?, 'LEVELING', '45')", D, D, D);
        jdbc.update("INSERT INTO rpt_data_log (id, organ_id, report_code, data_date) VALUES ('L5', '300000', 'FR5', ?)", D);
        assertEquals("[red, gray, red, red, gray, gray, gray]", lamps());
        call(post("/osrt/reportProcess/submitReport").param("str", "[{\"organCode\":\"300000\",\"reportCode\":\"FR5\",\"reportDate\":\"" + D + "\"}]"));
        assertEquals("red", lamps().split(", ")[4]);
    }

    private String lamps() throws Exception {
        // Returns the lamp colours in order as one bracketed string, so a whole state compares in
        // a single assertion.
        JSONArray status = callJson(get(URL + "getReportStatus").param("organ", "300000").param("repCode", "FR5").param("date", "2024-01-31"))
                .getJSONObject("data").getJSONArray("reportStatus");
        String[] colors = new String[status.size()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = status.getJSONObject(i).getString("color");
        }
        return Arrays.toString(colors);
    }

    private JSONObject check(String organ) throws Exception {
        // Runs the FR5 check at D for one organ and returns the result object holding the counts
        // and lists.
        return callJson(get(URL + "checkReportFormula").param("reportCode", "FR5").param("organId", organ).param("reportDate", D)
                .param("treeId", "1")).getJSONObject("data").getJSONObject("result");
    }

    /** data of the value column, rows 1 to 3 */
    private static List<String> column(JSONObject body) {
        // Row 0 is the header, so column 1 of rows 1 to 3 holds A1, A2 and A3.
        JSONArray rows = body.getJSONObject("dataMeta").getJSONArray("cellDataMetas");
        return Arrays.asList(rows.getJSONArray(1).getJSONObject(1).getString("data"),
                rows.getJSONArray(2).getJSONObject(1).getString("data"), rows.getJSONArray(3).getJSONObject(1).getString("data"));
    }
}
