/*
 * Stand-in for the outside report engine (com.ec.report.core): the engine's data service, which
 * generates figures from formulas ("make") and pools the figures of child organs into their parent
 * ("pool"), reading and writing the figure table the target names.
 */
package com.ec.report.core.service.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ec.report.core.engine.FormulaEvaluator;
import com.ec.report.core.engine.ReportChange;
import com.ec.report.core.engine.ReportValue;
import com.ec.report.core.engine.TargetSupport;
import com.ec.report.core.service.ReportDataDAO;
import com.ec.report.core.service.ReportDataDAOFactory;

public class ReportDataServiceImpl {

    private ReportDataDAOFactory reportDataDAOFactory;

    public ReportDataServiceImpl() {
    }

    public void setReportDataDAOFactory(ReportDataDAOFactory reportDataDAOFactory) {
        this.reportDataDAOFactory = reportDataDAOFactory;
    }

    private ReportDataDAO dao(TargetSupport target) {
        if (reportDataDAOFactory == null) {
            throw new IllegalStateException("No ReportDataDAOFactory set");
        }
        return reportDataDAOFactory.createReportDataDAO(target);
    }

    /**
     * Evaluates each formula {left, right} for the organ and date and stores the value of the right
     * side as the figure of the left atom, in order (a later formula sees the figures stored by an
     * earlier one). The listener is told of every figure stored, with its value before and after.
     *
     * @param targetable    where the figures are
     * @param reportId      index set the formulas belong to (the set of every left atom)
     * @param organ         organ code
     * @param formulas      pairs {left atom, right expression}
     * @param dateWithStage report date (period end, yyyyMMdd)
     * @param change        told of every stored figure; may be null
     */
    public void generateReportData(TargetSupport targetable, final String reportId, final String organ,
                                   final String[][] formulas, final String dateWithStage, final ReportChange change) {
        require(organ, "organ");
        require(dateWithStage, "report date");
        if (formulas == null || formulas.length == 0) {
            return;
        }
        final ReportDataDAO dao = dao(targetable);
        dao.execute(new ReportDataDAO.Work() {
            @Override
            public void run(final Connection con) throws SQLException {
                for (String[] formula : formulas) {
                    if (formula == null || formula.length < 2) {
                        throw new IllegalArgumentException("A formula needs a left and a right side");
                    }
                    FormulaEvaluator.Atom left = FormulaEvaluator.parseAtom(formula[0]);
                    if (reportId != null && !reportId.isEmpty() && !reportId.equals(left.getSet())) {
                        throw new IllegalArgumentException("Formula " + formula[0] + " does not belong to index set " + reportId);
                    }
                    ReportValue value = FormulaEvaluator.evaluate(formula[1], new FormulaEvaluator.FigureSource() {
                        @Override
                        public BigDecimal figure(FormulaEvaluator.Atom atom) {
                            try {
                                return dao.findValue(con, organ, atom.getSet(), dateWithStage, atom.getItem(),
                                        atom.getCurrency(), atom.getField());
                            } catch (SQLException e) {
                                throw new IllegalStateException(e.getMessage(), e);
                            }
                        }
                    });
                    BigDecimal newValue = value.getDecimalValue();
                    BigDecimal oldValue = dao.findValue(con, organ, left.getSet(), dateWithStage, left.getItem(),
                            left.getCurrency(), left.getField());
                    dao.saveValue(con, organ, left.getSet(), dateWithStage, left.getItem(), left.getCurrency(),
                            left.getField(), newValue);
                    if (change != null) {
                        change.change(left.toString(), ReportValue.format(oldValue), ReportValue.format(newValue));
                    }
                }
            }
        });
    }

    /**
     * Stores for the organ, per field and listed item, the sum of its child organs' figures (per
     * currency). Currencies the organ had before but no child has are set to 0. Nothing happens
     * for an organ without children.
     *
     * @param indexCode      index set
     * @param dateWithStage  report date (period end, yyyyMMdd)
     * @param organCode      the parent organ
     * @param subOrganIds    child organ codes, comma separated
     * @param ts             where the figures are
     * @param filedAndItems  field code -> quoted item list such as 'A','B'
     */
    public void sumReportData(final String indexCode, final String dateWithStage, final String organCode,
                              String subOrganIds, TargetSupport ts, final Map<String, String> filedAndItems) {
        require(indexCode, "index set");
        require(dateWithStage, "report date");
        require(organCode, "organ");
        final List<String> children = new ArrayList<String>();
        if (subOrganIds != null) {
            for (String child : subOrganIds.split(",")) {
                String code = child.trim();
                if (!code.isEmpty() && !code.equals(organCode) && !children.contains(code)) {
                    children.add(code);
                }
            }
        }
        if (children.isEmpty() || filedAndItems == null || filedAndItems.isEmpty()) {
            return;
        }
        final List<String> self = new ArrayList<String>();
        self.add(organCode);
        final ReportDataDAO dao = dao(ts);
        dao.execute(new ReportDataDAO.Work() {
            @Override
            public void run(Connection con) throws SQLException {
                for (Map.Entry<String, String> entry : filedAndItems.entrySet()) {
                    String field = entry.getKey();
                    for (String item : parseQuotedList(entry.getValue())) {
                        Map<String, BigDecimal> sums = dao.sumByCurrency(con, children, indexCode, dateWithStage, item, field);
                        Set<String> currencies = new LinkedHashSet<String>(sums.keySet());
                        currencies.addAll(dao.sumByCurrency(con, self, indexCode, dateWithStage, item, field).keySet());
                        for (String currency : currencies) {
                            BigDecimal sum = sums.get(currency);
                            dao.saveValue(con, organCode, indexCode, dateWithStage, item, currency, field,
                                    sum == null ? BigDecimal.ZERO : sum);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads a list such as 'A','B' (a quote inside a value is written twice; unquoted values are
     * taken as they are, trimmed). Empty and repeated values are dropped.
     */
    static List<String> parseQuotedList(String list) {
        Set<String> values = new LinkedHashSet<String>();
        if (list == null) {
            return new ArrayList<String>(values);
        }
        int i = 0;
        int n = list.length();
        while (i < n) {
            char c = list.charAt(i);
            if (c == ',' || Character.isWhitespace(c)) {
                i++;
                continue;
            }
            StringBuilder value = new StringBuilder();
            if (c == '\'') {
                i++;
                boolean closed = false;
                while (i < n) {
                    char d = list.charAt(i);
                    if (d == '\'') {
                        if (i + 1 < n && list.charAt(i + 1) == '\'') {
                            value.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        closed = true;
                        break;
                    }
                    value.append(d);
                    i++;
                }
                if (!closed) {
                    throw new IllegalArgumentException("Unclosed quote in item list " + list);
                }
            } else {
                while (i < n && list.charAt(i) != ',') {
                    value.append(list.charAt(i));
                    i++;
                }
            }
            String v = value.toString().trim();
            if (!v.isEmpty()) {
                values.add(v);
            }
        }
        return new ArrayList<String>(values);
    }

    private static void require(String value, String what) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("No " + what + " given");
        }
    }
}
