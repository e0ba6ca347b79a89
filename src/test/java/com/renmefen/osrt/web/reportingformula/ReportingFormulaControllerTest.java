/*
 * Tests the formula maintenance endpoints under /osrt/reportingFormula against fixtures rebuilt
 * before every test. The fixtures are index set G01, report R01 and two formulas on R01: a make
 * formula and a check formula. The tests cover the listing page and its paging, which is limited
 * to the user's reports, and the choice of maintenance page by formula_type. They also cover
 * getReportFormula, which rewrites a stored report format so that input cells with formulas get a
 * dropdown.
 */
package com.renmefen.osrt.web.reportingformula;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renmefen.osrt.web.WebTestBase;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

public class ReportingFormulaControllerTest extends WebTestBase {

    private static final String URL = "/osrt/reportingFormula";

    /**
     * JUnit runs this before each test. The make formula's left side is G01.L3.BAL, and the check
     * formula compares G01.L1.BAL <= G01.L2.BAL.
     */
    @Before
    public void data() {
        jdbc.update("INSERT INTO rpt_dataset (indexset_code, indexset_name) VALUES ('G01', '资产负债')");
        report("R01", "月报", 2, "pboc");
        formula("R01", "000000", "G01", "L3", "BAL", "makeformula", null, null, "G01.L1.BAL/G01.L2.BAL", null);
        formula("R01", "000000", "G01", "L1", "BAL", "checkformula", "inner", "<=", "G01.L2.BAL", null);
    }

    @Test
    public void listingPageAndPagedFormulasOfTheUsersReports() throws Exception {
        assertTrue(call(get(URL)).contains("<td>G01</td><td>资产负债</td>"));
        // With pageSize 1, total still counts both formulas while list holds one. The first entry
        // is the make formula, joined with its index set name and report name.
        JSONObject page = callJson(get(URL + "/getFormulaListting").param("pageNum", "1").param("pageSize", "1"));
        assertEquals(2, page.getIntValue("total"));
        JSONObject first = page.getJSONArray("list").getJSONObject(0);
        assertEquals("G01.L3.BAL", first.getString("leftFormula"));
        assertEquals("资产负债", first.getString("indexset_name"));
        assertEquals("月报", first.getString("report_name"));
        // Removing every user-report link empties the listing, even with no paging parameters
        // given.
        jdbc.update("DELETE FROM osrt_user_report");
        page = callJson(get(URL + "/getFormulaListting"));
        assertEquals(0, page.getIntValue("total"));
        assertTrue(page.getJSONArray("list").isEmpty());
    }

    @Test
    public void toFormulaChoosesThePageAndShowsTheFormula() throws Exception {
        // The short types make, check and pool each choose a page with its own heading.
        assertTrue(call(get(URL + "/toFormula").param("formula_type", "make")).contains("<h1>生成公式维护</h1>"));
        assertTrue(call(get(URL + "/toFormula").param("formula_type", "check")).contains("<h1>校验公式维护</h1>"));
        assertTrue(call(get(URL + "/toFormula").param("formula_type", "pool")).contains("<h1>汇总公式维护</h1>"));
        // formula_id is read back from the table so the check formula can be opened by id.
        Integer id = jdbc.queryForObject("SELECT formula_id FROM rpt_formula WHERE formula_type = 'checkformula'", Integer.class);
        // Given the full type name, a report and an id, the page shows the report title and embeds
        // the report code and the formula text in its script.
        String page = call(get(URL + "/toFormula").param("formula_type", "checkformula")
                .param("reportCode", "R01").param("formulaId", id.toString()));
        assertTrue(page.contains("报表: R01 月报"));
        assertTrue(page.contains("{reportCode:'R01'}"));
        assertTrue(page.contains("formula:'G01.L2.BAL'"));
    }

    @Test
    public void reportFormulaGivesDropdownsToInputCellsWithFormulas() throws Exception {
        // Row 0 of the format holds a text cell "比", a cell bound to G01.L3.BAL (which has a make
        // formula) and a cell bound to G01.L2.BAL (which has none).
        format("R01", "{\"indexSets\":[\"G01\"],\"dataMeta\":{\"cellDataMetas\":[[{\"data\":\"比\"},"
                + "{\"data\":\"x\",\"persistFormat\":\"G01.L3.BAL\"},{\"data\":\"y\",\"persistFormat\":\"G01.L2.BAL\"}]]}}");
        JSONObject left = callJson(get(URL + "/getReportFormula").param("reportCode", "R01")
                .param("load_report", "left").param("formula_type", "makeformula"));
        assertEquals("月报", left.getJSONObject("report").getString("name"));
        JSONObject entry = JSON.parseObject(left.getString("report_data"));
        JSONArray row = entry.getJSONObject("dataMeta").getJSONArray("cellDataMetas").getJSONArray(0);
        assertEquals("比", row.getJSONObject(0).getString("data"));
        // Cell 0_1 (row 0, column 1), the one with a formula, is rewritten to data "{1}" with
        // dataType 4. The cell without a formula is emptied.
        assertEquals("{1}", row.getJSONObject(1).getString("data"));
        assertEquals(4, row.getJSONObject(1).getIntValue("dataType"));
        assertEquals("", row.getJSONObject(2).getString("data"));
        // The dropdown of cell 0_1 offers "{1}", then F1 for the existing formula, then an entry
        // keyed "new".
        JSONArray option = entry.getJSONObject("optionMap").getJSONObject("0_1").getJSONArray("option");
        assertEquals("{1}", option.getJSONObject(0).getString("value"));
        assertEquals("F1", option.getJSONObject(1).getString("value"));
        assertEquals("new", option.getJSONObject(2).getString("key"));
        // formulaMap keys join row, column and option. Here 0_1_F1 holds the formula
        // G01.L1.BAL/G01.L2.BAL, and it is the only entry.
        JSONObject formulaMap = JSON.parseObject(left.getString("formulaMap"));
        assertEquals("G01.L1.BAL/G01.L2.BAL", JSON.parseObject(formulaMap.getString("0_1_F1")).getString("formula"));
        assertEquals(1, formulaMap.size());

        // Without load_report and formula_type, no formulaMap is returned and the cell keeps its
        // stored data "x".
        JSONObject whole = callJson(get(URL + "/getReportFormula").param("reportCode", "R01"));
        assertNull(whole.get("formulaMap"));
        assertEquals("x", JSON.parseObject(whole.getString("report_data")).getJSONObject("dataMeta")
                .getJSONArray("cellDataMetas").getJSONArray(0).getJSONObject(1).getString("data"));
    }
}
