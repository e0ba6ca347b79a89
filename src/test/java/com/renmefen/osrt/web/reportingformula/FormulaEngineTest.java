package com.renmefen.osrt.web.reportingformula;

import com.ec.report.core.engine.Hook;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.ec.report.core.service.ReportDataDAOFactory;
import com.ec.report.core.service.impl.ReportDataServiceImpl;
import com.renmefen.osrt.web.WebTestBase;
import com.renmefen.report.web.design.service.ReportDataService;
import com.renmefen.report.web.design.service.TargetTableService;
import com.renmefen.report.web.report.model.json.ReportEntry;
import org.junit.Test;

import javax.annotation.Resource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/** The evaluation rules, make, pool and report filling on rpt_index_data. */
public class FormulaEngineTest extends WebTestBase {

    private static final String D = "20240131";

    @Resource
    private ReportDataService reportDataService;

    @Resource
    private TargetTableService targetTableService;

    private void usd(String organ, String item, double value) {
        jdbc.update("INSERT INTO rpt_index_data (organ_id, report_id, report_date, item_id, currency, field_name, field_value) "
                + "VALUES (?, 'G', ?, ?, 'USD', 'BAL', ?)", organ, D, item, value);
    }

    private static ReportDataServiceImpl engine() {
        ReportDataServiceImpl engine = new ReportDataServiceImpl();
        engine.setReportDataDAOFactory(new ReportDataDAOFactory() {});
        return engine;
    }

    @Test
    public void expressionsOverAnOrgansFigures() {
        figure("000000", "G", "A", "BAL", D, 100);
        usd("000000", "B", 40);
        figure("100000", "G", "A", "BAL", D, 7);
        Hook<ReportValue, String> hk = reportDataService.getIndexValues("000000", D);
        assertEquals(100, hk.process("G.A.BAL").getDoubleValue(), 0);
        assertEquals(40, hk.process("G.B.USD.BAL").getDoubleValue(), 0);
        assertEquals(0, hk.process("G.B.BAL").getDoubleValue(), 0);
        assertEquals(100, hk.process("G.A.BAL+G.X.BAL*2").getDoubleValue(), 0);
        assertEquals(2.5, hk.process("{R1}.G.A.BAL/{R2}.G.B.USD.BAL").getDoubleValue(), 0);
        assertTrue(hk.process("G.A.BAL=100").getBooleanValue());
        assertFalse(hk.process("G.A.BAL=G.B.USD.BAL").getBooleanValue());
        assertTrue(hk.process("G.A.BAL>=(G.B.USD.BAL+60)").getBooleanValue());
        assertFalse(hk.process("G.A.BAL>=100.5").getBooleanValue());
        assertTrue(hk.process("if(G.A.BAL>=(G.B.USD.BAL),true,false)").getBooleanValue());
        assertEquals(2, hk.process("if(G.A.BAL=0,1,2)").getDoubleValue(), 0);
    }

    @Test
    public void generateStoresTheRightSideAsTheLeftFigure() {
        figure("000000", "G", "A", "BAL", D, 100);
        usd("000000", "B", 40);
        List<String> changes = new ArrayList<>();
        engine().generateReportData(targetTableService.getTargetable(), "G", "000000",
                new String[][]{{"G.C.BAL", "{R1}.G.A.BAL*2+G.B.USD.BAL"}, {"G.A.BAL", "G.C.BAL-G.A.BAL"}}, D,
                (formula, oldValue, newValue) -> changes.add(formula + ":" + oldValue + ">" + newValue));
        assertEquals(240, figureValue("000000", "G", "C", "BAL", D), 0);
        assertEquals(140, figureValue("000000", "G", "A", "BAL", D), 0);
        assertEquals("[G.C.BAL:null>240, G.A.BAL:100>140]", changes.toString());
    }

    @Test
    public void poolSumsTheChildOrgansFigures() {
        figure("000000", "G", "A", "BAL", D, 5);
        figure("100000", "G", "A", "BAL", D, 60);
        figure("200000", "G", "A", "BAL", D, 40);
        figure("100000", "G", "B", "BAL", D, 9);
        usd("100000", "A", 3);
        engine().sumReportData("G", D, "000000", "100000,200000,300000", targetTableService.getTargetSupport("G", D),
                Collections.singletonMap("BAL", "'A'"));
        assertEquals(100, figureValue("000000", "G", "A", "BAL", D), 0);
        assertNull(figureValue("000000", "G", "B", "BAL", D));
        assertEquals(3, jdbc.queryForObject("SELECT field_value FROM rpt_index_data WHERE organ_id = '000000' "
                + "AND item_id = 'A' AND currency = 'USD'", Double.class), 0);
    }

    @Test
    public void reportBodyFillsCellsFromTheirGenerateFormat() {
        figure("100000", "G", "A", "BAL", D, 60);
        String json = "{\"indexSets\":[\"G\"],\"dataMeta\":{\"cellDataMetas\":[[{\"data\":\"贷款\"},"
                + "{\"generateFormat\":\"G.A.BAL\"},{\"generateFormat\":\"G.A.BAL/3+G.Z.BAL\"}]]}}";
        Map<String, Object> params = new HashMap<>();
        params.put("organId", "100000");
        params.put("reportDate", D);
        Map<String, Object> body = reportDataService.getReportBody(json, params);
        List<CellDataMetaable> row = ((ReportEntry) body.get("_report_body")).getDataMeta().getCellDataMetas().get(0);
        assertEquals("贷款", row.get(0).getData());
        assertEquals("60", row.get(1).getData());
        assertEquals("20", row.get(2).getData());
        assertTrue(String.valueOf(body.get("_query_sql")).contains("[100000, " + D + "]"));
    }
}
