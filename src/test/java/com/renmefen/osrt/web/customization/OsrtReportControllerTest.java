/*
 * Drives the report-management endpoints under /osrt/osrtreport/ through MockMvc and checks the
 * JSON, page text or zipped workbooks they return, often cross-checking with direct SQL through
 * jdbc. The @Before method seeds two reports that differ in system (pboc, cbrc), frequency (2, 3)
 * and report type. It gives R01 a one-formula format and R02 an empty one, and stores one figure
 * for R01's formula cell. Each test reads those fixtures back through listing, paging, tree,
 * submit-detail and export requests, so changing the fixtures changes the expected codes, counts
 * and values.
 */
package com.renmefen.osrt.web.customization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renmefen.osrt.web.WebTestBase;
import com.renmefen.report.web.report.model.json.ReportEntryBuilder;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.springframework.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

public class OsrtReportControllerTest extends WebTestBase {

    private static final String URL = "/osrt/osrtreport/";
    /**
     * A header row holding one bold text cell, then a row whose second cell is formula
     * IDX1.A01.F1; the export test reads that cell at row 1, column 1 of R01's sheet to find
     * 120.5.
     */
    static final String FORMAT = "{\"indexSets\":[\"IDX1\"],\"dataMeta\":{\"cellDataMetas\":[[{\"data\":\"项目\",\"style\":{\"bold\":true}}],"
            + "[{\"data\":\"贷款\"},{\"generateFormat\":\"IDX1.A01.F1\",\"persistFormat\":\"IDX1.A01.F1\"}]]}}";

    @Before
    public void reports() {
        report("R01", "资产负债表", 2, "pboc");
        report("R02", "利润表", 3, "cbrc");
        // Only R02 gets report type '2', so the two fixtures differ in type as well as in system
        // and frequency.
        jdbc.update("UPDATE rpt_report SET report_type = '2' WHERE code = 'R02'");
        format("R01", FORMAT);
        format("R02", ReportEntryBuilder.getEmptyFormatJson());
        // Organ 100000's value for R01's formula cell; the export test requests a mid-month date
        // of the same month and expects this value, while organ 200000 has no figure and reads 0.
        figure("100000", "IDX1", "A01", "F1", "20240131", 120.5);
    }

    private List<String> codes(JSONArray reports) {
        // Keeps response order, so assertions on the returned list check ordering as well as
        // membership.
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < reports.size(); i++) {
            codes.add(reports.getJSONObject(i).getString("code"));
        }
        return codes;
    }

    /**
     * Always the first page of ten; query must start with & because it is appended after pageSize.
     */
    private List<String> list(String query) throws Exception {
        return codes(callJson(get(URL + "list?pageNum=1&pageSize=10" + query)).getJSONArray("list"));
    }

    @Test
    public void queryReportListFiltersTheUsersReportsByFrequency() throws Exception {
        JSONObject all = callJson(get(URL + "queryReportList")).getJSONObject("data").getJSONObject("dataSource");
        assertEquals(Arrays.asList("R01", "R02"), codes(all.getJSONArray("list")));
        // frequencyArr=3,5 keeps only R02, whose frequency is 3; R01 has 2 and no report has 5.
        JSONObject q = callJson(get(URL + "queryReportList?frequencyArr=3,5")).getJSONObject("data").getJSONObject("dataSource");
        assertEquals(Collections.singletonList("R02"), codes(q.getJSONArray("list")));
    }

    @Test
    public void listPagesTheUsersReportsBySystemCodesAndName() throws Exception {
        assertEquals(Arrays.asList("R01", "R02"), list(""));
        assertEquals(Collections.singletonList("R01"), list("&systemCode=pboc"));
        // R09 matches no report, so an unknown code in filterCodes is simply not returned.
        assertEquals(Collections.singletonList("R02"), list("&filterCodes=R02,R09"));
        assertEquals(Collections.singletonList("R02"), list("&name=利润"));
        // Two reports at one per page give two pages.
        assertEquals(2, callJson(get(URL + "list?pageNum=2&pageSize=1")).getIntValue("pages"));
        // With the user-report links gone the list is empty, so only reports linked to the current
        // user are listed.
        jdbc.update("DELETE FROM osrt_user_report");
        assertEquals(0, callJson(get(URL + "list?pageNum=1&pageSize=10")).getIntValue("total"));
    }

    @Test
    public void addReportSavesReportEmptyFormatAndSystem() throws Exception {
        String page = call(get(URL + "addReport?systemId=pboc"));
        // The add page for system pboc posts to doAddReport, starts from an empty cell layout and
        // includes organ names.
        assertTrue(page.contains("/osrt/osrtreport/doAddReport") && page.contains("\"cellDataMetas\":[]") && page.contains("营业部"));
        JSONObject saved = callJson(post(URL + "doAddReport").param("code", "R10").param("name", "新报表")
                .param("beginDate", "2024-01-01").param("endDate", "2099-12-31").param("reportType", "1")
                .param("frequency", "2").param("showOrder", "1").param("systemId", "pboc"));
        assertTrue(saved.getBooleanValue("success"));
        // The yyyy-MM-dd form date is stored as yyyyMMdd, and the creator is the test user admin.
        assertEquals("20240101", jdbc.queryForObject("SELECT begin_date FROM rpt_report WHERE code = 'R10' AND createid = 'admin'", String.class));
        assertEquals(ReportEntryBuilder.getEmptyFormatJson(), jdbc.queryForObject(
                "SELECT report_format FROM rpt_report_format WHERE report_code = 'R10' AND end_date = '20991231'", String.class));
        assertEquals("pboc", jdbc.queryForObject("SELECT system_code FROM osrt_report WHERE report_code = 'R10'", String.class));
        // A new report is not linked to the user by the save, so the link is inserted before it
        // can be listed.
        jdbc.update("INSERT INTO osrt_user_report (user_name, report_code) VALUES ('admin', 'R10')");
        assertEquals(Arrays.asList("R10"), list("&filterCodes=R10"));
        // A blank showOrder must still be accepted.
        assertTrue(callJson(post(URL + "doAddReport").param("code", "R11").param("name", "无序号").param("beginDate", "2024-01-01")
                .param("endDate", "2099-12-31").param("reportType", "1").param("frequency", "2").param("showOrder", "")
                .param("systemId", "pboc")).getBooleanValue("success"));
    }

    private String submitPage(String code, String system) throws Exception {
        // Path parts are organ 000000, the begin and end dates of the range, then the system code.
        return call(get(URL + "submitDatail/000000/" + code + "/20000101/20991231/" + system));
    }

    @Test
    public void submitCellsAndCbrcRangesAreSavedSortedAndShownAgain() throws Exception {
        assertTrue(submitPage("R01", "pboc").contains("R01/20000101/20991231"));
        // The cell list is sent with &quot; entities; the page afterwards shows plain quotes, so
        // they are decoded before saving.
        call(post(URL + "keepSubmitDetail").param("reportId", "R01").param("systemCode", "pboc")
                .param("cellDetail", "[&quot;IDX1.A01.F1&quot;]").param("reportRanges", "[]"));
        assertTrue(submitPage("R01", "pboc").contains("[\"IDX1.A01.F1\"]"));

        call(post(URL + "keepSubmitDetail").param("reportId", "R02").param("systemCode", "cbrc")
                .param("cellDetail", "[\"A\"]").param("reportRanges", "[[5,0,9,3],[1,0,3,3]]"));
        // A second save for R02 replaces the first instead of merging: only the new ranges remain,
        // ordered by their first number, so [[7,0,9,3],[2,0,3,3]] is stored as
        // [[2,0,3,3],[7,0,9,3]].
        call(post(URL + "keepSubmitDetail").param("reportId", "R02").param("systemCode", "cbrc")
                .param("cellDetail", "[\"A\",\"B\"]").param("reportRanges", "[[7,0,9,3],[2,0,3,3]]"));
        JSONObject config = JSON.parseObject(jdbc.queryForObject("SELECT config_info FROM osrt_rep_config WHERE report_id = 'R02'", String.class));
        assertEquals("[[2,0,3,3],[7,0,9,3]]", config.getString("reportRanges"));
        String page = submitPage("R02", "cbrc");
        assertTrue(page.contains("[\"A\",\"B\"]") && page.contains("[[2,0,3,3],[7,0,9,3]]"));
    }

    @Test
    public void reportTreeGroupsReportsUnderParentZeroNodes() throws Exception {
        // Frequency 3 selects only R02, giving one parent-0 group node followed by R02 as its
        // child.
        JSONArray tree = JSON.parseArray(call(get(URL + "getOsrtReportTree?frequency=3")));
        assertEquals(2, tree.size());
        assertEquals("0", tree.getJSONObject(0).getString("parentid"));
        assertEquals("R02", tree.getJSONObject(1).getString("nodeid"));
        assertEquals(tree.getJSONObject(0).getString("nodeid"), tree.getJSONObject(1).getString("parentid"));
        // Unfiltered, the tree has two group nodes and two report nodes, so R01 and R02 fall under
        // different groups.
        JSONArray all = JSON.parseArray(call(get(URL + "getOsrtReportTree")));
        int groups = 0;
        for (int i = 0; i < all.size(); i++) {
            groups += "0".equals(all.getJSONObject(i).getString("parentid")) ? 1 : 0;
        }
        assertEquals(4, all.size());
        assertEquals(2, groups);
    }

    @Test
    public void exportWritesOneFolderPerOrganWithItsFigures() throws Exception {
        assertTrue(call(get(URL + "exportReports")).contains("半年"));
        // Two organs and two reports give one folder per organ, each holding one .xls per report
        // named with the report name and its code in brackets.
        byte[] zip = mvc.perform(post(URL + "exportReportToExcel").param("treeId", "1").param("organId", "100000,200000")
                .param("date", "2024-01-15").param("codes", "R01,R02")).andReturn().getResponse().getContentAsByteArray();
        Map<String, Double> figures = new LinkedHashMap<>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // Only R01 workbooks are opened, reading the formula cell from FORMAT; folder and R02
            // entries map to null.
            figures.put(e.getName(), e.getName().endsWith("(R01).xls")
                    ? new HSSFWorkbook(new ByteArrayInputStream(StreamUtils.copyToByteArray(in))).getSheetAt(0).getRow(1).getCell(1).getNumericCellValue() : null);
        }
        assertEquals(Arrays.asList("一分行(100000)/", "一分行(100000)/资产负债表(R01).xls", "一分行(100000)/利润表(R02).xls",
                "二分行(200000)/", "二分行(200000)/资产负债表(R01).xls", "二分行(200000)/利润表(R02).xls"), new ArrayList<>(figures.keySet()));
        assertEquals(120.5, figures.get("一分行(100000)/资产负债表(R01).xls"), 0);
        assertEquals(0, figures.get("二分行(200000)/资产负债表(R01).xls"), 0);
    }
}
