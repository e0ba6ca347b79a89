package com.renmefen.common.model;

import java.util.List;
import java.util.Map;

/**
 * The input/output of a service call: named values, returned exactly as stored.
 */
public interface Dto {

    /** The value stored under key, as stored (typed by the caller), or null. */
    <T> T get(String key);

    /** The value as a String, or null when the key is missing or holds null. */
    String getString(String key);

    /** The map stored under key (the same instance), or null. */
    <K, V> Map<K, V> getMap(String key);

    /** The live map of all entries: changing it changes this Dto. */
    Map<String, Object> getMap();

    /** The list stored under key (the same instance), or null. */
    <E> List<E> getList(String key);
}
