/*
 * Tests the pboc customization endpoints under /osrt/pboc: configuration counts and change
 * history, unit and submit-target settings, organ reference rows, the reporting role, pre-file
 * checks and the generated .idx/.dat reporting file. Fixtures are written straight into tables
 * through jdbc and the base-class helpers, with layout building format JSON over index set S1 and
 * config writing config_info directly. Results are read from JSON responses, from view models
 * through page, or from the zip body, and checked against both the response and direct SQL. The
 * @After hook deletes the reporting role rows that two tests create.
 */
package com.renmefen.osrt.web.customization;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renmefen.osrt.web.WebTestBase;
import com.renmefen.osrt.web.customization.model.ReportConfigDetail;
import com.renmefen.osrt.web.dictionary.model.OsrtDictionary;
import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

public class PbocControllerTest extends WebTestBase {

    /** Rows of cells on index set S1: a formula or (null) a text cell. */
    static String layout(String[]... rows) {
        JSONArray meta = new JSONArray();
        for (String[] row : rows) {
            JSONArray cells = new JSONArray();
            for (String f : row) {
                cells.add(f == null ? new JSONObject().fluentPut("data", "x") : new JSONObject().fluentPut("generateFormat", f));
            }
            meta.add(cells);
        }
        // Same shape as the format JSON in OsrtReportControllerTest, but formula cells carry only
        // generateFormat and the index set is always S1.
        return new JSONObject().fluentPut("indexSets", new String[]{"S1"})
                .fluentPut("dataMeta", new JSONObject().fluentPut("cellDataMetas", meta)).toJSONString();
    }

    private void indexSet() {
        // Index set S1 with metrics T1 and T2, named a and b; the target page lists both.
        jdbc.update("INSERT INTO rpt_dataset (indexset_code, indexset_name) VALUES ('S1', 'set')");
        jdbc.update("INSERT INTO rpt_metric (indexset_code, target_code, target_name) VALUES ('S1', 'T1', 'a'), ('S1', 'T2', 'b')");
    }

    private void config(String code, String json) {
        // Writes config_info as given, so tests can set partial configs without going through the
        // save endpoints.
        jdbc.update("INSERT INTO osrt_rep_config (report_id, config_info) VALUES (?, ?)", code, json);
    }

    private Map<String, Object> page(String url, String... param) throws Exception {
        // Returns the view model instead of the body; only the first name/value pair of param is
        // sent.
        return mvc.perform(param.length == 0 ? get(url) : get(url).param(param[0], param[1])).andReturn().getModelAndView().getModel();
    }

    private String keep(String unit) throws Exception {
        // Saves report P1 with only a unit, which becomes the config's unit key.
        return call(post("/osrt/pboc/keepReportConfig").param("code", "P1").param("name", "one").param("unit", unit));
    }

    @After
    public void dropRole() {
        // Two tests leave reporting role rows behind; deleting them keeps the role from showing up
        // in other tests.
        jdbc.update("DELETE FROM osrt_dictionary WHERE dictype = 'reporting'");
    }

    @Test
    public void pageCountsReportsAndShowsHistoryAndRole() throws Exception {
        report("P1", "one", 2, "pboc");
        report("P2", "two", 2, "pboc");
        report("P3", "three", 2, "pboc");
        report("C1", "cbrc", 2, "cbrc");
        // P1 has only a unit and P2 only submit cells.
        config("P1", "{\"unit\":\"1\"}");
        config("P2", "{\"submitCell\":[\"S1.I1.T1\"]}");
        // Two history rows for P1 and one for cbrc report C1; only the P1 rows appear in the
        // model, latest first, so the first shows afterValue 2.
        jdbc.update("INSERT INTO osrt_rep_config_detail (report_code, report_name, user_name, create_time, attribute, after_value) "
                + "VALUES ('P1', 'one', 'admin', '2024-01-01 00:00:00', 'unit', '1'), ('P1', 'one', 'admin', '2024-01-02 00:00:00', 'unit', '2'), "
                + "('C1', 'cbrc', 'admin', '2024-01-03 00:00:00', 'unit', '3')");
        jdbc.update("INSERT INTO osrt_dictionary (dicid, dicvalue, dictype) VALUES ('99', 'submitter', 'reporting')");
        Map<String, Object> model = page("/osrt/pboc");
        // Counts cover the three pboc reports only; of the two with any config only P2 counts as
        // incomplete, and P3, with none, is unconfigured.
        Map<String, List<?>> count = (Map<String, List<?>>) model.get("reportConfigCount");
        assertEquals(3, count.get("total").size());
        assertEquals(Arrays.asList("P1", "P2"), count.get("configured"));
        assertEquals(Arrays.asList("P2"), count.get("nocomplete"));
        assertEquals(Arrays.asList("P3"), count.get("noconfig"));
        List<ReportConfigDetail> detail = (List<ReportConfigDetail>) model.get("configDetail");
        assertEquals(2, detail.size());
        assertEquals("2", detail.get(0).getAfterValue());
        assertEquals("submitter", ((OsrtDictionary) model.get("reporting")).getDicvalue());
        assertEquals("pboc", page("/osrt/pboc/moreConfigDetail/showlayer").get("systemCode"));
        // Page 2 at one row per page is the older P1 row, and total 2 again leaves out C1's row.
        JSONObject paged = callJson(get("/osrt/pboc/configDatail?pageNum=2&pageSize=1"));
        assertEquals(2, paged.getIntValue("total"));
        assertEquals("1", paged.getJSONArray("list").getJSONObject(0).getString("afterValue"));
    }

    @Test
    public void keepReportConfigLogsEachChangeAndKeepsCellsAndTargets() throws Exception {
        report("P1", "one", 2, "pboc");
        assertTrue(keep("1").contains("\"success\":true"));
        assertEquals("{\"unit\":\"1\"}", call(get("/osrt/pboc/getReportConfig").param("code", "P1")));
        jdbc.update("UPDATE osrt_rep_config SET config_info = ? WHERE report_id = 'P1'",
                "{\"unit\":\"1\",\"submitCell\":[\"S1.I1.T1\"],\"submitTarget\":[{\"code\":\"T1\",\"currency\":\"CNY\",\"attribute\":\"1\"}]}");
        // Changing the unit keeps the submitCell and submitTarget set directly above; the second
        // identical save changes nothing and logs no row.
        keep("2");
        keep("2");
        // Keys come back in alphabetical order, inside each target too.
        assertEquals("{\"submitCell\":[\"S1.I1.T1\"],\"submitTarget\":[{\"attribute\":\"1\",\"code\":\"T1\",\"currency\":\"CNY\"}],"
                + "\"unit\":\"2\"}", call(get("/osrt/pboc/getReportConfig").param("code", "P1")));
        // The log has one row per real change: null to 1, then 1 to 2.
        assertEquals("[{USER_NAME=admin, ATTRIBUTE=unit, BEFORE_VALUE=null, AFTER_VALUE=1}, "
                + "{USER_NAME=admin, ATTRIBUTE=unit, BEFORE_VALUE=1, AFTER_VALUE=2}]", jdbc.queryForList(
                "SELECT user_name, attribute, before_value, after_value FROM osrt_rep_config_detail ORDER BY id").toString());
    }

    @Test
    public void organReferListsOrgansAndKeepsRowsWithAddress() throws Exception {
        // Row 1 has a blank address, so only row 0 is kept and data reports 1 saved row.
        String kept = call(post("/osrt/pboc/keepOrganRefer")
                .param("refer[0].organId", "100000").param("refer[0].referToAddress", "A1").param("refer[0].referToCode", "R1")
                .param("refer[1].organId", "200000").param("refer[1].referToAddress", "").param("refer[1].referToCode", "R2"));
        assertTrue(kept.contains("\"data\":1"));
        // Second save: 100000 gets a new address and 300000 is added, so data is 2.
        kept = call(post("/osrt/pboc/keepOrganRefer").param("refer[0].organId", "100000").param("refer[0].referToAddress", "A2")
                .param("refer[1].organId", "300000").param("refer[1].referToAddress", "A3"));
        assertTrue(kept.contains("\"data\":2"));
        // 100000 keeps its earlier referToCode R1 though the second save sent none; the organ's
        // refer row is followed by the code and name of organ 110000.
        assertEquals("[{\"organId\":\"100000\",\"organName\":\"一分行\",\"referToAddress\":\"A2\",\"referToCode\":\"R1\"},"
                + "{\"code\":\"110000\",\"name\":\"一分行营业部\"}]",
                call(get("/osrt/pboc/getOrganRefer").param("treeId", "1").param("organCode", "100000")));
        // Two rows in all, for 100000 and 300000; 200000 was never stored.
        assertEquals(2, (int) jdbc.queryForObject("SELECT COUNT(*) FROM osrt_organ_refer", Integer.class));
    }

    @Test
    public void addReportingCreatesThenUpdatesTheRole() throws Exception {
        String rows = "SELECT dicvalue, status FROM osrt_dictionary WHERE dictype = 'reporting'";
        call(post("/osrt/pboc/addReporting").param("roleId", "submitter"));
        assertEquals("[{DICVALUE=submitter, STATUS=1}]", jdbc.queryForList(rows).toString());
        // A second role replaces the first: still one row, now checker, with status 1.
        call(post("/osrt/pboc/addReporting").param("roleId", "checker"));
        assertEquals("[{DICVALUE=checker, STATUS=1}]", jdbc.queryForList(rows).toString());
    }

    @Test
    public void submitTargetsShowAndKeepMetricAttributes() throws Exception {
        report("P1", "one", 2, "pboc");
        format("P1", layout(new String[]{"S1.I1.T1"}));
        indexSet();
        // Paired arrays give T1 with CNY and attribute 1, and T2 with a blank currency and
        // attribute 2.
        callJson(post("/osrt/pboc/keepSubmitTarget").param("reportCode", "P1")
                .param("code", "T1", "T2").param("currency", "CNY", "").param("attribute", "1", "2"));
        // Only T1 is stored; T2 has a blank currency and no cell in P1's layout.
        assertEquals("{\"submitTarget\":[{\"attribute\":\"1\",\"code\":\"T1\",\"currency\":\"CNY\"}]}",
                call(get("/osrt/pboc/getReportConfig").param("code", "P1")));
        Map<String, Object> model = page("/osrt/pboc/submitTarget/P1/20000101/20991231");
        // targetList is a JSON string of every metric in S1, with T1 merged with its stored
        // currency and attribute and T2 shown bare.
        assertEquals("[{\"attribute\":\"1\",\"currency\":\"CNY\",\"indexset_code\":\"S1\",\"target_code\":\"T1\",\"target_name\":\"a\"},"
                + "{\"indexset_code\":\"S1\",\"target_code\":\"T2\",\"target_name\":\"b\"}]", model.get("targetList"));
        assertEquals(4, ((List<?>) model.get("targetAttrs")).size());
    }

    @Test
    public void fileChecksReportOrgansAndIncompleteConfigs() throws Exception {
        for (int i = 1; i <= 6; i++) {
            report("P" + i, "r" + i, 2, "pboc");
        }
        String target = "\"submitTarget\":[{\"code\":\"T1\",\"currency\":\"CNY\",\"attribute\":\"1\"}]";
        // Configs per case: P1 has unit, cells and targets; P2 lacks a unit; P3 lacks cells; P4
        // lacks targets; P5 adds cell S1.I2.C.T2, whose metric T2 has no target; P6 has no config.
        config("P1", "{\"unit\":\"1\",\"submitCell\":[\"S1.I1.T1\"]," + target + "}");
        config("P2", "{\"submitCell\":[\"S1.I1.T1\"]," + target + "}");
        config("P3", "{\"unit\":\"1\"," + target + "}");
        config("P4", "{\"unit\":\"1\",\"submitCell\":[\"S1.I1.T1\"]}");
        config("P5", "{\"unit\":\"1\",\"submitCell\":[\"S1.I1.T1\",\"S1.I2.C.T2\"]," + target + "}");
        assertEquals(6, ((List<?>) page("/osrt/pboc/reportingFile").get("reports")).size());
        // Each failing report gives one code and status pair, in report code order; P1 passes and
        // is absent.
        assertEquals("[P2 报表未配置完整, P3 报表未配置上报单元格, P4 报表未配置上报指标属性, P5 公式(S1.I2.C.T2)未配置上报指标属性, P6 报表未配置]",
                callJson(get("/osrt/pboc/checkReportConfig").param("reportCodes", "P1,P2,P3,P4,P5,P6")).getJSONObject("data")
                        .getJSONArray("noConfigReports").stream().map(o -> ((Map<?, ?>) o).get("code") + " " + ((Map<?, ?>) o).get("status"))
                        .collect(Collectors.toList()).toString());
        jdbc.update("INSERT INTO osrt_organ_refer (organ_id, refer_to_address) VALUES ('100000', 'A1')");
        // Only 100000 has a refer address, so 200000 is listed as unconfigured.
        JSONArray organs = callJson(get("/osrt/pboc/checkOrganRefer").param("organCodes", "100000,200000").param("treeId", "1"))
                .getJSONObject("data").getJSONArray("noReferOrgan");
        assertEquals("[{\"code\":\"200000\",\"name\":\"二分行\",\"status\":\"未配置机构编号\"}]", organs.toJSONString());
        // The &quot; entities in the data parameter reach the model as plain quotes.
        assertEquals("{\"a\":1}", page("/osrt/pboc/prevCheckResut", "data", "{&quot;a&quot;:1}").get("data"));
    }

    @Test
    public void reportingFileHoldsIdxAndDatLines() throws Exception {
        report("P1", "one", 2, "pboc");
        // Row 0 is text; rows 1 and 2 hold items I1 and I2, with T1 in column 1 and T2 in column
        // 2.
        format("P1", layout(new String[]{null, null, null}, new String[]{null, "S1.I1.T1", "S1.I1.T2"},
                new String[]{null, "S1.I2.T1", "S1.I2.T2"}));
        indexSet();
        // Three of the four formula cells are submitted and S1.I2.T2 is not; T1 maps to attribute
        // 1 and CNY, T2 to attribute 2 and USD.
        config("P1", "{\"unit\":\"10000\",\"submitCell\":[\"S1.I1.T1\",\"S1.I2.T1\",\"S1.I1.T2\"],\"submitTarget\":["
                + "{\"code\":\"T1\",\"currency\":\"CNY\",\"attribute\":\"1\"},{\"code\":\"T2\",\"currency\":\"USD\",\"attribute\":\"2\"}]}");
        jdbc.update("INSERT INTO osrt_organ_refer (organ_id, refer_to_address, refer_to_code) VALUES ('100000', 'A1', 'R1'), ('200000', 'A2', 'R2')");
        figure("100000", "S1", "I1", "T1", "20240131", 100);
        figure("100000", "S1", "I1", "T2", "20240131", 10);
        figure("100000", "S1", "I2", "T1", "20240131", 200);
        // 200000's only figure is dated a month after the others.
        figure("200000", "S1", "I1", "T1", "20240229", 300);
        byte[] zip = mvc.perform(get("/osrt/pboc/makePbocReportingFile").param("date", "2024-01-15")
                .param("organCodes", "100000,200000").param("reportCodes", "P1")).andReturn().getResponse().getContentAsByteArray();
        Map<String, String> files = new HashMap<>();
        // Entries are keyed by file extension, so the archive is expected to hold one .idx and one
        // .dat.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                files.put(e.getName().substring(e.getName().lastIndexOf('.')), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        Map<String, String> idx = new TreeMap<>();
        for (String line : files.get(".idx").split("\r\n")) {
            // Each idx line is a 7-character id, one separator character, then pipe-separated
            // fields.
            idx.put(line.substring(0, 7), line.substring(8));
        }
        assertEquals("[I000001, I000002, I000003, I000004]", idx.keySet().toString());
        // One idx line per organ and target attribute, 2 by 2 = 4: report, organ, address,
        // attribute, currency, unit, a flag that is 1 for 100000 and 0 for 200000, then 1 and the
        // refer code.
        assertEquals("[P1|100000|A1|1|CNY|10000|1|1|R1, P1|100000|A1|2|USD|10000|1|1|R1, P1|200000|A2|1|CNY|10000|0|1|R2, "
                + "P1|200000|A2|2|USD|10000|0|1|R2]", new TreeSet<>(idx.values()).toString());
        Set<String> dat = new TreeSet<>();
        for (String line : files.get(".dat").split("\r\n")) {
            // A dat line starts with an idx id; fields 1 and 3 of that idx line give the organ and
            // attribute.
            String[] target = idx.get(line.substring(0, 7)).split("\\|");
            dat.add(target[1] + "/" + target[3] + line.substring(7));
        }
        // Only 100000's three submitted cells with figures appear: T1 for I1 and I2 under
        // attribute 1, T2 for I1 under 2; values stay unscaled despite unit 10000, and 200000
        // gives no lines.
        assertEquals("[100000/1|I1|100, 100000/1|I2|200, 100000/2|I1|10]", dat.toString());
    }
}
