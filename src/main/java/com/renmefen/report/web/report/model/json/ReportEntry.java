package com.renmefen.report.web.report.model.json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.deserializer.ExtraProcessable;
import com.ec.report.core.engine.json.ReportQuery;
import com.ec.report.core.engine.jsonreport.CellDataMetaable;

/**
 * A report layout (the format JSON): the index sets it reads (the first is the main one), its
 * query fields, its parameters, the cell grid and the dropdown options keyed "row_col". Other
 * top-level properties are kept as they are in "extra".
 */
public class ReportEntry implements ExtraProcessable {

    /** A cell formula: index set . item [. currency] . target. */
    private static final Pattern CELL_FORMULA = Pattern.compile("^(\\w+)\\.\\w+(\\.\\w+)?\\.\\w+$");

    /**
     * None of these members is ever null, because each setter replaces null with an empty value.
     */
    private String[] indexSets = new String[0];
    private List<ReportQuery> query = new ArrayList<ReportQuery>();
    private Map<String, Object> params = new LinkedHashMap<String, Object>();
    private DataMeta dataMeta = new DataMeta();
    private Map<String, OptionMapEntity> optionMap = new LinkedHashMap<String, OptionMapEntity>();
    private Map<String, Object> extra = new LinkedHashMap<String, Object>();

    public ReportEntry() {
    }

    public String[] getIndexSets() {
        return indexSets;
    }

    public void setIndexSets(String[] indexSets) {
        this.indexSets = indexSets == null ? new String[0] : indexSets;
    }

    public List<ReportQuery> getQuery() {
        return query;
    }

    public void setQuery(List<ReportQuery> query) {
        this.query = query == null ? new ArrayList<ReportQuery>() : query;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params == null ? new LinkedHashMap<String, Object>() : params;
    }

    public DataMeta getDataMeta() {
        return dataMeta;
    }

    public void setDataMeta(DataMeta dataMeta) {
        this.dataMeta = dataMeta == null ? new DataMeta() : dataMeta;
    }

    public Map<String, OptionMapEntity> getOptionMap() {
        return optionMap;
    }

    public void setOptionMap(Map<String, OptionMapEntity> optionMap) {
        this.optionMap = optionMap == null ? new LinkedHashMap<String, OptionMapEntity>() : optionMap;
    }

    @JSONField(unwrapped = true)
    public Map<String, Object> getExtra() {
        return extra;
    }

    @Override
    public void processExtra(String key, Object value) {
        // Unknown top-level properties are kept so they survive a read and write.
        extra.put(key, value);
    }

    /**
     * Brings derived properties in line with the cells (after the cells were filled or changed):
     * each Cell's row/col becomes its grid position, and index sets named by the cells' formulas
     * but missing from indexSets are appended (the listed ones keep their order).
     */
    public void refreshProperties() {
        // Renumbering comes first so row and col also match the grid for cells added since
        // reading.
        dataMeta.numberCells();
        // The LinkedHashSet keeps the listed index sets first, in their order, and drops
        // duplicates.
        Set<String> sets = new LinkedHashSet<String>(Arrays.asList(indexSets));
        for (List<CellDataMetaable> row : dataMeta.getCellDataMetas()) {
            if (row == null) {
                continue;
            }
            for (CellDataMetaable cell : row) {
                if (cell != null) {
                    // Both formulas are checked because an input cell may name an index set that
                    // no read formula uses.
                    addIndexSet(sets, cell.getGenerateFormat());
                    addIndexSet(sets, cell.getPersistFormat());
                }
            }
        }
        // This only adds: index sets no cell uses any more stay listed.
        indexSets = sets.toArray(new String[sets.size()]);
    }

    private static void addIndexSet(Set<String> sets, String formula) {
        if (formula != null) {
            // The formula is trimmed, then must match whole. "IS1.ITEM.CNY.AMT" and "IS1.ITEM.AMT"
            // give IS1. "IS1.AMT" and expressions give nothing.
            Matcher m = CELL_FORMULA.matcher(formula.trim());
            if (m.matches()) {
                sets.add(m.group(1));
            }
        }
    }
}
