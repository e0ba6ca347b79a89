package com.renmefen.report.web.design.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.stereotype.Service;

import com.ec.report.core.engine.FormulaEvaluator;
import com.ec.report.core.engine.Hook;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;
import com.renmefen.report.web.design.mapper.ReportIndexDataMapper;
import com.renmefen.report.web.design.model.ReportIndexData;
import com.renmefen.report.web.report.model.json.ReportEntry;
import com.renmefen.report.web.report.model.json.ReportEntryBuilder;

/**
 * Reads figures (rpt_index_data) for formulas and report layouts.
 */
@Service
public class ReportDataService {

    /** The statement that reads the figures of an organ and date. */
    private static final String SELECT_FIGURES = ReportIndexDataMapper.class.getName() + ".selectByOrganAndDate";

    @Resource
    private ReportIndexDataMapper reportIndexDataMapper;

    /**
     * describeQuery reads the figure statement's SQL from this template's configuration.
     */
    @Resource(name = "osrtSqlSessionTemplate")
    private SqlSessionTemplate sqlSessionTemplate;

    /**
     * An evaluator over the figures of an organ for a report date: process(formula) gives the value
     * of the formula (a missing figure counts as 0).
     */
    public Hook<ReportValue, String> getIndexValues(String organId, String date) {
        // Loaded once here: the hook evaluates against this snapshot, so figures written after the
        // call are not seen.
        final FormulaEvaluator.FigureSource figures = FormulaEvaluator.fromMap(loadFigures(organId, date));
        return new Hook<ReportValue, String>() {
            @Override
            public ReportValue process(String formula) {
                return FormulaEvaluator.evaluate(formula, figures);
            }
        };
    }

    /**
     * Fills a report layout with the figures of params.organId for params.reportDate (period end):
     * every cell with a generate format gets the value of that formula; other cells keep their data.
     * Without organ or date nothing is read and the layout is returned as it is.
     *
     * @return "_report_body": the filled ReportEntry; "_query_sql": the queries run, each a map
     *         {sql, params} with the bound values
     */
    public Map<String, Object> getReportBody(String formatJson, Map<String, Object> params) {
        ReportEntry entry = ReportEntryBuilder.deserializer(formatJson);
        // Trimmed; a blank organ or date skips the read and leaves the layout unfilled.
        String organId = params == null ? null : text(params.get("organId"));
        String reportDate = params == null ? null : text(params.get("reportDate"));
        List<Map<String, Object>> queries = new ArrayList<Map<String, Object>>();

        if (StringUtils.isNotBlank(organId) && StringUtils.isNotBlank(reportDate)) {
            FormulaEvaluator.FigureSource figures = FormulaEvaluator.fromMap(loadFigures(organId, reportDate));
            // Recorded only when the figures are read, so an empty list means no query ran.
            queries.add(describeQuery(organId, reportDate));
            // A layout without data meta or rows has nothing to fill.
            List<List<CellDataMetaable>> rows = entry.getDataMeta() == null ? null : entry.getDataMeta().getCellDataMetas();
            if (rows != null) {
                for (List<CellDataMetaable> row : rows) {
                    if (row == null) {
                        continue;
                    }
                    for (CellDataMetaable cell : row) {
                        if (cell == null || StringUtils.isBlank(cell.getGenerateFormat())) {
                            continue;
                        }
                        // Replaces the cell's data with the formula value as text; a missing
                        // figure counts as 0.
                        cell.setData(FormulaEvaluator.evaluate(cell.getGenerateFormat(), figures).toString());
                    }
                }
            }
        }

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("_report_body", entry);
        result.put("_query_sql", queries);
        return result;
    }

    /**
     * The figures of an organ for a date, keyed as FormulaEvaluator.key(set, item, currency, field).
     */
    private Map<String, BigDecimal> loadFigures(String organId, String date) {
        Map<String, BigDecimal> figures = new HashMap<String, BigDecimal>();
        for (ReportIndexData data : reportIndexDataMapper.selectByOrganAndDate(organId, date)) {
            // Null becomes "" and padding is trimmed, so " USD " and "USD" share a key.
            String currency = data.getCurrency() == null ? "" : data.getCurrency().trim();
            // Rows with the same key keep only the last value read.
            figures.put(FormulaEvaluator.key(data.getReportId(), data.getItemId(), currency, data.getFieldName()),
                    data.getFieldValue());
        }
        return figures;
    }

    /**
     * The SQL of the figure query as MyBatis runs it, with the values bound to its placeholders.
     */
    private Map<String, Object> describeQuery(String organId, String reportDate) {
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("organId", organId);
        parameter.put("reportDate", reportDate);
        // getMappedStatement throws when the statement id is not registered in this configuration.
        MappedStatement statement = sqlSessionTemplate.getConfiguration().getMappedStatement(SELECT_FIGURES);
        // Builds the SQL only; it does not run the query again.
        BoundSql boundSql = statement.getBoundSql(parameter);
        List<Object> values = new ArrayList<Object>();
        // Values follow placeholder order, so the i-th value binds the i-th ?.
        for (ParameterMapping mapping : boundSql.getParameterMappings()) {
            values.add(parameter.get(mapping.getProperty()));
        }
        Map<String, Object> query = new LinkedHashMap<String, Object>();
        // Whitespace runs collapse, e.g. "SELECT a\n    FROM t" becomes "SELECT a FROM t".
        query.put("sql", boundSql.getSql().replaceAll("\\s+", " ").trim());
        query.put("params", values);
        return query;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString().trim();
    }
}
