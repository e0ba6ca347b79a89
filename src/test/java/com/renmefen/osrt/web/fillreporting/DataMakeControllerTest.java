/*
 * Drives the data-make endpoints through MockMvc against report R1, whose make formulas fill cells
 * A and C of set S1 from the figure in B. The top organ 000000 holds B=5 and branch 100000 holds
 * B=7. Each test calls the controller, then reads the stored figures and osrt_rep_status rows back
 * with JDBC. Computed figures and status rows are expected at the period end D, even though
 * requests send a mid-month date.
 */
package com.renmefen.osrt.web.fillreporting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renmefen.osrt.web.WebTestBase;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

public class DataMakeControllerTest extends WebTestBase {

    /**
     * Period end at which figures and status rows are read; requests pass 2024-03-15 or
     * 2024-03-31, and the results are expected here.
     */
    private static final String D = "20240331";

    @Before
    public void data() {
        report("R1", "月报一", 2, "pboc");
        // Top-organ formulas: A doubles B, and C names R1 in braces before reading B.
        formula("R1", "000000", "S1", "A", "F1", "makeformula", null, "=", "S1.B.F1*2", null);
        formula("R1", "000000", "S1", "C", "F1", "makeformula", null, "=", "{R1}.S1.B.F1+10", null);
        // A branch formula for cell A. For 100000 it is expected to replace the top formula, while
        // C has no branch formula and is computed with the top one.
        formula("R1", "100000", "S1", "A", "F1", "makeformula", null, "=", "S1.B.F1+1", null);
        figure("000000", "S1", "B", "F1", D, 5);
        figure("100000", "S1", "B", "F1", D, 7);
    }

    /**
     * Counts R1's status rows at D for one operation type and status code.
     */
    private int rows(String type, String status) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM osrt_rep_status WHERE report_code = 'R1' AND report_date = ? "
                + "AND operatio_type = ? AND status = ?", Integer.class, D, type, status);
    }

    @Test
    public void doMakeComputesEachOrgansFormulasBranchOverridingTop() throws Exception {
        assertTrue(call(get("/osrt/dataMake")).contains("人行报表"));
        assertTrue(callJson(post("/osrt/dataMake/doMake").param("date", "2024-03-15").param("reportCodes", "R1")
                .param("organCodes", "000000,100000").param("treeId", "1")).getBooleanValue("success"));
        // Traced: 000000 gets A = 5*2 = 10 and C = 5+10 = 15. 100000 uses its own A formula, 7+1 =
        // 8, and the top C formula, 7+10 = 17. Both organs then have a MAKE row with status 21.
        assertEquals(10, figureValue("000000", "S1", "A", "F1", D), 0);
        assertEquals(15, figureValue("000000", "S1", "C", "F1", D), 0);
        assertEquals(8, figureValue("100000", "S1", "A", "F1", D), 0);
        assertEquals(17, figureValue("100000", "S1", "C", "F1", D), 0);
        assertEquals(2, rows("MAKE", "21"));
    }

    /**
     * Asks whether making R1 for the given comma-separated organs may go ahead; the JSON reply is
     * searched as plain text.
     */
    private String prevCheck(String organs) throws Exception {
        return call(post("/osrt/dataMake/makePrevCheck").param("date", "2024-03-15").param("reportCodes", "R1")
                .param("organCodes", organs).param("treeId", "1"));
    }

    @Test
    public void makePrevCheckGivesCoverAndStatusesAndResultPagesShowTheirData() throws Exception {
        // 000000 is already made (MAKE 21) and 100000 already levelled (LEVELING 45). The checks
        // below expect cover to be true for 000000 alone and false once 100000 is included.
        jdbc.update("INSERT INTO osrt_rep_status VALUES ('000000', 'R1', ?, 'MAKE', '21'), ('100000', 'R1', ?, 'LEVELING', '45')", D, D);
        String r = prevCheck("000000");
        assertTrue(r.contains("\"cover\":true") && r.contains("\"organName\":\"总行\",\"reportName\":\"月报一\",\"status\":\"21\",\"statusName\":\"已生成\""));
        r = prevCheck("000000,100000");
        assertTrue(r.contains("\"cover\":false") && r.contains("\"organName\":\"一分行\",\"reportName\":\"月报一\",\"status\":\"45\",\"statusName\":\"已调平\""));
        // The data parameter arrives HTML-escaped and is expected back as plain JSON in the page.
        assertTrue(call(post("/osrt/dataMake/prevResult").param("data", "[{&quot;a&quot;:1}]")).contains("[{\"a\":1}]"));
        String page = call(post("/osrt/dataMake/makeResult").param("date", "2024-03-31").param("reportNames", "月报一")
                .param("reportCodes", "R1").param("organCodes", "000000,100000").param("organNames", "总行,一分行"));
        assertTrue(page.contains(D) && page.contains("<td>R1</td><td>月报一</td>") && page.contains("<td>100000</td><td>一分行</td>"));
    }

    /**
     * Saves a scheduled make task for the organs under group g1 and flow f1, asserting that the
     * save succeeded.
     */
    private void inTask(String organs, String name) throws Exception {
        assertTrue(callJson(post("/osrt/dataMake/doMakeInTask").param("date", "2024-03-15").param("reportCodes", "R1")
                .param("organCodes", organs).param("treeId", "1").param("taskName", name)
                .param("taskGroup.pkid", "g1").param("taskFlow.pkid", "f1")).getBooleanValue("success"));
    }

    @Test
    public void doMakeInTaskSavesTasksThatDataMakeTaskRunsWithTheirParameters() throws Exception {
        inTask("000000,100000", "make");
        // 250 organ codes, X1 to X250. The expected names big_100, big_200 and big_250 show the
        // list split into chunks of at most 100, each saved as its own task named by its last
        // index.
        inTask(IntStream.rangeClosed(1, 250).mapToObj(i -> "X" + i).collect(Collectors.joining(",")), "big");
        String done = "SELECT COUNT(*) FROM qrtz_task WHERE task_state IN ('SUCCESS', 'FAILURE', 'INVALID')";
        // The tasks run asynchronously, so this polls up to 300 times at 100 ms (about 30 seconds)
        // until all four tasks reach a final state.
        for (int i = 0; i < 300 && jdbc.queryForObject(done, Integer.class) < 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList("big_100", "big_200", "big_250", "make"),
                jdbc.queryForList("SELECT task_name FROM qrtz_task ORDER BY task_name", String.class));
        assertEquals(4, (int) jdbc.queryForObject("SELECT COUNT(*) FROM qrtz_task WHERE task_state = 'SUCCESS' "
                + "AND task_processor = 'osrt/dataMakeTask' AND group_id = 'g1' AND flow_id = 'f1'", Integer.class));
        // The saved parameters keep the raw request date 20240315, not the period end, and name
        // 000000 as the top organ.
        JSONObject p = JSON.parseObject(jdbc.queryForObject("SELECT task_param FROM qrtz_task WHERE task_name = 'make'", String.class));
        assertEquals("000000", p.getString("topOrganCode"));
        assertEquals("20240315", p.getString("date"));
        assertEquals("000000,100000", p.getString("organCodes"));
        assertEquals(8, figureValue("100000", "S1", "A", "F1", D), 0);
        assertEquals(17, figureValue("100000", "S1", "C", "F1", D), 0);
        // The X organs have no B figure, yet each still gets a MAKE row: 2 real organs plus 250 X
        // organs give the 252 rows.
        assertEquals(0, figureValue("X250", "S1", "A", "F1", D), 0);
        assertEquals(252, rows("MAKE", "21"));
    }
}
