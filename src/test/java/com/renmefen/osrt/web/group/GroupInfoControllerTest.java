/*
 * Tests group administration: creating and paging groups, assigning users and reports to groups or
 * directly to users, and deleting groups. Each test starts with three reports in two systems and
 * group G1, created through the controller. It then checks osrt_group, osrt_group_user,
 * osrt_group_report and osrt_user_report, where a user keeps a report as long as some group still
 * grants it.
 */
package com.renmefen.osrt.web.group;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renmefen.osrt.web.WebTestBase;
import com.renmefen.osrt.web.group.controller.GroupInfoController;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

public class GroupInfoControllerTest extends WebTestBase {

    private static final String URL = "/osrt/group/";

    @Before
    public void reportsAndGroup() throws Exception {
        report("R01", "资产负债表", 2, "pboc");
        report("R02", "利润表", 3, "cbrc");
        report("R03", "现金流量表", 2, "pboc");
        call(post(URL + "addOrUpdate").param("type", "add").param("groupCode", "G1").param("groupName", "一组"));
    }

    /**
     * Distinct report codes of a user, sorted, so a report granted by several groups counts once.
     */
    private List<String> reportsOf(String user) {
        return jdbc.queryForList("SELECT DISTINCT report_code FROM osrt_user_report WHERE user_name = ? ORDER BY 1", String.class, user);
    }

    /**
     * Posts one key value together with the items as a repeated list parameter.
     */
    private void keep(String what, String key, String value, String listName, String... items) throws Exception {
        call(post(URL + what).param(key, value).param(listName, items));
    }

    @Test
    public void groupPageAndPagedList() throws Exception {
        assertTrue(call(get(URL)).contains("是"));
        call(post(URL + "addOrUpdate").param("type", "add").param("groupCode", "G2").param("groupName", "二组"));
        // Page 2 of size 1 holds the second of the two groups, G2.
        JSONObject page = callJson(get(URL + "list?pageNum=2&pageSize=1"));
        assertEquals(2, page.getIntValue("total"));
        assertEquals("G2", page.getJSONArray("list").getJSONObject(0).getString("groupCode"));
        // Group names are matched by the fragment 二.
        assertEquals("G2", callJson(get(URL + "list?pageNum=1&pageSize=10&groupName=二")).getJSONArray("list").getJSONObject(0).getString("groupCode"));
    }

    @Test
    public void checkTellsWhetherTheCodeIsFree() throws Exception {
        // The reply is plain text: true when no group uses the code.
        assertEquals("true", call(get(URL + "check?groupCode=G9")));
        assertEquals("false", call(get(URL + "check?groupCode=G1")));
    }

    @Test
    public void addOrUpdateInsertsOrUpdates() throws Exception {
        assertTrue(call(get(URL + "add/showlayer")).contains("value=\"add\""));
        assertTrue(call(get(URL + "update/showlayer?groupCode=G1")).contains("一组"));
        // Adding an existing code fails.
        assertFalse(callJson(post(URL + "addOrUpdate").param("type", "add").param("groupCode", "G1")).getBooleanValue("success"));
        call(post(URL + "addOrUpdate").param("type", "update").param("groupCode", "G1").param("groupName", "改名").param("description", "d"));
        // Concatenating name and description checks both updates in one query.
        assertEquals("改名d", jdbc.queryForObject("SELECT CONCAT(group_name, description) FROM osrt_group WHERE group_code = 'G1'", String.class));
    }

    @Test
    public void userPageAndOrganUsersWithAndWithoutUserView() throws Exception {
        jdbc.update("INSERT INTO osrt_group_user (group_code, user_name) VALUES ('G1', 'lisi')");
        String page = call(get(URL + "addUserToGroup/showlayer?groupCode=G1"));
        assertTrue(page.contains("[{\"id\":\"000000\"") && page.contains("一分行营业部") && page.contains("value=\"lisi\""));
        String users = URL + "getAllUserExceptLoginUserInOrgan?organId=000000&needLoginUser=";
        // With the user view on, the organ's users come back as id and name pairs.
        assertEquals("[{\"id\":\"admin\",\"name\":\"admin\"},{\"id\":\"zhangsan\",\"name\":\"zhangsan\"}]", call(get(users + "false")));
        GroupInfoController controller = wac.getBean(GroupInfoController.class);
        // Sets the controller bean's flag directly. The finally block restores it because the same
        // bean serves the other tests.
        ReflectionTestUtils.setField(controller, "isUserView", false);
        try {
            // With the view off, the list uses a username key and holds only zhangsan here. Asking
            // for the logged-in user too gives two entries.
            assertEquals("[{\"id\":\"zhangsan\",\"username\":\"zhangsan\"}]", call(get(users + "false")));
            assertEquals(2, JSON.parseArray(call(get(users + "true"))).size());
        } finally {
            ReflectionTestUtils.setField(controller, "isUserView", true);
        }
    }

    @Test
    public void usersJoiningAndLeavingGainAndLoseTheGroupsReports() throws Exception {
        jdbc.update("INSERT INTO osrt_group_report (group_code, report_code) VALUES ('G1', 'R01')");
        // Each kept user is granted the group's report R01.
        keep("keepGroupUsers", "groupCode", "G1", "userIds", "lisi", "zhaoliu", "admin");
        assertEquals(Collections.singletonList("R01"), reportsOf("lisi"));
        assertEquals(Collections.singletonList("R01"), reportsOf("zhaoliu"));
        assertEquals(3, callJson(get("/osrt/osrtreport/list?pageNum=1&pageSize=10")).getIntValue("total"));
        // Keeping only lisi removes zhaoliu and admin from G1 and takes R01 away from zhaoliu.
        keep("keepGroupUsers", "groupCode", "G1", "userIds", "lisi");
        assertEquals(Collections.singletonList("R01"), reportsOf("lisi"));
        assertEquals(Collections.emptyList(), reportsOf("zhaoliu"));
        assertEquals(Collections.singletonList("lisi"), jdbc.queryForList("SELECT user_name FROM osrt_group_user", String.class));
        // no user ticked empties G1; lisi keeps R01 while group G2 gives it too
        call(post(URL + "addOrUpdate").param("type", "add").param("groupCode", "G2").param("groupName", "二组"));
        jdbc.update("INSERT INTO osrt_group_report (group_code, report_code) VALUES ('G2', 'R01')");
        jdbc.update("INSERT INTO osrt_group_user (group_code, user_name) VALUES ('G2', 'lisi')");
        // With no userIds, G1 loses all its users, yet lisi keeps R01 because G2 still grants it.
        call(post(URL + "keepGroupUsers").param("groupCode", "G1"));
        assertEquals(Collections.singletonList("R01"), reportsOf("lisi"));
        assertEquals(Collections.singletonList("G2"), jdbc.queryForList("SELECT group_code FROM osrt_group_user", String.class));
    }

    @Test
    public void reportsJoiningAndLeavingTheGroupReachItsUsers() throws Exception {
        jdbc.update("INSERT INTO osrt_group_user (group_code, user_name) VALUES ('G1', 'lisi')");
        // The page lists system cbrc with the name 银监, and only R02 belongs to it.
        assertTrue(call(get(URL + "addReportToGroup/showlayer?groupCode=G1")).contains("\"code\":\"cbrc\",\"name\":\"银监\""));
        JSONArray cbrc = JSON.parseArray(call(get(URL + "getSystemReport?systemCode=cbrc")));
        assertEquals("R02", cbrc.getJSONObject(0).getString("code"));
        assertEquals(1, cbrc.size());
        keep("keepGroupReports", "groupCode", "G1", "reportCodes", "R01", "R02");
        assertEquals(Arrays.asList("R01", "R02"), reportsOf("lisi"));
        // Replacing R01 and R02 with R02 and R03 removes R01 from lisi and adds R03.
        keep("keepGroupReports", "groupCode", "G1", "reportCodes", "R02", "R03");
        assertEquals(Arrays.asList("R02", "R03"), reportsOf("lisi"));
        assertTrue(call(get(URL + "addReportToGroup/showlayer?groupCode=G1")).contains("现金流量表"));
        // With no reportCodes, G1's reports and lisi's grants are cleared.
        call(post(URL + "keepGroupReports").param("groupCode", "G1"));
        assertEquals(Collections.emptyList(), reportsOf("lisi"));
    }

    @Test
    public void userReportsKeptDirectlyShowInTheReportList() throws Exception {
        String page = call(get(URL + "addReportToUser/showlayer?username=admin"));
        assertTrue(page.contains("value=\"R01\"") && page.contains("value=\"R03\"") && page.contains("pboc"));
        // Direct grants replace admin's reports with R02 and R03. The pboc-filtered list then
        // holds only R03.
        keep("keepUserReport", "userName", "admin", "reportCodes", "R02", "R03");
        assertEquals(Arrays.asList("R02", "R03"), reportsOf("admin"));
        JSONArray pboc = callJson(get("/osrt/osrtreport/list?pageNum=1&pageSize=10&systemCode=pboc")).getJSONArray("list");
        assertEquals("R03", pboc.getJSONObject(0).getString("code"));
        assertEquals(1, pboc.size());
        call(post(URL + "keepUserReport").param("userName", "admin"));
        assertEquals(Collections.emptyList(), reportsOf("admin"));
    }

    @Test
    public void deletingAGroupRemovesItsRelationsAndGroupReports() throws Exception {
        call(post(URL + "addOrUpdate").param("type", "add").param("groupCode", "G2"));
        keep("keepGroupReports", "groupCode", "G1", "reportCodes", "R02");
        keep("keepGroupUsers", "groupCode", "G1", "userIds", "lisi");
        call(post(URL + "delGroupInfo").param("groupCode", "G1"));
        call(post(URL + "delGroupInfo").param("groupCode", "G2"));
        // Sum of the three tables' row counts, so zero means both groups and every relation are
        // gone.
        assertEquals(0, jdbc.queryForObject("SELECT (SELECT COUNT(*) FROM osrt_group) + (SELECT COUNT(*) FROM osrt_group_user)"
                + " + (SELECT COUNT(*) FROM osrt_group_report)", Integer.class).intValue());
        // lisi loses R02 along with G1, while admin's three reports are untouched.
        assertEquals(Collections.emptyList(), reportsOf("lisi"));
        assertEquals(Arrays.asList("R01", "R02", "R03"), reportsOf("admin"));
    }
}
