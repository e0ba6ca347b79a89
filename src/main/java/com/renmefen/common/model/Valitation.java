package com.renmefen.common.model;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Parameter checks used by the controllers before a service call.
 */
public class Valitation {

    /** Rule: the value must be present (not null, not a blank string, not an empty array/list). */
    public static final String RULE_NULL = "null";
    /** Rule: the value must equal the third element of the rule. */
    public static final String RULE_EQUALS = "equals";

    /**
     * Runs rules of the form {ruleName, value, compareValue, message}, in order.
     *
     * @return "" when every rule passes, else the message of the first rule that fails
     */
    public static String valit(Object[][] rules) {
        if (rules == null) {
            return "";
        }
        for (Object[] rule : rules) {
            // Null or empty rules are skipped and count as passing.
            if (rule == null || rule.length == 0) {
                continue;
            }
            // String.valueOf turns a null name into the text "null", which runs the presence
            // check.
            String name = String.valueOf(rule[0]);
            Object value = rule.length > 1 ? rule[1] : null;
            Object compare = rule.length > 2 ? rule[2] : null;
            // A missing or null message falls back to the default text.
            String message = rule.length > 3 && rule[3] != null ? rule[3].toString() : "参数校验失败";
            boolean pass;
            if (RULE_NULL.equals(name)) {
                pass = !isEmpty(value);
            } else if (RULE_EQUALS.equals(name)) {
                // Compared by equals, then by text, so Integer 1 equals "1"; null on either side
                // fails.
                pass = value != null && compare != null
                        && (value.equals(compare) || value.toString().equals(compare.toString()));
            } else {
                // An unknown rule name throws instead of passing.
                throw new IllegalArgumentException("未知的校验规则: " + name);
            }
            if (!pass) {
                return message;
            }
        }
        return "";
    }

    /**
     * Checks that every parameter has a value. Keys starting with "__" (call control keys) are
     * not checked.
     *
     * @return null when every value is present, else a message naming the first empty key
     */
    public static String checkMap(Map<String, Object> params) {
        if (params == null) {
            return "参数不能为空";
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            // Only keys starting with "__" are skipped; a null key is checked like any other.
            if (key != null && key.startsWith("__")) {
                continue;
            }
            if (isEmpty(entry.getValue())) {
                return "参数" + key + "不能为空";
            }
        }
        return null;
    }

    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // A string of whitespace only counts as empty.
            return value.toString().trim().isEmpty();
        }
        // Array.getLength covers arrays of every component type, primitive arrays included.
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Any other object, a number 0 included, counts as present.
        return false;
    }
}
