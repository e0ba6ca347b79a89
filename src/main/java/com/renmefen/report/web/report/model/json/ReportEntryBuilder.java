package com.renmefen.report.web.report.model.json;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Reads and writes the report format JSON.
 */
public final class ReportEntryBuilder {

    private ReportEntryBuilder() {
    }

    /** The JSON of a layout with empty members (the initial format of a new report). */
    public static String getEmptyFormatJson() {
        // This uses the same settings as any layout, so the text reads back to an empty
        // ReportEntry.
        return serialize(new ReportEntry());
    }

    /**
     * A new, independent ReportEntry read from the JSON (blank = empty layout); the cells of
     * dataMeta.cellDataMetas are Cell objects numbered by their grid position.
     */
    public static ReportEntry deserializer(String json) {
        if (StringUtils.isBlank(json)) {
            return new ReportEntry();
        }
        // Malformed JSON is not caught here; fastjson's exception reaches the caller.
        ReportEntry entry = JSON.parseObject(json, ReportEntry.class);
        // The JSON text null parses to null and is also turned into an empty layout.
        return entry == null ? new ReportEntry() : entry;
    }

    /** The JSON text of the layout. */
    public static String serialize(ReportEntry entry) {
        // Objects reached twice are written in full instead of as $ref references, so every copy
        // stays plain JSON.
        return JSON.toJSONString(entry, SerializerFeature.DisableCircularReferenceDetect);
    }
}
