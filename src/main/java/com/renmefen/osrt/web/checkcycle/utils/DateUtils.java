package com.renmefen.osrt.web.checkcycle.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date text conversion for the check cycle and process pages.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Re-formats a date text from one pattern to another, e.g. ("20240131", "yyyyMMdd",
     * "yyyy-MM-dd") gives "2024-01-31". The parse is lenient about trailing parts: a text that
     * lacks the pattern's last fields (a timestamp without ".S") or carries extra fractional
     * seconds (".123456") is still read. Null or blank text is returned as it is.
     */
    public static String formatDate(String date, String fromPattern, String toPattern) throws ParseException {
        if (date == null || date.trim().isEmpty()) {
            return date;
        }
        Date parsed = parse(date.trim(), fromPattern);
        return new SimpleDateFormat(toPattern).format(parsed);
    }

    private static Date parse(String text, String pattern) throws ParseException {
        String current = pattern;
        while (current != null && !current.isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat(current);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date result = format.parse(text, position);
            if (result != null && position.getErrorIndex() < 0
                    && isFractionOrEnd(text, position.getIndex())) {
                return result;
            }
            current = shorten(current);
        }
        throw new ParseException("Unparseable date: \"" + text + "\" (pattern " + pattern + ")", 0);
    }

    /** True when nothing but a fraction of seconds (".digits") follows the parsed part. */
    private static boolean isFractionOrEnd(String text, int index) {
        if (index >= text.length()) {
            return true;
        }
        if (text.charAt(index) != '.' || index + 1 >= text.length()) {
            return false;
        }
        for (int i = index + 1; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the last field of a pattern together with the separator before it:
     * "yyyy-MM-dd HH:mm:ss.S" becomes "yyyy-MM-dd HH:mm:ss". Null when nothing is left to drop.
     */
    private static String shorten(String pattern) {
        int end = pattern.length();
        while (end > 0 && Character.isLetter(pattern.charAt(end - 1))) {
            end--;
        }
        while (end > 0 && !Character.isLetter(pattern.charAt(end - 1))) {
            end--;
        }
        return end == 0 ? null : pattern.substring(0, end);
    }
}
