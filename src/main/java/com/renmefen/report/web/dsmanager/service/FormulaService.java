/*
 * Reads rpt_formula rows through FormulaMapper.queryFormulas; each public method builds a query
 * map of filters for it. It decides which make or pool formula fills a cell, preferring the
 * organ's own formula over those of the root organs found by walking getParentOrgans upward.
 * Expressions are scanned with TOKEN: dotted tokens of three or four parts are atoms, which
 * formulaExplain renders by name through the data set, dimension, metric and report lookups,
 * caching them per call. getRelatedFormula and getFormulaValueByOrgan strip {CODE}. prefixes and
 * evaluate through the Hook that ReportDataService returns for an organ and a date, after dashes
 * are removed from the date.
 */
package com.renmefen.report.web.dsmanager.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Service;

import com.ec.report.core.engine.Hook;
import com.ec.report.core.engine.ReportValue;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.renmefen.common.base.ServiceMybatis;
import com.renmefen.common.model.Dto;
import com.renmefen.common.model.DtoImpl;
import com.renmefen.report.web.design.service.ReportDataService;
import com.renmefen.report.web.dsmanager.mapper.DataSetMapper;
import com.renmefen.report.web.dsmanager.mapper.FormulaMapper;
import com.renmefen.report.web.dsmanager.model.DataSetEntity;
import com.renmefen.report.web.dsmanager.model.DimensionEntity;
import com.renmefen.report.web.dsmanager.model.FormulaEntity;
import com.renmefen.report.web.dsmanager.model.MetricEntity;
import com.renmefen.report.web.report.cachemanager.TreeCacheService;

/**
 * Make, pool and check formulas of the reports (rpt_formula).
 * A formula atom is SET.ITEM.FIELD or SET.ITEM.CUR.FIELD; a {CODE}. prefix before an atom names a
 * report and is dropped before evaluation.
 */
@Service("report/formulaService")
public class FormulaService extends ServiceMybatis<FormulaEntity> {

    /**
     * Values stored in formula_type; the cell lookup always searches both the make and the pool
     * type.
     */
    public static final String MAKE_FORMULA = "makeformula";
    public static final String POOL_FORMULA = "poolformula";
    public static final String CHECK_FORMULA = "checkformula";

    /** an optional {CODE}. report prefix followed by a dotted token (atom, number or word) */
    private static final Pattern TOKEN = Pattern.compile("(\\{(\\w+)\\}\\.)?(\\w+(?:\\.\\w+)*)",
            Pattern.UNICODE_CHARACTER_CLASS);

    /**
     * Removes every {CODE}. prefix wherever it occurs, so the Hook only sees bare atoms such as
     * SET.ITEM.FIELD.
     */
    private static final Pattern REPORT_PREFIX = Pattern.compile("\\{\\w+\\}\\.", Pattern.UNICODE_CHARACTER_CLASS);

    /**
     * Used when the request gives no page size, a non-numeric one, or one of zero or less.
     */
    private static final int DEFAULT_PAGE_SIZE = 20;

    @Resource
    private FormulaMapper formulaMapper;

    @Resource
    private DataSetMapper dataSetMapper;

    @Resource
    private DimensionService dimensionService;

    @Resource
    private MetricService metricService;

    @Resource
    private ReportDataService reportDataService;

    @Resource
    private TreeCacheService treeCacheService;

    /**
     * Formulas of a report. Keys: reportCode, organs (String[], list or comma list; none = all
     * organs), optional formula_type, use_type, report_id (index set).
     */
    public List<FormulaEntity> getReportFormula(Map<String, Object> params) {
        // str takes the first element when a value is a String[], so array-valued parameters work
        // too; toList drops blank organ codes, e.g. organs "A, ,B" becomes [A, B].
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("reportCode", str(params.get("reportCode")));
        query.put("organCodes", toList(params.get("organs")));
        query.put("formulaType", str(params.get("formula_type")));
        query.put("useType", str(params.get("use_type")));
        query.put("reportId", str(params.get("report_id")));
        return formulaMapper.queryFormulas(query);
    }

    /**
     * Formulas of one type (makeformula / poolformula) of the reports, belonging to the given
     * organs or to the top organ (whose formulas the others inherit); only reports valid on date.
     */
    public List<FormulaEntity> getFormulaByReportsAndType(String[] reportCodes, String[] organCodes, String formulaType,
                                                          String date, String topOrgan) {
        return formulasOfReports(reportCodes, organCodes, topOrgan, formulaType, null, date);
    }

    /**
     * Check formulas of the reports for the given organs and the top organ; checkType (inner / join
     * / sensitive) narrows them to one use type, null or "" means all.
     */
    public List<FormulaEntity> getFormulaByReportsAndCheckType(String[] reportCodes, String[] organCodes, String checkType,
                                                               String date, String topOrgan) {
        return formulasOfReports(reportCodes, organCodes, topOrgan, CHECK_FORMULA, checkType, date);
    }

    private List<FormulaEntity> formulasOfReports(String[] reportCodes, String[] organCodes, String topOrgan,
                                                  String formulaType, String useType, String date) {
        // The LinkedHashSet keeps the callers' order and does not add topOrgan twice, e.g. organs
        // [A, TOP] with topOrgan TOP stay [A, TOP].
        List<String> reports = toList(reportCodes);
        Set<String> organs = new LinkedHashSet<String>(toList(organCodes));
        if (StringUtils.isNotBlank(topOrgan)) {
            organs.add(topOrgan);
        }
        // No reports or no organs can match nothing, so the query is skipped and an empty,
        // modifiable list is returned.
        if (reports.isEmpty() || organs.isEmpty()) {
            return new ArrayList<FormulaEntity>();
        }
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("reportCodes", reports);
        query.put("organCodes", new ArrayList<String>(organs));
        query.put("formulaType", formulaType);
        // trimToNull turns "" or whitespace into null, the all-use-types case of checkType.
        query.put("useType", StringUtils.trimToNull(useType));
        query.put("date", normalizeDate(date));
        return formulaMapper.queryFormulas(query);
    }

    /**
     * The make or pool formula that fills the cell of the probe (report_id, item_id, currency,
     * field_name) for an organ: the organ's own formula, else the one of its top organ. The probe's
     * formula_type is preferred over the other one. Null when there is none.
     */
    public FormulaEntity getCellPoolOrMakeFormulaByOrganAndCode(FormulaEntity probe, String date, String organCode) {
        // Types in preference order: the probe's own type first, then make before pool, without
        // duplicates; e.g. a probe type of poolformula gives [poolformula, makeformula], a blank
        // one gives [makeformula, poolformula].
        List<String> types = new ArrayList<String>();
        if (StringUtils.isNotBlank(probe.getFormula_type())) {
            types.add(probe.getFormula_type());
        }
        for (String t : new String[]{MAKE_FORMULA, POOL_FORMULA}) {
            if (!types.contains(t)) {
                types.add(t);
            }
        }
        // The map carries no organ filter, so candidates of every organ for this cell and date
        // come back and the organ is chosen in memory below.
        Map<String, Object> query = new HashMap<String, Object>();
        query.put("reportId", probe.getReport_id());
        query.put("itemId", probe.getItem_id());
        query.put("fieldName", probe.getField_name());
        query.put("matchCurrency", Boolean.TRUE);
        query.put("currency", probe.getCurrency());
        query.put("formulaTypes", types);
        query.put("date", normalizeDate(date));
        List<FormulaEntity> candidates = formulaMapper.queryFormulas(query);
        // Returning here spares the walk up the organ tree when the cell has no formula at all.
        if (candidates.isEmpty()) {
            return null;
        }
        // The organ comes first, then its roots in discovery order; the outer loop is by organ, so
        // the organ's own formula of any type beats a root's formula of the preferred type. E.g.
        // types [make, pool], organ B has a pool formula and root T a make formula: B's pool
        // formula is returned.
        List<String> organs = new ArrayList<String>();
        organs.add(organCode);
        organs.addAll(topOrgans(organCode));
        for (String organ : organs) {
            for (String type : types) {
                for (FormulaEntity f : candidates) {
                    if (StringUtils.equals(organ, f.getOrgan_code()) && type.equals(f.getFormula_type())) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    /** root organs of the organ trees holding the organ (the organ itself excluded) */
    private List<String> topOrgans(String organCode) {
        // Breadth-first walk up getParentOrgans, one level per loop pass; an organ without parents
        // is a root.
        List<String> roots = new ArrayList<String>();
        if (StringUtils.isBlank(organCode)) {
            return roots;
        }
        Set<String> visited = new LinkedHashSet<String>();
        List<String> level = new ArrayList<String>();
        level.add(organCode);
        visited.add(organCode);
        while (!level.isEmpty()) {
            List<String> next = new ArrayList<String>();
            for (String organ : level) {
                List<String> parents = formulaMapper.getParentOrgans(organ);
                if (parents.isEmpty()) {
                    // The start organ is never counted as its own root, so a parentless organ
                    // yields an empty list; roots reached by several paths are listed once.
                    if (!organ.equals(organCode) && !roots.contains(organ)) {
                        roots.add(organ);
                    }
                    continue;
                }
                for (String parent : parents) {
                    // visited.add is false for an organ already seen, so shared ancestors are
                    // expanded once and a cycle in the parent data ends the loop, e.g. B→P→T and
                    // B→Q→T yields [T].
                    if (parent != null && visited.add(parent)) {
                        next.add(parent);
                    }
                }
            }
            level = next;
        }
        return roots;
    }

    /**
     * The formula with each atom shown by the names of its index set, item and target (codes where
     * a name is unknown) and each {CODE}. prefix by the report's name. Operators and numbers stay.
     */
    public String formulaExplain(String formula) {
        if (formula == null) {
            return "";
        }
        // Caches every lookup for this call only; the S:, I:, T:, R: key prefixes keep equal codes
        // of different kinds apart, so a repeated atom costs no further queries.
        Map<String, String> names = new HashMap<String, String>();
        Matcher m = TOKEN.matcher(formula);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Only group 3 decides; a prefixed token of another length, e.g. {R}.12, is copied
            // unchanged through group 0.
            String[] parts = m.group(3).split("\\.");
            String replacement;
            // Three parts are SET.ITEM.FIELD, four SET.ITEM.CUR.FIELD; a number like 1.5 splits
            // into two parts and a word into one, so both stay as written.
            if (parts.length == 3 || parts.length == 4) {
                StringBuilder text = new StringBuilder();
                if (m.group(2) != null) {
                    text.append('{').append(reportName(m.group(2), names)).append("}.");
                }
                text.append(explainAtom(parts, names));
                replacement = text.toString();
            } else {
                replacement = m.group(0);
            }
            // quoteReplacement keeps a $ or backslash inside a name from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private String explainAtom(String[] parts, Map<String, String> names) {
        String set = parts[0];
        String item = parts[1];
        // The field is always the last part, so it is found the same way for three- and four-part
        // atoms.
        String field = parts[parts.length - 1];
        StringBuilder sb = new StringBuilder();
        sb.append(indexsetName(set, names)).append('.');
        sb.append(itemName(set, item, names)).append('.');
        if (parts.length == 4) {
            // The currency part is kept as its code; only index set, item and target are looked
            // up, e.g. S1.I2.CNY.F3 becomes setName.itemName.CNY.targetName.
            sb.append(parts[2]).append('.');
        }
        sb.append(targetName(set, field, names));
        return sb.toString();
    }

    private String indexsetName(String set, Map<String, String> names) {
        String key = "S:" + set;
        if (!names.containsKey(key)) {
            DataSetEntity ds = dataSetMapper.selectByPrimaryKey(set);
            // A missing row or a blank name falls back to the code itself, and that fallback is
            // cached too.
            names.put(key, ds != null && StringUtils.isNotBlank(ds.getIndexsetName()) ? ds.getIndexsetName() : set);
        }
        return names.get(key);
    }

    private String itemName(String set, String item, Map<String, String> names) {
        String key = "I:" + set + "." + item;
        if (!names.containsKey(key)) {
            // The lookup also tries the swapped argument order when the first finds nothing.
            DimensionEntity d = dimensionService.getDimensionByCodeAndIndexsetCode(set, item);
            names.put(key, d != null && StringUtils.isNotBlank(d.getItem_name()) ? d.getItem_name() : item);
        }
        return names.get(key);
    }

    private String targetName(String set, String target, Map<String, String> names) {
        // The key includes the index set because target codes are only unique within one set.
        String key = "T:" + set + "." + target;
        if (!names.containsKey(key)) {
            MetricEntity me = metricService.getMetricByCodeAndIndexsetCode(set, target);
            names.put(key, me != null && StringUtils.isNotBlank(me.getTarget_name()) ? me.getTarget_name() : target);
        }
        return names.get(key);
    }

    private String reportName(String code, Map<String, String> names) {
        String key = "R:" + code;
        if (!names.containsKey(key)) {
            String name = formulaMapper.getReportName(code);
            // A blank or missing report name shows the code instead.
            names.put(key, StringUtils.isNotBlank(name) ? name : code);
        }
        return names.get(key);
    }

    /**
     * One page of formulas for the listing page. Keys: reportCodes (the user's reports),
     * formulaBelong ("report": only formulas of a report), optional reportCode, formula_type,
     * use_type, report_id, item_id, field_name, organ_code, keyword; paging pageNum/pageSize (or
     * page/rows).
     */
    public PageInfo<FormulaEntity> getFormulaListting(Map<String, Object> params) {
        Map<String, Object> query = new HashMap<String, Object>();
        List<String> reportCodes = toList(params.get("reportCodes"));
        // With formulaBelong=report and an empty reportCodes list nothing can match, so an empty
        // page is returned without a query.
        if ("report".equals(str(params.get("formulaBelong")))) {
            query.put("onlyReportFormulas", Boolean.TRUE);
            if (reportCodes.isEmpty()) {
                return new PageInfo<FormulaEntity>(new ArrayList<FormulaEntity>());
            }
        }
        query.put("reportCodes", reportCodes);
        query.put("reportCode", str(params.get("reportCode")));
        query.put("formulaType", str(params.get("formula_type")));
        query.put("useType", str(params.get("use_type")));
        query.put("reportId", str(params.get("report_id")));
        query.put("itemId", str(params.get("item_id")));
        query.put("fieldName", str(params.get("field_name")));
        String organ = str(params.get("organ_code"));
        // The organ filter is set only when an organ is given; otherwise the key is absent from
        // the map.
        if (StringUtils.isNotBlank(organ)) {
            query.put("organCodes", Arrays.asList(organ));
        }
        query.put("keyword", StringUtils.trimToNull(str(params.get("keyword"))));
        // pageNum falls back to page and pageSize to rows; non-numeric values give 1 and
        // DEFAULT_PAGE_SIZE, e.g. pageNum "" with page "3" gives page 3.
        int pageNum = NumberUtils.toInt(StringUtils.defaultIfBlank(str(params.get("pageNum")), str(params.get("page"))), 1);
        int pageSize = NumberUtils.toInt(StringUtils.defaultIfBlank(str(params.get("pageSize")), str(params.get("rows"))),
                DEFAULT_PAGE_SIZE);
        // startPage applies to the next query run on this thread, so it must stay directly before
        // queryFormulas; PageInfo then reads the totals from the returned page list.
        PageHelper.startPage(Math.max(pageNum, 1), pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE);
        List<FormulaEntity> list = formulaMapper.queryFormulas(query);
        return new PageInfo<FormulaEntity>(list);
    }

    /**
     * The make/pool formulas whose left atom appears in an expression, with their values.
     * in: rightFormula, organ, date. out: relatedFormula (FormulaEntity list with formula_explain
     * and leftFormulaValue), atoms (formula, explain, value, hasFormula of each atom),
     * rightFormula, rightFormulaExplain, rightValue.
     */
    public void getRelatedFormula(Dto in, DtoImpl out) {
        String rightFormula = in.getString("rightFormula");
        String organ = in.getString("organ");
        String date = normalizeDate(in.getString("date"));
        // Prefixes are dropped only for evaluation; rightFormula is echoed and explained with
        // them, so report names still show.
        String expression = stripReportPrefix(rightFormula);
        // One Hook for this organ and date serves every atom and the whole expression.
        Hook<ReportValue, String> hk = reportDataService.getIndexValues(organ, date);
        List<FormulaEntity> related = new ArrayList<FormulaEntity>();
        List<Map<String, Object>> atoms = new ArrayList<Map<String, Object>>();
        // atomsOf yields each distinct atom once, so every cell is evaluated and looked up a
        // single time.
        for (String atom : atomsOf(expression)) {
            Double value = hk.process(atom).getDoubleValue();
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("formula", atom);
            row.put("explain", formulaExplain(atom));
            row.put("value", value);
            String[] parts = atom.split("\\.");
            FormulaEntity probe = new FormulaEntity();
            probe.setReport_id(parts[0]);
            probe.setItem_id(parts[1]);
            // Four parts carry the currency in the third, three parts have none: S.I.CNY.F gives
            // currency CNY, S.I.F gives null.
            probe.setCurrency(parts.length > 3 ? parts[2] : null);
            probe.setField_name(parts[parts.length - 1]);
            // Marks make formulas as preferred over pool formulas for each atom.
            probe.setFormula_type(MAKE_FORMULA);
            FormulaEntity f = getCellPoolOrMakeFormulaByOrganAndCode(probe, date, organ);
            row.put("hasFormula", f != null);
            if (f != null) {
                f.setFormula_explain(formulaExplain(f.getFormula()));
                // The related formula's left side is this atom, so the atom's own value is its
                // left value.
                f.setLeftFormulaValue(value);
                related.add(f);
            }
            atoms.add(row);
        }
        out.put("relatedFormula", related);
        out.put("atoms", atoms);
        out.put("rightFormula", rightFormula);
        out.put("rightFormulaExplain", formulaExplain(rightFormula));
        // A blank expression yields a null rightValue instead of being evaluated.
        out.put("rightValue", StringUtils.isBlank(expression) ? null : hk.process(expression).getDoubleValue());
    }

    /**
     * The value of a formula for an organ and each of its direct children.
     * in: formula, organ, date, treeId. out: formula, formulaExplain, organValues (organCode,
     * organName, value, self; the organ first), childrenTotal (sum over the children).
     */
    public void getFormulaValueByOrgan(Dto in, DtoImpl out) {
        String formula = in.getString("formula");
        String organ = in.getString("organ");
        String date = normalizeDate(in.getString("date"));
        String treeId = in.getString("treeId");
        String expression = stripReportPrefix(formula);
        // Depth 1 asks for the direct children; keys are organ codes and values are shown as organ
        // names.
        Map<String, ?> organs = treeCacheService.getChildrens(treeId, organ, 1);
        List<String> codes = new ArrayList<String>();
        codes.add(organ);
        if (organs != null) {
            for (String code : organs.keySet()) {
                // If the organ itself is among the keys it is skipped, since it is already first
                // in the list.
                if (!code.equals(organ)) {
                    codes.add(code);
                }
            }
        }
        List<Map<String, Object>> organValues = new ArrayList<Map<String, Object>>();
        double childrenTotal = 0;
        for (String code : codes) {
            // Values depend on the organ, so each organ gets its own Hook.
            Double value = reportDataService.getIndexValues(code, date).process(expression).getDoubleValue();
            Object name = organs == null ? null : organs.get(code);
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("organCode", code);
            // Falls back to the code when there is no child map or the organ has no entry in it.
            row.put("organName", name == null ? code : name.toString());
            row.put("value", value);
            row.put("self", code.equals(organ));
            organValues.add(row);
            // Only children with a value add up, so childrenTotal can be set against the organ's
            // own row: organ 100 with children 40, null and 55 gives 95.
            if (!code.equals(organ) && value != null) {
                childrenTotal += value;
            }
        }
        out.put("formula", formula);
        out.put("formulaExplain", formulaExplain(formula));
        out.put("organValues", organValues);
        out.put("childrenTotal", childrenTotal);
    }

    /** distinct atoms (3 or 4 dotted parts) of an expression, in order */
    private static Set<String> atomsOf(String expression) {
        Set<String> atoms = new LinkedHashSet<String>();
        if (expression == null) {
            return atoms;
        }
        Matcher m = TOKEN.matcher(expression);
        while (m.find()) {
            // Counting parts of group 3 ignores any {CODE}. prefix; the LinkedHashSet drops
            // repeats and keeps first-seen order.
            int parts = m.group(3).split("\\.").length;
            if (parts == 3 || parts == 4) {
                atoms.add(m.group(3));
            }
        }
        return atoms;
    }

    private static String stripReportPrefix(String formula) {
        // Null becomes "", which getRelatedFormula then treats as blank.
        return formula == null ? "" : REPORT_PREFIX.matcher(formula).replaceAll("");
    }

    /** dates travel as yyyyMMdd; pages may send yyyy-MM-dd */
    private static String normalizeDate(String date) {
        // Only dashes are removed and the result trimmed, so yyyy-MM-dd becomes yyyyMMdd and any
        // other format passes through as it is.
        return date == null ? null : date.replace("-", "").trim();
    }

    private static String str(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String[]) {
            String[] arr = (String[]) value;
            // An empty array counts as no value.
            return arr.length == 0 ? null : arr[0];
        }
        return value.toString();
    }

    /** a String[], a collection or a comma list as a list of non-blank strings */
    private static List<String> toList(Object value) {
        List<String> list = new ArrayList<String>();
        if (value == null) {
            return list;
        }
        Collection<?> items;
        // Object[] also covers String[]; any other plain value is split on commas, e.g. " A,,B "
        // gives [A, B].
        if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else {
            items = Arrays.asList(value.toString().split(","));
        }
        for (Object item : items) {
            // Null and blank entries are dropped and the rest trimmed, so the list never holds
            // empty codes.
            if (item != null && StringUtils.isNotBlank(item.toString())) {
                list.add(item.toString().trim());
            }
        }
        return list;
    }
}
