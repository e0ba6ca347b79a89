/*
 * Stand-in for the outside report engine (com.ec.report.core): the formula evaluator shared by the
 * engine's hooks and its data service.
 *
 * A formula joins atoms (SET.ITEM.FIELD or SET.ITEM.CUR.FIELD), numbers, + - * / ( ), the
 * comparisons = != > >= < <= (a single '=' means equality), && || !, if(cond,a,b) and the literals
 * true/false. A "{CODE}." prefix before an atom names a report and is dropped. Atoms are replaced by
 * variables holding their figures (a missing figure counts as 0) and the arithmetic is left to
 * commons-jexl3.
 */
package com.ec.report.core.engine;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

public final class FormulaEvaluator {

    /** A "{CODE}." report prefix in front of an atom. */
    private static final Pattern REPORT_PREFIX = Pattern.compile("\\{[\\p{L}\\p{N}_]+\\}\\.");

    /** Dot-joined names: an atom has 3 or 4 parts, a decimal number 2, a name or integer 1. */
    private static final Pattern NAME_CHAIN = Pattern.compile("[\\p{L}\\p{N}_]+(?:\\.[\\p{L}\\p{N}_]+)*");

    private static final Pattern INTEGER = Pattern.compile("[0-9]+");

    private static final Pattern DECIMAL = Pattern.compile("[0-9]+\\.[0-9]+");

    private static final String FUNCTIONS = "fn";

    private static final JexlEngine JEXL = new JexlBuilder()
            .arithmetic(new FigureArithmetic(true, MathContext.DECIMAL128, Integer.MIN_VALUE))
            .namespaces(Collections.<String, Object>singletonMap(FUNCTIONS, new Functions()))
            // JEXL's default permissions refuse unknown classes; only the functions below are added.
            .permissions(JexlPermissions.RESTRICTED.compose(FormulaEvaluator.class.getPackage().getName() + ".*"))
            .strict(true)
            .silent(false)
            .cache(512)
            .create();

    private FormulaEvaluator() {
    }

    /**
     * Where the figures of atoms come from.
     */
    public interface FigureSource {

        /**
         * @return the atom's figure, or null when there is none (it then counts as 0)
         */
        BigDecimal figure(Atom atom);
    }

    /**
     * One atom: index set, item, currency ("" when none) and field (target).
     */
    public static final class Atom {

        private final String set;
        private final String item;
        private final String currency;
        private final String field;

        public Atom(String set, String item, String currency, String field) {
            this.set = set;
            this.item = item;
            this.currency = currency == null ? "" : currency;
            this.field = field;
        }

        public String getSet() {
            return set;
        }

        public String getItem() {
            return item;
        }

        public String getCurrency() {
            return currency;
        }

        public String getField() {
            return field;
        }

        /** A key that tells atoms apart: SET.ITEM.CUR.FIELD with an empty CUR when there is none. */
        public String getKey() {
            return key(set, item, currency, field);
        }

        @Override
        public String toString() {
            return currency.isEmpty() ? set + "." + item + "." + field : set + "." + item + "." + currency + "." + field;
        }
    }

    /**
     * The key {@link Atom#getKey()} gives for these parts.
     */
    public static String key(String set, String item, String currency, String field) {
        return set + "." + item + "." + (currency == null ? "" : currency) + "." + field;
    }

    /**
     * Drops the "{CODE}." report prefixes.
     */
    public static String stripReportPrefixes(String formula) {
        return formula == null ? null : REPORT_PREFIX.matcher(formula).replaceAll("");
    }

    /**
     * Reads a single atom (a "{CODE}." prefix is dropped).
     *
     * @throws IllegalArgumentException when the text is not exactly one atom
     */
    public static Atom parseAtom(String text) {
        String s = stripReportPrefixes(text == null ? "" : text).trim();
        Matcher m = NAME_CHAIN.matcher(s);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a formula atom: " + text);
        }
        Atom atom = toAtom(s.split("\\."));
        if (atom == null) {
            throw new IllegalArgumentException("Not a formula atom: " + text);
        }
        return atom;
    }

    private static Atom toAtom(String[] parts) {
        if (parts.length == 3) {
            return new Atom(parts[0], parts[1], "", parts[2]);
        }
        if (parts.length == 4) {
            return new Atom(parts[0], parts[1], parts[2], parts[3]);
        }
        return null;
    }

    /**
     * Evaluates a formula, taking the figures of its atoms from the given source.
     *
     * @throws IllegalArgumentException when the formula is not valid or cannot be evaluated
     */
    public static ReportValue evaluate(String formula, FigureSource figures) {
        if (formula == null || formula.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty formula");
        }
        Map<String, String> variables = new LinkedHashMap<String, String>();
        MapContext context = new MapContext();
        String expression = translate(stripReportPrefixes(formula), formula, variables, context, figures);
        try {
            JexlExpression jexlExpression = JEXL.createExpression(expression);
            return new ReportValue(jexlExpression.evaluate(context));
        } catch (JexlException e) {
            throw new IllegalArgumentException("Cannot evaluate formula " + formula + ": " + e.getMessage(), e);
        }
    }

    /**
     * Rewrites the formula token by token into a JEXL expression: atoms become variables, a single
     * '=' becomes '==', '<>' and the sign \u2260 become '!=', the signs \u2265 and \u2264 become '>=' and '<=',
     * if( becomes the function fn:iif(. Anything else is
     * refused, so no other JEXL feature (method calls, assignments) can be reached.
     */
    private static String translate(String s, String original, Map<String, String> variables,
                                    MapContext context, FigureSource figures) {
        StringBuilder out = new StringBuilder();
        Matcher chain = NAME_CHAIN.matcher(s);
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            chain.region(i, n);
            if (chain.lookingAt()) {
                String word = chain.group();
                i = chain.end();
                String[] parts = word.split("\\.");
                Atom atom = toAtom(parts);
                if (atom != null) {
                    out.append(variable(atom, variables, context, figures));
                } else if (INTEGER.matcher(word).matches() || DECIMAL.matcher(word).matches()) {
                    out.append(word);
                } else if (word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false")) {
                    out.append(word.toLowerCase());
                } else if (word.equalsIgnoreCase("if")) {
                    while (i < n && Character.isWhitespace(s.charAt(i))) {
                        i++;
                    }
                    if (i >= n || s.charAt(i) != '(') {
                        throw new IllegalArgumentException("'if' must be followed by '(' in formula " + original);
                    }
                    i++;
                    out.append(FUNCTIONS).append(":iif(");
                } else {
                    throw new IllegalArgumentException("Unknown name '" + word + "' in formula " + original);
                }
                out.append(' ');
                continue;
            }
            char next = i + 1 < n ? s.charAt(i + 1) : '\0';
            switch (c) {
                case '=':
                    out.append("==");
                    i += next == '=' ? 2 : 1;
                    break;
                case '!':
                    if (next == '=') {
                        out.append("!=");
                        i += 2;
                    } else {
                        out.append('!');
                        i++;
                    }
                    break;
                case '>':
                    if (next == '=') {
                        out.append(">=");
                        i += 2;
                    } else {
                        out.append('>');
                        i++;
                    }
                    break;
                case '<':
                    if (next == '=') {
                        out.append("<=");
                        i += 2;
                    } else if (next == '>') {
                        out.append("!=");
                        i += 2;
                    } else {
                        out.append('<');
                        i++;
                    }
                    break;
                case '\u2265':
                    out.append(">=");
                    i++;
                    break;
                case '\u2264':
                    out.append("<=");
                    i++;
                    break;
                case '\u2260':
                    out.append("!=");
                    i++;
                    break;
                case '&':
                case '|':
                    if (next != c) {
                        throw new IllegalArgumentException("Unexpected '" + c + "' in formula " + original);
                    }
                    out.append(c).append(c);
                    i += 2;
                    break;
                case '+':
                case '-':
                case '*':
                case '/':
                case '(':
                case ')':
                case ',':
                    out.append(c);
                    i++;
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected '" + c + "' in formula " + original);
            }
            out.append(' ');
        }
        return out.toString().trim();
    }

    private static String variable(Atom atom, Map<String, String> variables, MapContext context, FigureSource figures) {
        String key = atom.getKey();
        String name = variables.get(key);
        if (name == null) {
            name = "__a" + variables.size();
            variables.put(key, name);
            BigDecimal value = figures == null ? null : figures.figure(atom);
            context.set(name, value == null ? BigDecimal.ZERO : value);
        }
        return name;
    }

    /**
     * The functions a formula may call (namespace "fn").
     */
    public static final class Functions {

        /** if(cond, a, b): a when cond holds (true, or a number other than 0), else b. */
        public Object iif(Object condition, Object whenTrue, Object whenFalse) {
            return new ReportValue(condition).getBooleanValue() ? whenTrue : whenFalse;
        }
    }

    /**
     * Decimal arithmetic where a division by 0 gives 0 (a missing figure counts as 0, so ratios over
     * organs without data must not fail a whole run).
     */
    public static final class FigureArithmetic extends JexlArithmetic {

        public FigureArithmetic(boolean strict, MathContext mathContext, int scale) {
            super(strict, mathContext, scale);
        }

        @Override
        protected JexlArithmetic createWithOptions(boolean strict, MathContext mathContext, int scale) {
            return new FigureArithmetic(strict, mathContext, scale);
        }

        @Override
        public Object divide(Object left, Object right) {
            BigDecimal divisor = toBigDecimal(right);
            if (divisor.signum() == 0) {
                return BigDecimal.ZERO;
            }
            return toBigDecimal(left).divide(divisor, getMathContext());
        }
    }

    /**
     * The figures of a fixed map keyed by {@link Atom#getKey()}.
     */
    public static FigureSource fromMap(final Map<String, BigDecimal> figures) {
        final Map<String, BigDecimal> copy = new HashMap<String, BigDecimal>(figures);
        return new FigureSource() {
            @Override
            public BigDecimal figure(Atom atom) {
                return copy.get(atom.getKey());
            }
        };
    }
}
