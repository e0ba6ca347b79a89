/*
 * Tests the total-check endpoints. getReportFormatAndTotalCheck takes organ, report code and
 * validity dates in the path. It returns the stored format with params added: reportFormatId built
 * from code and dates, and sysUserName of the login user. It returns totaLChecks only after
 * keepTotalCheck has saved some. A second keep for the same report replaces the first instead of
 * adding a row.
 */
package com.renmefen.osrt.web.checkcycle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renmefen.osrt.web.WebTestBase;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

public class TotalCheckControllerTest extends WebTestBase {

    private static final String URL = "/osrt/totalCheck";

    private JSONObject formatAndChecks() throws Exception {
        return callJson(get(URL + "/getReportFormatAndTotalCheck/000000/R01/20000101/20991231"))
                .getJSONObject("data").getJSONObject("result");
    }

    @Test
    public void formatWithParamsThenTotalChecksInsertedAndUpdated() throws Exception {
        report("R01", "资产负债表", 2, "pboc");
        // The format names index set IDX1 with a single cell IDX1.A01.F1.
        format("R01", "{\"indexSets\":[\"IDX1\"],\"dataMeta\":{\"cellDataMetas\":[[{\"generateFormat\":\"IDX1.A01.F1\"}]]}}");
        assertTrue(call(get(URL)).contains("sysDate"));

        JSONObject result = formatAndChecks();
        JSONObject params = JSON.parseObject(result.getJSONObject("format").getString("reportFormat")).getJSONObject("params");
        assertEquals("R01/20000101/20991231", params.getString("reportFormatId"));
        assertEquals("admin", params.getString("sysUserName"));
        // Before any keep, the key is absent rather than empty.
        assertFalse(result.containsKey("totaLChecks"));

        // The quotes are sent HTML-escaped, yet they read back as plain quotes in the assertion
        // below.
        call(post(URL + "/keepTotalCheck").param("reportCode", "R01").param("totalChecks", "[&quot;IDX1.A01.F1&quot;]"));
        assertEquals("[\"IDX1.A01.F1\"]", formatAndChecks().getString("totaLChecks"));
        call(post(URL + "/keepTotalCheck").param("reportCode", "R01").param("totalChecks", "[\"IDX1.A02.F1\"]"));
        assertEquals("[\"IDX1.A02.F1\"]", formatAndChecks().getString("totaLChecks"));
        // Two keeps for R01 leave one row, so the second keep updated the first.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM osrt_total_check", Integer.class).intValue());
    }
}
