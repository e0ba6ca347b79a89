package com.renmefen.osrt.web.checkcycle.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Date text conversion for the check cycle and process pages.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Re-formats a date text from one pattern to another, e.g. ("20240131", "yyyyMMdd",
     * "yyyy-MM-dd") gives "2024-01-31".
     */
    public static String formatDate(String date, String fromPattern, String toPattern) throws ParseException {
        SimpleDateFormat from = new SimpleDateFormat(fromPattern);
        from.setLenient(false);
        return new SimpleDateFormat(toPattern).format(from.parse(date));
    }
}
