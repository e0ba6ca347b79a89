package com.renmefen.osrt.web.checkcycle.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * JSON reading for the check cycle pages (fastjson, so whole numbers stay Integer).
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Reads a JSON array of objects, e.g. [{"code":"R1","frequency":2}], as a list of maps.
     * A null or blank text gives an empty list.
     */
    public static List<Map<String, Object>> readListValue(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<Map<String, Object>>();
        }
        List<Map<String, Object>> list = JSON.parseObject(json, new TypeReference<List<Map<String, Object>>>() {
        });
        return list == null ? new ArrayList<Map<String, Object>>() : list;
    }
}
