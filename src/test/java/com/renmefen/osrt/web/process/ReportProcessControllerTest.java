package com.renmefen.osrt.web.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renmefen.osrt.web.WebTestBase;
import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/** Activiti's tables outlive each test: every test uses report codes of its own (business key organ-report-date). */
public class ReportProcessControllerTest extends WebTestBase {

    /**
     * The trailing slash lets endpoint names be appended directly, as in P + "submitReport".
     */
    private static final String P = "/osrt/reportProcess/";
    /**
     * The compact date is used three ways: as the reportdate filter, inside the submitted JSON,
     * and as the last part of the business key, for example 000000-I7R1-20230131.
     */
    private static final String DATE = "20230131";

    /**
     * kv holds alternating parameter names and values and must have an even length.
     */
    private JSONObject send(String url, String... kv) throws Exception {
        MockHttpServletRequestBuilder r = post(url);
        for (int i = 0; i < kv.length; i += 2) {
            r.param(kv[i], kv[i + 1]);
        }
        return callJson(r);
    }

    /** the list of a stage (none for the submitted / not submitted lists) */
    private JSONArray rows(String method, String stage, String report, String... organs) throws Exception {
        // The report is wrapped by hand into a one-element JSON array, while the organs are
        // serialized with fastjson. For example, organs "000000","100000" become
        // ["000000","100000"].
        MockHttpServletRequestBuilder r = post(P + method).param("reportList", "[\"" + report + "\"]")
                .param("organList", JSON.toJSONString(organs)).param("reportdate", DATE).param("organTreeId", "1");
        // When stage is null the parameter is left out entirely, as the submitted and
        // not-submitted lists expect.
        if (stage != null) {
            r.param("stage", stage);
        }
        return callJson(r).getJSONObject("data").getJSONArray("dataSource");
    }

    /**
     * Builds a one-entry batch for organ, report and DATE with the comment 首报, which the history
     * test later expects under 提交.
     */
    private JSONObject submit(String report, String organ, String... aaids) throws Exception {
        String str = "[{\"organCode\":\"" + organ + "\",\"reportCode\":\"" + report + "\",\"reportDate\":\"" + DATE
                + "\",\"comments\":\"首报\"}]";
        // aaidList is sent only when application ids are given. For example, submit("I7T1",
        // "000000", "a1") adds aaidList ["a1"].
        return aaids.length == 0 ? send(P + "submitReport", "str", str)
                : send(P + "submitReport", "str", str, "aaidList", JSON.toJSONString(aaids));
    }

    /** approves (or rejects) the report's open task of the stage */
    private void decide(String report, String stage, boolean approve, String comments) throws Exception {
        // Relies on at least one open task for this report and stage under organ 000000, and takes
        // the first one.
        JSONObject task = rows("todoList", stage, report, "000000").getJSONObject(0);
        String str = "[{\"taskId\":\"" + task.getString("taskId") + "\",\"processInstanceId\":\""
                + task.getString("processInstanceId") + "\",\"comments\":\"" + comments + "\"}]";
        // Checking success here makes a refused approval or rejection fail at the call, not at a
        // later list check.
        assertTrue(send(P + (approve ? "reportAdopt" : "reportReject"), "str", str).getBoolean("success"));
    }

    /**
     * Works only while the report is on the submitted list, that is, after submit and before a
     * revoke.
     */
    private String pid(String report) throws Exception {
        return rows("queryReadcommittedData", null, report, "000000").getJSONObject(0).getString("processInstanceId");
    }

    /**
     * Joins the first character of the color of status entries 4, 5 and 6. For example, colors
     * starting r, r, g give "rrg".
     */
    private String lamps(String report) throws Exception {
        JSONArray status = callJson(get("/osrt/fillreporting/getReportStatus").param("organ", "000000")
                .param("repCode", report).param("date", DATE)).getJSONObject("data").getJSONArray("reportStatus");
        StringBuilder s = new StringBuilder();
        // Reads indexes 4 to 6 inclusive, so the status array must hold at least seven entries.
        for (int i = 4; i < 7; i++) {
            s.append(status.getJSONObject(i).getString("color").charAt(0));
        }
        return s.toString();
    }

    /**
     * Inserts an application directly for organ 000000 on DATE, applied for by admin with reason
     * 改数. pid may be null when the application is not tied to a process.
     */
    private void application(String aaid, String report, String pid, String state) {
        jdbc.update("INSERT INTO osrt_application_authority (aaid, process_instance_id, report_code, organ_code, report_date, "
                + "apply_for_person, apply_for_date, apply_for_reason, state) VALUES (?, ?, ?, '000000', ?, 'admin', CURRENT_TIMESTAMP, '改数', ?)",
                aaid, pid, report, DATE, state);
    }

    @Test
    public void processPageMarksStagesOfTheUsersRoles() throws Exception {
        report("I7E1", "流程页报表", 2, "pboc");
        String page = call(get(P + "queryElements").param("index", "-1"));
        assertTrue(page.contains("<td>提交</td><td>submitter</td><td>是</td>"));
        assertTrue(page.contains("<td>主任签报</td><td>director</td><td>是</td>"));
        assertTrue(page.contains("000000 总行") && page.contains("流程页报表") && page.contains("osrt_process_done"));
    }

    @Test
    public void submitGivesTasksWithNamesAndOpenRejections() throws Exception {
        report("I7S1", "报送报表", 2, "pboc");
        // An empty str is refused with a message before any process starts.
        assertEquals("参数str不能为空", send(P + "submitReport", "str", "").getString("msg"));
        assertTrue(submit("I7S1", "000000").getBoolean("success"));
        assertTrue(submit("I7S1", "100000").getBoolean("success"));
        // Organ 200000 has no submission, so only the two submitted organs show up.
        JSONArray todo = rows("todoList", "科处审核", "I7S1", "000000", "100000", "200000");
        assertEquals(2, todo.size());
        String pid = todo.getJSONObject(0).getString("processInstanceId");
        // Opens a reject request (state 1) at stage 科处审核 for the first process only.
        jdbc.update("INSERT INTO osrt_apply_reject (process_instance_id, tache, state) VALUES (?, '科处审核', '1')", pid);
        todo = rows("todoList", "科处审核", "I7S1", "000000", "100000");
        for (JSONObject row : todo.toJavaList(JSONObject.class)) {
            assertEquals("报送报表", row.getString("reportName"));
            assertEquals("000000".equals(row.getString("organCode")) ? "总行" : "一分行", row.getString("organName"));
            // dataNum is 1 only on the row whose process has the open reject request, and 0 on the
            // other.
            assertEquals(pid.equals(row.getString("processInstanceId")) ? 1 : 0, (int) row.getInteger("dataNum"));
        }
        // After submitting, both rows move to the done list of 提交 and nothing is left to do there.
        assertEquals(2, rows("doneList", "提交", "I7S1", "000000", "100000").size());
        assertEquals(0, rows("todoList", "提交", "I7S1", "000000", "100000").size());
    }

    @Test
    public void submitSetsApplicationsInTheSameTransaction() throws Exception {
        report("I7T1", "重报一", 2, "pboc");
        report("I7T2", "重报二", 2, "pboc");
        application("a1", "I7T1", null, "1");
        assertTrue(submit("I7T1", "000000", "a1").getBoolean("success"));
        // Submitting with aaid a1 moves that application from state 1 to state 3.
        assertEquals("3", jdbc.queryForObject("SELECT state FROM osrt_application_authority WHERE aaid = 'a1'", String.class));
        application("a2", "I7T2", null, "1");
        // The batch lists I7T2 first, then I7T1, which was already submitted above.
        String str = "[{\"organCode\":\"000000\",\"reportCode\":\"I7T2\",\"reportDate\":\"" + DATE + "\"},"
                + "{\"organCode\":\"000000\",\"reportCode\":\"I7T1\",\"reportDate\":\"" + DATE + "\"}]";
        // The call fails as a whole. The next two checks show that a2 kept state 1 and that I7T2
        // got no process.
        assertEquals(false, send(P + "submitReport", "str", str, "aaidList", "[\"a2\"]").getBoolean("success"));
        assertEquals("1", jdbc.queryForObject("SELECT state FROM osrt_application_authority WHERE aaid = 'a2'", String.class));
        assertEquals(0, rows("queryReadcommittedData", null, "I7T2", "000000").size());
    }

    @Test
    public void approveAndRejectMoveBetweenStages() throws Exception {
        report("I7A1", "审批报表", 2, "pboc");
        submit("I7A1", "000000");
        decide("I7A1", "科处审核", true, "通过");
        assertEquals(1, rows("todoList", "主任签报", "I7A1", "000000").size());
        // Rejecting at 主任签报 sends the task back to 科处审核.
        decide("I7A1", "主任签报", false, "退回");
        assertEquals(1, rows("todoList", "科处审核", "I7A1", "000000").size());
        // Rejecting at 科处审核 sends it back to 提交, where it can be submitted again.
        decide("I7A1", "科处审核", false, "退回");
        assertEquals(1, rows("todoList", "提交", "I7A1", "000000").size());
        submit("I7A1", "000000");
        decide("I7A1", "科处审核", true, "通过");
        decide("I7A1", "主任签报", true, "签报");
        // Once 主任签报 approves, no stage has an open task, and the report appears once in the done
        // list of 主任签报.
        for (String stage : new String[]{"提交", "科处审核", "主任签报"}) {
            assertEquals(0, rows("todoList", stage, "I7A1", "000000").size());
        }
        assertEquals(1, rows("doneList", "主任签报", "I7A1", "000000").size());
    }

    @Test
    public void revokeWithdrawsUntilTheCheckHasPassed() throws Exception {
        report("I7R1", "撤回报表", 2, "pboc");
        submit("I7R1", "000000");
        // A revoke right after submitting succeeds. The report then leaves the submitted list and
        // reappears among the not-submitted ones under its business key.
        assertTrue(send(P + "reportRevoke", "processInstanceId", pid("I7R1"), "remarks", "撤回").getBoolean("success"));
        assertEquals(0, rows("queryReadcommittedData", null, "I7R1", "000000").size());
        assertEquals("000000-I7R1-" + DATE,
                rows("queryNotSubmittedData", null, "I7R1", "000000").getJSONObject(0).getString("businessKey"));
        submit("I7R1", "000000");
        decide("I7R1", "科处审核", true, "通过");
        // Once 科处审核 has approved, a revoke is refused with this message.
        assertEquals("撤回报表出现错误，部分数据撤回失败",
                send(P + "reportRevoke", "processInstanceId", pid("I7R1")).getString("msg"));
    }

    @Test
    public void historyHasCommentsAndUnlockRows() throws Exception {
        report("I7H1", "历史报表", 2, "pboc");
        submit("I7H1", "000000");
        decide("I7H1", "科处审核", true, "核对无误");
        String pid = pid("I7H1");
        application("h1", "I7H1", pid, "2");
        // Records a decision on the application by hand: state 1, with operator admin, a date and
        // the remarks 同意.
        jdbc.update("UPDATE osrt_application_authority SET operator = 'admin', operator_date = CURRENT_TIMESTAMP, "
                + "operator_remarks = '同意', state = '1'");
        // The history page carries the process instance id as an input value.
        assertTrue(call(get(P + "historyTask").param("processInstanceId", pid)).contains("value=\"" + pid + "\""));
        JSONArray history = callJson(get(P + "historyTaskList").param("processInstanceId", pid))
                .getJSONObject("data").getJSONArray("dataSource");
        List<String> rows = new ArrayList<>();
        for (JSONObject row : history.toJavaList(JSONObject.class)) {
            rows.add(row.getString("name") + ":" + row.getString("comments"));
        }
        // Task entries come first, each with its comment; 主任签报 is still open, so its comment is
        // null. The application follows as two entries: the request with its reason, then the
        // decision with the operator remarks.
        assertEquals(Arrays.asList("提交:首报", "科处审核:核对无误", "主任签报:null", "申请解锁:改数", "解锁结果:同意"), rows);
    }

    @Test
    public void readcommittedStateLabelsAndNotSubmitted() throws Exception {
        String[] codes = {"I7L1", "I7L2", "I7L3", "I7L4", "I7L5"};
        for (String code : codes) {
            report(code, "标签" + code, 2, "pboc");
        }
        // I7L1 is only submitted, I7L2 has passed 科处审核, I7L3 and I7L4 have passed both stages, and
        // I7L5 stays unsubmitted.
        for (int i = 0; i < 4; i++) {
            submit(codes[i], "000000");
        }
        for (int i = 1; i < 4; i++) {
            decide(codes[i], "科处审核", true, "");
        }
        for (int i = 2; i < 4; i++) {
            decide(codes[i], "主任签报", true, "");
        }
        // A pending application (state 2) on the finished I7L4 is what turns its label from 申请解锁
        // to 不可申请.
        application("p4", "I7L4", pid("I7L4"), "2");
        String[] labels = {"可撤回", "申请驳回", "申请解锁", "不可申请"};
        for (int i = 0; i < 4; i++) {
            JSONObject row = rows("queryReadcommittedData", null, codes[i], "000000").getJSONObject(0);
            assertEquals(labels[i], row.getString("state"));
            assertEquals("标签" + codes[i], row.getString("reportName"));
        }
        // I7L5 was never submitted. With an open application (state 1) it gives two not-submitted
        // rows: organ 总行 first, then a row carrying aaid p5.
        application("p5", "I7L5", null, "1");
        JSONArray open = rows("queryNotSubmittedData", null, "I7L5", "000000");
        assertEquals(2, open.size());
        assertEquals("p5", open.getJSONObject(1).getString("aaid"));
        assertEquals("总行", open.getJSONObject(0).getString("organName"));
    }

    @Test
    public void lampsFollowTheProcessUntilALaterUnlock() throws Exception {
        report("I7G1", "灯报表", 2, "pboc");
        // Before submitting, all three lamps start with g.
        assertEquals("ggg", lamps("I7G1"));
        submit("I7G1", "000000");
        assertEquals("rrg", lamps("I7G1"));
        // Rejecting at 科处审核 turns entry 5 back while entry 4 keeps its r, giving "rgg".
        decide("I7G1", "科处审核", false, "");
        assertEquals("rgg", lamps("I7G1"));
        submit("I7G1", "000000");
        decide("I7G1", "科处审核", true, "");
        decide("I7G1", "主任签报", true, "");
        assertEquals("rrr", lamps("I7G1"));
        // Keeps the application's CURRENT_TIMESTAMP at least a second after the last approval,
        // because only a later unlock resets the lamps.
        Thread.sleep(1000);
        application("g1", "I7G1", null, "2");
        send("/osrt/applicationAuthority/updateAuthority", "aaidList", "[\"g1\"]", "state", "1");
        // Approving that later unlock returns the lamps to "ggg".
        assertEquals("ggg", lamps("I7G1"));
    }
}
