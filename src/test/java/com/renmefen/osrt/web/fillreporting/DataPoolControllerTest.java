/*
 * Exercises the pooling endpoints, which sum child organs' figures into a parent for report R1 at
 * the month end D. Going by the expected sums, 000000 has the direct children 100000, 200000 and
 * 300000, and 100000 has the child 110000. pool() posts one request to a chosen endpoint with a
 * depth, and pooled() lists the organs left with POOL status 31.
 */
package com.renmefen.osrt.web.fillreporting;

import com.renmefen.osrt.web.WebTestBase;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

public class DataPoolControllerTest extends WebTestBase {

    private static final String D = "20240331";

    @Before
    public void data() {
        report("R1", "月报一", 2, "pboc");
        // Pool formulas with empty expressions mark the cells to be summed: A on the top organ and
        // B on 100000.
        formula("R1", "000000", "S1", "A", "F1", "poolformula", null, "=", "", null);
        formula("R1", "100000", "S1", "B", "F1", "poolformula", null, "=", "", null);
        figure("100000", "S1", "A", "F1", D, 8);
        figure("110000", "S1", "A", "F1", D, 1);
        figure("110000", "S1", "B", "F1", D, 5);
        figure("200000", "S1", "A", "F1", D, 6);
        figure("300000", "S1", "A", "F1", D, 8);
    }

    private String pool(String what, int level) throws Exception {
        return call(post("/osrt/dataPool/" + what).param("date", "2024-03-15").param("reportCodes", "R1")
                .param("organCode", "000000").param("treeId", "1").param("level", String.valueOf(level)));
    }

    /**
     * Sorted by organ code so the list compares stably.
     */
    private Object pooled() {
        return jdbc.queryForList("SELECT organ_code FROM osrt_rep_status WHERE operatio_type = 'POOL' AND status = '31' "
                + "AND report_date = ? ORDER BY organ_code", String.class, D);
    }

    @Test
    public void doPoolSumsDirectChildrenOrEveryLevelBottomUp() throws Exception {
        assertTrue(call(get("/osrt/dataPool")).contains("人行报表"));
        assertTrue(pool("doPool", 1).contains("\"success\":true"));
        // Level 1 sums only the direct children, 8+6+8 = 22, and 100000 keeps its own 8.
        assertEquals(22, figureValue("000000", "S1", "A", "F1", D), 0);
        assertEquals(8, figureValue("100000", "S1", "A", "F1", D), 0);
        assertEquals(Arrays.asList("000000"), pooled());
        // Level 2 works bottom-up. 100000 first takes 110000's A=1 and B=5, then 000000 sums 1+6+8
        // = 15.
        pool("doPool", 2);
        assertEquals(1, figureValue("100000", "S1", "A", "F1", D), 0);
        assertEquals(5, figureValue("100000", "S1", "B", "F1", D), 0);
        assertEquals(15, figureValue("000000", "S1", "A", "F1", D), 0);
        assertEquals(Arrays.asList("000000", "100000"), pooled());
    }

    @Test
    public void poolPrevCheckGivesCoverAndStatusesOfThePooledOrgans() throws Exception {
        // 000000 is already pooled and 100000 already levelled. Level 1 reports only 000000, so
        // cover stays true. Level 2 also reports 100000, so cover turns false.
        jdbc.update("INSERT INTO osrt_rep_status VALUES ('000000', 'R1', ?, 'POOL', '31'), ('100000', 'R1', ?, 'LEVELING', '45')", D, D);
        String r = pool("poolPrevCheck", 1);
        assertTrue(r.contains("\"cover\":true") && r.contains("\"status\":[{\"organCode\":\"000000\",\"reportCode\":\"R1\",\"organName\":\"总行\",\"reportName\":\"月报一\",\"status\":\"31\",\"statusName\":\"已汇总\"}]"));
        r = pool("poolPrevCheck", 2);
        assertTrue(r.contains("\"cover\":false") && r.contains("\"organCode\":\"100000\",\"reportCode\":\"R1\",\"organName\":\"一分行\",\"reportName\":\"月报一\",\"status\":\"45\",\"statusName\":\"已调平\""));
        // a leaf has nothing to pool stepwise
        r = call(post("/osrt/dataPool/poolPrevCheck").param("date", "2024-03-15").param("reportCodes", "R1")
                .param("organCode", "110000").param("treeId", "1").param("level", "2"));
        assertTrue(r.contains("\"cover\":true,\"status\":[]"));
    }
}
