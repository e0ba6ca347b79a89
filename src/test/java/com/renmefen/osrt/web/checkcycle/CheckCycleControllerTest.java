/*
 * Drives the check-cycle controllers through MockMvc. Rules posted as a JSON array are stored,
 * listed, looked up by row code and deleted. startCheck compares each rule's atom with the value a
 * given number of periods earlier and keeps the rows whose relative change falls inside the rule's
 * bounds. The export endpoint turns result rows into an xlsx sheet. Responses are read from their
 * "data" object.
 */
package com.renmefen.osrt.web.checkcycle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renmefen.osrt.web.WebTestBase;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.RequestBuilder;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

public class CheckCycleControllerTest extends WebTestBase {

    /**
     * One rule on report R10, index set S10 and column F1. The row code is passed first but placed
     * later in the template, after the bounds and symbols.
     */
    private static String rule(String row, String from, String s1, String logic, String s2, String to, int cycle) {
        return String.format("{\"startRegion\":\"%s\",\"startSymbol\":\"%s\",\"logicalSymbol\":\"%s\",\"endSymbol\":\"%s\","
                + "\"endRegion\":\"%s\",\"reportCode\":\"R10\",\"indexSetCode\":\"S10\",\"rowCode\":\"%s\",\"colCode\":\"F1\","
                + "\"cycle\":%d}", from, s1, logic, s2, to, row, cycle);
    }

    private JSONObject data(RequestBuilder request) throws Exception {
        return callJson(request).getJSONObject("data");
    }

    /**
     * Posts all rules in one request and returns the stored count from data.result.
     */
    private int add(String... rules) throws Exception {
        return data(post("/osrt/checkcycle/addCheckCycle").contentType(MediaType.APPLICATION_JSON)
                .content("[" + String.join(",", rules) + "]")).getIntValue("result");
    }

    /** Monthly report R10; S10.I1.F1 150 in March vs 100 in February, I2 40 vs 80 in January, I3 only now (organ
     *  100000); organ 200000: I1 300 vs 200, I2 120 vs 80. */
    private void reportWithFigures() {
        report("R10", "cycle report", 2, "pboc");
        figure("100000", "S10", "I1", "F1", "20240331", 150);
        figure("100000", "S10", "I1", "F1", "20240229", 100);
        figure("100000", "S10", "I2", "F1", "20240331", 40);
        figure("100000", "S10", "I2", "F1", "20240131", 80);
        figure("100000", "S10", "I3", "F1", "20240331", 7);
        figure("200000", "S10", "I1", "F1", "20240331", 300);
        figure("200000", "S10", "I1", "F1", "20240229", 200);
        figure("200000", "S10", "I2", "F1", "20240331", 120);
        figure("200000", "S10", "I2", "F1", "20240131", 80);
    }

    @Test
    public void rulesAreAddedQueriedAndDeleted() throws Exception {
        assertTrue(call(get("/osrt/checkcycle/toCheckCycle")).contains("/osrt/checkcycle/addCheckCycle"));
        assertEquals(2, add(rule("I1", "0.2", "≤", "&&", "≤", "10", 1), rule("I2", "-1", "≥", "||", "<", "0", 2)));
        JSONArray rules = data(get("/osrt/checkcycle/queryHistorical").param("reportCode", "R10")).getJSONArray("result");
        assertEquals(2, rules.size());
        // The list keeps insertion order, so index 1 is the I2 rule.
        JSONObject second = rules.getJSONObject(1);
        assertEquals("≥ || < 2", second.getString("startSymbol") + " " + second.getString("logicalSymbol") + " "
                + second.getString("endSymbol") + " " + second.getIntValue("cycle"));
        int id = second.getIntValue("ccid");
        // Only the I2 rule matches, so the result is a one-id array.
        assertEquals("[" + id + "]", data(get("/osrt/checkcycle/getCheckCycleCode").param("rowCode", "I2")).getString("result"));
        assertEquals(1, data(post("/osrt/checkcycle/delHistorical").param("ccid", "" + id)).getIntValue("result"));
        // After deleting the I2 rule, only the I1 rule remains.
        assertEquals(Integer.valueOf(1), jdbc.queryForObject("SELECT COUNT(*) FROM osrt_check_cycle", Integer.class));
    }

    /**
     * The selected date 2024-03-15 is checked as period 20240331 for the monthly report, and two
     * organs are checked. checkResult arrives as a JSON string and is parsed here.
     */
    private JSONArray startCheck() throws Exception {
        return JSON.parseArray(data(get("/osrt/queryCheckCycle/startCheck")
                .param("reportList", "[{\"code\":\"R10\",\"frequency\":2}]")
                .param("organList", "[{\"id\":\"100000\"},{\"id\":\"200000\"}]").param("selectedDate", "2024-03-15")).getString("checkResult"));
    }

    @Test
    public void startCheckComparesWithEarlierPeriodsAndKeepsRowsInRange() throws Exception {
        assertTrue(call(get("/osrt/queryCheckCycle/toQueryCheckCycle")).contains("/osrt/queryCheckCycle/startCheck"));
        reportWithFigures();
        // With no rules there is nothing to compare.
        assertEquals(0, startCheck().size());
        // Rule bounds: I1 over one month from 0.2 to 10, I2 over two months from -1 to below 0, a
        // second I1 rule from 1 to 10, and I3 strictly between 1 and 9.
        add(rule("I1", "0.2", "≤", "&&", "≤", "10", 1), rule("I2", "-1", "≤", "&&", "<", "0", 2),
                rule("I1", "1", "≤", "&&", "≤", "10", 1), rule("I3", "1", "<", "&&", "<", "9", 1));
        JSONArray rows = startCheck();
        assertEquals(5, rows.size());
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject r = rows.getJSONObject(i);
            got.append(r.getJSONObject("organ").getString("id")).append(' ').append(r.getString("formula")).append(' ')
                    .append(r.getString("oldDate")).append(' ')
                    .append(r.getString("oldVal")).append(' ').append(r.getString("formulaValue")).append(' ')
                    .append(r.getString("compareNum")).append(';');
        }
        // Organ 100000: I1 is (150-100)/100 = 0.5, inside 0.2..10 but not 1..10, so it is listed
        // once. I2 compares with January: (40-80)/80 = -0.5. I3 has no February figure, so its old
        // value is 0 and compareNum stays empty. Organ 200000: I2 is +0.5, not below 0, so it is
        // dropped. I3 has no figures at all, so both of its values are 0.
        assertEquals("100000 S10.I1.F1 20240229 100.0 150.0 0.5;100000 S10.I2.F1 20240131 80.0 40.0 -0.5;"
                + "100000 S10.I3.F1 20240229 0.0 7.0 ;200000 S10.I1.F1 20240229 200.0 300.0 0.5;"
                + "200000 S10.I3.F1 20240229 0.0 0.0 ;", got.toString());
    }

    @Test
    public void exportWritesAWorkbookWithTheGivenTitles() throws Exception {
        // Title entries map each attrName to a column heading, in order. fileName ends up in the
        // Content-disposition header.
        MockHttpServletResponse response = mvc.perform(post("/osrt/queryCheckCycle/exportCheckResult")
                .param("checkResult", "[{\"formula\":\"S10.I1.F1\",\"oldDate\":\"20240229\",\"formulaValue\":150.0}]")
                .param("title", "[{\"titleName\":\"指标\",\"attrName\":\"formula\"},{\"titleName\":\"旧日期\",\"attrName\":\"oldDate\"},"
                        + "{\"titleName\":\"新值\",\"attrName\":\"formulaValue\"}]")
                .param("fileName", "result")).andReturn().getResponse();
        assertTrue(response.getHeader("Content-disposition").contains("result"));
        // Row 0 holds the headings and row 1 the first result row.
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            Row head = wb.getSheetAt(0).getRow(0);
            Row row = wb.getSheetAt(0).getRow(1);
            assertEquals("指标 旧日期 新值", head.getCell(0) + " " + head.getCell(1) + " " + head.getCell(2));
            assertEquals("S10.I1.F1 20240229 150.0", row.getCell(0) + " " + row.getCell(1) + " " + row.getCell(2));
        }
    }
}
