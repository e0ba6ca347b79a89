/*
 * Base class for the web tests. The Spring runner shares one application context. The injected
 * DataSource backs a JdbcTemplate that writes the rows the controllers then read. Before each test
 * MockMvc is rebuilt and the user tables are emptied, so tests must seed their own data with the
 * helpers. The helpers always use organ '000000' or an empty currency and a 2000–2099 validity
 * range.
 */
package com.renmefen.osrt.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import javax.sql.DataSource;

/**
 * The whole application context on an in-memory H2 database (surefire sets jdbc.url), driven through MockMvc.
 * Every test starts from the seeded rows only: the users' data tables are emptied before each test.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("classpath:spring-context.xml")
public abstract class WebTestBase {

    /**
     * Every test empties these tables. Tables left out keep their rows from earlier tests, so a
     * table that tests write to belongs here.
     */
    private static final String[] USER_TABLES = {"rpt_report", "rpt_report_format", "rpt_index_data", "rpt_data_log",
            "rpt_dataset", "rpt_dimension", "rpt_metric", "rpt_formula", "osrt_rep_status", "osrt_report",
            "osrt_rep_config_detail", "osrt_supervise_explain", "osrt_group", "osrt_group_user", "osrt_group_report",
            "osrt_user_report", "osrt_check_cycle", "osrt_total_check", "osrt_organ_refer", "osrt_rep_config",
            "osrt_rep_explain", "qrtz_task", "osrt_application_authority", "osrt_apply_reject"};

    @Autowired
    protected WebApplicationContext wac;

    protected MockMvc mvc;

    protected JdbcTemplate jdbc;

    /**
     * Setter injection uses the context's own DataSource, so rows inserted through jdbc are
     * visible to the services under test.
     */
    @Autowired
    public void setDataSource(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    @Before
    public void setUpWeb() {
        mvc = MockMvcBuilders.webAppContextSetup(wac).build();
        for (String table : USER_TABLES) {
            // Concatenating the table name is only done with the constant names above.
            jdbc.update("DELETE FROM " + table);
        }
    }

    /** Performs the request and returns the body as UTF-8 text. */
    protected String call(RequestBuilder request) throws Exception {
        MvcResult result = mvc.perform(request).andReturn();
        // An exception handled by a resolver would otherwise end up as an error response.
        // Rethrowing it makes the test fail with the real cause.
        if (result.getResolvedException() != null) {
            throw result.getResolvedException();
        }
        // UTF-8 is the fallback when the response declares no charset, so Chinese text in bodies
        // decodes correctly.
        return result.getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
    }

    protected JSONObject callJson(RequestBuilder request) throws Exception {
        return JSON.parseObject(call(request));
    }

    /** A report valid from 2000 to 2099 in the given system, granted to the login user admin. */
    protected void report(String code, String name, int frequency, String systemCode) {
        // The 20000101–20991231 range makes the report valid on every date the tests use.
        jdbc.update("INSERT INTO rpt_report (code, name, begin_date, end_date, organ_code, report_type, frequency) "
                + "VALUES (?, ?, '20000101', '20991231', '000000', '1', ?)", code, name, frequency);
        jdbc.update("INSERT INTO osrt_report (report_code, report_name, system_code) VALUES (?, ?, ?)", code, name, systemCode);
        // Granting the report to admin lets queries filtered by the login user list it.
        jdbc.update("INSERT INTO osrt_user_report (user_name, report_code) VALUES ('admin', ?)", code);
    }

    /** The report's format JSON, for any organ. */
    protected void format(String code, String formatJson) {
        jdbc.update("INSERT INTO rpt_report_format (report_code, organ_code, begin_date, end_date, report_format) "
                + "VALUES (?, '000000', '20000101', '20991231', ?)", code, formatJson);
    }

    /** A figure of rpt_index_data. */
    protected void figure(String organ, String indexSet, String item, String field, String date, double value) {
        // Currency is always '', matching what figureValue queries.
        jdbc.update("INSERT INTO rpt_index_data (organ_id, report_id, report_date, item_id, currency, field_name, field_value) "
                + "VALUES (?, ?, ?, ?, '', ?, ?)", organ, indexSet, date, item, field, value);
    }

    protected Double figureValue(String organ, String indexSet, String item, String field, String date) {
        // Yields null when no row matches, and the first row's value otherwise.
        return jdbc.query("SELECT field_value FROM rpt_index_data WHERE organ_id = ? AND report_id = ? AND report_date = ? "
                + "AND item_id = ? AND currency = '' AND field_name = ?",
                rs -> rs.next() ? rs.getDouble(1) : null, organ, indexSet, date, item, field);
    }

    /** A formula of rpt_formula on the atom indexSet.item.field. */
    protected void formula(String reportCode, String organ, String indexSet, String item, String field, String type,
                           String useType, String sign, String right, String threshold) {
        // The SQL order differs from the argument order: indexSet goes to report_id, right to
        // formula and reportCode to report_code.
        jdbc.update("INSERT INTO rpt_formula (report_id, item_id, currency, field_name, formula, sign, threshold_value, "
                + "formula_type, use_type, organ_code, report_code) VALUES (?, ?, '', ?, ?, ?, ?, ?, ?, ?, ?)",
                indexSet, item, field, right, sign, threshold, type, useType, organ, reportCode);
    }
}
