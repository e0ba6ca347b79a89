package com.renmefen.common.utils;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Date helpers; parseDate and the other date arithmetic come from commons-lang3.
 */
public class DateUtils extends org.apache.commons.lang3.time.DateUtils {

    /**
     * The form ReportDateUtil reads and writes report dates in.
     */
    public static final String DATE_PATTERN = "yyyyMMdd";
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Today as yyyyMMdd, the form report begin/end dates are stored in. */
    public static String getDate() {
        // Formatted in the JVM's default time zone, so "today" follows the server's zone.
        return DateFormatUtils.format(new Date(), DATE_PATTERN);
    }

    /** Now as yyyy-MM-dd HH:mm:ss. */
    public static String getDateTime() {
        return DateFormatUtils.format(new Date(), DATE_TIME_PATTERN);
    }
}
