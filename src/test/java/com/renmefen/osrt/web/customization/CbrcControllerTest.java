/*
 * Tests the CBRC configuration and reporting file endpoints. keepReportConfig merges posted fields
 * into the stored config JSON and logs each changed attribute in osrt_rep_config_detail with its
 * before and after values. The config page groups reports as configured or noconfig.
 * checkReportConfig labels reports whose config is missing or incomplete. makeCbrcReportingFile
 * zips one XML per report and organ holding the submitCell figures that lie inside reportRanges.
 */
package com.renmefen.osrt.web.customization;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renmefen.osrt.web.WebTestBase;
import org.junit.Test;
import org.springframework.test.web.servlet.MvcResult;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

public class CbrcControllerTest extends WebTestBase {

    /**
     * Left unclosed so tests can append submitCell and reportRanges before the closing brace.
     */
    private static final String COMPLETE = "{\"unit\":\"1\",\"accuracy\":\"2\",\"currency\":\"CNY\",\"versionCode\":\"V1\","
            + "\"referToName\":\"n\",\"referToCode\":\"G01\",\"range\":\"1\"";

    /**
     * Saves report C1's config with fixed values except currency and versionCode.
     */
    private String save(String currency, String versionCode) throws Exception {
        return call(post("/osrt/cbrc/keepReportConfig").param("code", "C1").param("name", "one").param("unit", "1")
                .param("accuracy", "2").param("currency", currency).param("versionCode", versionCode)
                .param("referToName", "n").param("referToCode", "G01").param("range", "1"));
    }

    /**
     * GETs the URL with at most one parameter pair and returns the view's model.
     */
    private Map<String, Object> model(String url, String... param) throws Exception {
        return mvc.perform(param.length == 0 ? get(url) : get(url).param(param[0], param[1])).andReturn().getModelAndView().getModel();
    }

    @Test
    public void configPageAndKeepReportConfigLogBeforeAndAfterValues() throws Exception {
        report("C1", "one", 2, "cbrc");
        assertEquals(Arrays.asList("C1"), ((Map<String, List<?>>) model("/osrt/cbrc").get("reportConfigCount")).get("noconfig"));
        assertTrue(save("CNY", "").contains("\"success\":true"));
        // The first save logs six attribute rows, all without a before value.
        assertEquals(6, (int) jdbc.queryForObject("SELECT COUNT(*) FROM osrt_rep_config_detail WHERE before_value IS NULL", Integer.class));
        // Replaces the stored config directly, with an empty versionCode plus submitCell and
        // reportRanges.
        jdbc.update("UPDATE osrt_rep_config SET config_info = ? WHERE report_id = 'C1'",
                COMPLETE.replace("V1", "") + ",\"submitCell\":[\"S1.I1.T1\"],\"reportRanges\":[[1,0,5,5]]}");
        save("USD", "V2");
        // submitCell and reportRanges survive the save although the form does not send them, and
        // the keys come back sorted.
        assertEquals("{\"accuracy\":\"2\",\"currency\":\"USD\",\"range\":\"1\",\"referToCode\":\"G01\",\"referToName\":\"n\",\"reportRanges\":"
                + "[[1,0,5,5]],\"submitCell\":[\"S1.I1.T1\"],\"unit\":\"1\",\"versionCode\":\"V2\"}", call(get("/osrt/cbrc/getReportConfig?code=C1")));
        // Only the two changed attributes are logged after the first six rows. versionCode's
        // before value is null although it was stored as "".
        assertEquals("[{ATTRIBUTE=currency, BEFORE_VALUE=CNY, AFTER_VALUE=USD}, {ATTRIBUTE=versionCode, BEFORE_VALUE=null, AFTER_VALUE=V2}]",
                jdbc.queryForList("SELECT attribute, before_value, after_value FROM osrt_rep_config_detail WHERE id > "
                        + "(SELECT MIN(id) + 5 FROM osrt_rep_config_detail) ORDER BY id").toString());
        Map<String, Object> page = model("/osrt/cbrc");
        assertEquals(Arrays.asList("C1"), ((Map<String, List<?>>) page.get("reportConfigCount")).get("configured"));
        // Six rows from the first save plus two from the second.
        assertEquals(8, ((List<?>) page.get("configDetail")).size());
        assertEquals("cbrc", model("/osrt/cbrc/moreConfigDetail/showlayer").get("systemCode"));
        JSONObject paged = callJson(get("/osrt/cbrc/configDatail?pageNum=1&pageSize=2"));
        assertEquals(8, paged.getIntValue("total"));
        // The first row of page 1 is the last logged change, versionCode.
        assertEquals("versionCode", paged.getJSONArray("list").getJSONObject(0).getString("attribute"));
    }

    @Test
    public void fileChecksAndXmlOfSubmitCellsInsideRanges() throws Exception {
        report("C1", "one", 2, "cbrc");
        report("C2", "two", 2, "cbrc");
        report("C3", "three", 2, "cbrc");
        // Rows of 28 cells: in the second row, indexes 1, 26 and 27 are columns B, AA and AB. In
        // the third row, indexes 0 and 1 are columns A and B.
        String[] wide = new String[28], third = new String[28];
        wide[1] = "S1.I1.T1";
        wide[26] = "S1.I1.T2";
        wide[27] = "S1.I2.T1";
        third[0] = "S1.I2.T2";
        third[1] = "S1.I1.T1";
        format("C1", PbocControllerTest.layout(new String[28], wide, third));
        // C1 is complete with four submit cells and two ranges. C2 has only a unit, and C3 has no
        // config row.
        jdbc.update("INSERT INTO osrt_rep_config (report_id, config_info) VALUES ('C1', ?), ('C2', '{\"unit\":\"1\"}')",
                COMPLETE + ",\"submitCell\":[\"S1.I1.T1\",\"S1.I1.T2\",\"S1.I2.T1\",\"S1.I2.T2\"],\"reportRanges\":[[2,1,2,26],[3,0,3,0]]}");
        figure("100000", "S1", "I1", "T1", "20240131", 100);
        figure("100000", "S1", "I1", "T2", "20240131", 10);
        figure("100000", "S1", "I2", "T2", "20240131", 20);
        assertEquals(3, ((List<?>) model("/osrt/cbrc/reportingFile").get("reports")).size());
        JSONArray checked = callJson(get("/osrt/cbrc/checkReportConfig").param("reportCodes", "C1,C2,C3"))
                .getJSONObject("data").getJSONArray("noConfigReports");
        // C1 is complete and is not listed. C2 is incomplete and C3 unconfigured.
        assertEquals("[{\"code\":\"C2\",\"name\":\"two\",\"status\":\"报表未配置完整\"},{\"code\":\"C3\",\"name\":\"three\",\"status\":\"报表未配置\"}]",
                checked.toJSONString());
        // The data parameter is handed back unchanged in the model.
        assertEquals("[1]", model("/osrt/cbrc/prevCheckResut", "data", "[1]").get("data"));
        MvcResult result = mvc.perform(get("/osrt/cbrc/makeCbrcReportingFile").param("treeId", "1").param("date", "2024-01-31")
                .param("organCode", "100000").param("reportCodes", "C1")).andReturn();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(result.getResponse().getContentAsByteArray()))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("C1_100000.xml", entry.getName());
            // Whitespace between tags is removed so the comparison ignores indentation.
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll(">\\s+<", "><");
            // Range [2,1,2,26] covers row 2, columns B to AA: T1 gives 100 in B and T2 gives 10 in
            // AA, while I2.T1 at AB is outside. Range [3,0,3,0] covers only A3, which holds I2.T2
            // with 20. Each range becomes one Data part, numbered from 0, and the header takes
            // VersionId from versionCode and RepCode from referToCode.
            assertTrue(xml, xml.contains("<CbrcReports xmlns=\"http://www.cbrc.gov.cn/report/1104\"><Report VersionId=\"V1\" Unit=\"1\" "
                    + "ReportDate=\"20240131\" RepCode=\"G01\" Range=\"1\" Currency=\"CNY\"><Info><Tabulator/><Auditor/><Principal/></Info>"
                    + "<Data part=\"0\"><Row id=\"2\"><Cell id=\"B\">100</Cell><Cell id=\"AA\">10</Cell></Row></Data>"
                    + "<Data part=\"1\"><Row id=\"3\"><Cell id=\"A\">20</Cell></Row></Data></Report></CbrcReports>"));
            // One report for one organ gives exactly one entry.
            assertNull(in.getNextEntry());
        }
        // C2's config has no version code: the build fails instead of sending an empty file
        format("C2", PbocControllerTest.layout(wide));
        // The failure propagates out of perform, so the request itself throws.
        assertThrows(Exception.class, () -> mvc.perform(get("/osrt/cbrc/makeCbrcReportingFile").param("treeId", "1")
                .param("date", "2024-01-31").param("organCode", "100000").param("reportCodes", "C2")));
    }
}
