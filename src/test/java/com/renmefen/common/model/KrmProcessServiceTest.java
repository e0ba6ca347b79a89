/*
 * Checks that KrmProcessService.doProcess picks the bean and method named in the input DTO, stores
 * the method's return value under "result" in the output DTO, and lets a checked exception from
 * the called method reach the caller as its own class. Rows are seeded through WebTestBase's jdbc
 * and report helpers.
 */
package com.renmefen.common.model;

import com.renmefen.osrt.web.WebTestBase;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class KrmProcessServiceTest extends WebTestBase {

    @Autowired
    private KrmProcessService krmProcessService;

    /**
     * Builds the input DTO that the dispatcher reads: process type 0, the bean name under __csname
     * and the method name under __mdname.
     */
    private static DtoImpl in(String service, String method) {
        DtoImpl in = new DtoImpl();
        in.put("__processType", 0);
        in.put("__csname", service);
        in.put("__mdname", method);
        return in;
    }

    @Test
    public void callsTheMethodOfTheBeanNamed() throws Exception {
        jdbc.update("INSERT INTO osrt_check_cycle (report_code, cycle) VALUES ('R1', 1), ('R2', 1)");
        DtoImpl in = in("osrt/checkCycleService", "getCheckCycleCode");
        in.put("params", new HashMap<Object, Object>(Collections.singletonMap("reportCode", "R2")));
        DtoImpl out = new DtoImpl();
        krmProcessService.doProcess(in, out);
        // The R1 row proves filtering: the expected list holds only the ccid of the R2 row.
        assertEquals(jdbc.queryForList("SELECT ccid FROM osrt_check_cycle WHERE report_code = 'R2'", Integer.class),
                out.get("result"));
    }

    @Test
    public void rethrowsTheServiceExceptionUnwrapped() throws Exception {
        report("R1", "r", 2, "pboc");
        DtoImpl in = in("osrt/queryCheckCycleService", "getOneCheckResult");
        in.put("reportCode", "R1");
        in.put("organId", "100000");
        // "x" cannot be parsed as a report date, so the called method throws ParseException.
        in.put("reportDate", "x");
        try {
            krmProcessService.doProcess(in, new DtoImpl());
            fail();
        } catch (ParseException e) {
            // The exact class is compared, so a wrapping exception would fail the test even if it
            // were a subclass.
            assertEquals(ParseException.class, e.getClass());
        }
    }
}
