/*
 * Keeps the named values of a service call in one HashMap and converts or casts them only when
 * they are read. get, getMap(key) and getList are unchecked casts, while getString and getInt
 * convert what they find. KrmProcessService reads its control keys through getInt and getString,
 * and Result.dtoResult takes the whole live map from getMap().
 */
package com.renmefen.common.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dto backed by a HashMap. Values are kept as the very objects put in: nothing is copied.
 */
public class DtoImpl implements Dto, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> map = new HashMap<String, Object>();

    public DtoImpl() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // The cast is unchecked, so a wrong type shows up as a ClassCastException where the caller
        // assigns the result, not here.
        return (T) map.get(key);
    }

    @Override
    public String getString(String key) {
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        // A request parameter sent several times arrives as String[]: its first value counts.
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            return values.length == 0 ? null : values[0];
        }
        // Any other type is read through toString: Integer 5 gives "5".
        return value.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getMap(String key) {
        return (Map<K, V>) map.get(key);
    }

    @Override
    public Map<String, Object> getMap() {
        return map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> List<E> getList(String key) {
        return (List<E>) map.get(key);
    }

    public Integer getInt(String key) {
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof Number) {
            // Other numbers are narrowed by intValue: Double 3.9 gives 3, and a Long outside the
            // int range wraps.
            return Integer.valueOf(((Number) value).intValue());
        }
        String text = value.toString().trim();
        // Text is trimmed first: " 12 " gives 12 and a blank string gives null, while "1.5" or
        // "abc" throws NumberFormatException.
        return text.isEmpty() ? null : Integer.valueOf(text);
    }

    public Object put(String key, Object value) {
        // Returns the value previously stored under the key, or null.
        return map.put(key, value);
    }
}
