/*
 * Each test drives a create, list and decide sequence through POST and GET requests, then checks
 * both the JSON replies and the rows left behind, read back with jdbc. The unlock test needs
 * report I7U1 registered first, because the listing page and the operable list show its name. The
 * reject test needs no setup of its own.
 */
package com.renmefen.osrt.web.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renmefen.osrt.web.WebTestBase;
import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Unlock applications (osrt/applicationAuthority) and requests for a reject (osrt/applyReject). */
public class ApplicationsControllerTest extends WebTestBase {

    /**
     * kv holds alternating parameter names and values, so it must have an even length. An odd
     * length makes kv[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private JSONObject send(String url, String... kv) throws Exception {
        MockHttpServletRequestBuilder r = post(url);
        for (int i = 0; i < kv.length; i += 2) {
            r.param(kv[i], kv[i + 1]);
        }
        return callJson(r);
    }

    /**
     * Filters with one report (I7U1), organs 000000 and 100000, report date 20230131 and the first
     * page of 10. It returns the rows under data.dataSource.list, so only the state varies between
     * calls.
     */
    private JSONArray operable(String state) throws Exception {
        return send("/osrt/applicationAuthority/getOperableList", "state", state, "reportList", "[\"I7U1\"]",
                "organList", "[\"000000\",\"100000\"]", "reportdate", "20230131", "organTreeId", "1", "pageNum", "1",
                "pageSize", "10").getJSONObject("data").getJSONObject("dataSource").getJSONArray("list");
    }

    @Test
    public void unlockApplicationIsStoredListedAndDecided() throws Exception {
        report("I7U1", "解锁报表", 2, "pboc");
        String page = call(get("/osrt/applicationAuthority/toApplicationAuthorityHtml"));
        assertTrue(page.contains("000000 总行") && page.contains("解锁报表"));
        // An empty remarks value is refused with a message, before any application is stored.
        assertEquals("参数remarks不能为空", send("/osrt/applicationAuthority/applicationAuthority", "reportCode", "I7U1",
                "remarks", "").getString("msg"));
        // rows counts the applications written, so 1 means exactly one was stored, for organ
        // 100000.
        assertEquals(1, (int) send("/osrt/applicationAuthority/applicationAuthority", "reportCode", "I7U1",
                "organCode", "100000", "reportDate", "2023-01-31", "remarks", "改数").getJSONObject("data").getInteger("rows"));
        // The new application is found with the filter state "0" while its own state field reads
        // "2". The filter code and the stored state are therefore different values.
        JSONObject row = operable("0").getJSONObject(0);
        assertEquals("一分行", row.getString("organName"));
        assertEquals("解锁报表", row.getString("reportName"));
        assertEquals("admin", row.getString("applyForPerson"));
        assertEquals("2", row.getString("state"));
        // No application is listed under state "1" until one has been decided.
        assertEquals(0, operable("1").size());
        // aaidList is a JSON array of ids, so several applications can be decided in one call.
        // Here it holds only the one just listed.
        send("/osrt/applicationAuthority/updateAuthority", "aaidList", "[\"" + row.getString("aaid") + "\"]",
                "state", "1", "operatorRemarks", "同意");
        // queryForMap expects exactly one row, which also proves the decision updated the
        // application rather than adding a new one.
        Map<String, Object> stored = jdbc.queryForMap("SELECT * FROM osrt_application_authority");
        assertEquals("1", stored.get("state"));
        assertEquals("admin", stored.get("operator"));
        assertEquals("同意", stored.get("operator_remarks"));
        assertNotNull(stored.get("operator_date"));
        assertEquals(1, operable("1").size());
    }

    @Test
    public void rejectRequestsAreAddedListedAndMarked() throws Exception {
        // The query page echoes the process instance and the stage (tache) it was opened for.
        assertTrue(call(get("/osrt/applyReject/queryApplyReject").param("processInstanceId", "p9").param("tache", "主任签报"))
                .contains("流程实例: p9 环节: 主任签报"));
        send("/osrt/applyReject/addApplyReject", "processInstanceId", "p9", "tache", "主任签报", "reportCode", "I7J1",
                "organCode", "000000", "reportDate", "2023-01-31", "applyForReason", "请驳回");
        JSONArray list = send("/osrt/applyReject/queryApplyRejectList", "processInstanceId", "p9")
                .getJSONObject("data").getJSONArray("applyRejectList");
        JSONObject row = list.getJSONObject(0);
        // Joining four fields checks them in one assertion. The date sent as 2023-01-31 comes back
        // as 20230131, and a new request starts with state 1.
        assertEquals("admin 请驳回 1 20230131", row.getString("applyForPerson") + " " + row.getString("applyForReason")
                + " " + row.getString("state") + " " + row.getString("reportDate"));
        // arIdList takes a JSON array of ids; rows reports how many requests were marked.
        assertEquals(1, (int) send("/osrt/applyReject/updateNewsState", "arIdList", "[\"" + row.getString("arid") + "\"]")
                .getJSONObject("data").getInteger("rows"));
        // Marking moves the request from state 1 to state 2.
        assertEquals("2", jdbc.queryForObject("SELECT state FROM osrt_apply_reject", String.class));
    }
}
