/*
 * Checks that GET requests for the grade and assessment pages under /osrt/regulatoryAnalysis each
 * return a body containing "<html".
 */
package com.renmefen.osrt.web.regulatoryAnalysis;

import com.renmefen.osrt.web.WebTestBase;
import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

public class RegulatoryAnalysisControllerTest extends WebTestBase {

    @Test
    public void gradeAndAssessmentPagesRender() throws Exception {
        assertTrue(call(get("/osrt/regulatoryAnalysis/grade")).contains("<html"));
        assertTrue(call(get("/osrt/regulatoryAnalysis/assessment")).contains("<html"));
    }
}
