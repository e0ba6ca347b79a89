package com.renmefen.common.utils;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

/**
 * Report periods. Frequency codes (dictionary type "frequency"): 1 day, 2 month, 3 quarter,
 * 4 half year, 5 year. A period is named by its end date as yyyyMMdd; any other code (such as
 * 0, "no report") is treated as daily, so the date names itself.
 * Dates are read as yyyyMMdd; yyyy-MM-dd and yyyy/MM/dd are accepted too.
 */
public class ReportDateUtil {

    public static final int FREQ_MONTH = 2;
    public static final int FREQ_QUARTER = 3;
    public static final int FREQ_HALF_YEAR = 4;
    public static final int FREQ_YEAR = 5;

    /**
     * uuuu instead of yyyy, because STRICT needs an era with yyyy; STRICT rejects dates like
     * 20230231.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("uuuuMMdd")
            .withResolverStyle(ResolverStyle.STRICT);

    /** The end date of the period of this frequency that holds the date. */
    public static String getFreqDateFormat(Integer frequency, String date) throws ParseException {
        return format(periodEnd(parse(date), frequency));
    }

    /** The end date of the period num periods after (negative: before) the one holding the date. */
    public static String addReportDate(int num, String date, Integer frequency) throws ParseException {
        LocalDate day = parse(date);
        int months = monthsPerPeriod(frequency);
        if (months == 0) {
            // Daily, and any other code, moves by days.
            return format(day.plusDays(num));
        }
        // Steps from the first day of the period's last month, so adding months never lands on a
        // shortened month end: monthly 20230131 plus 1 gives 20230228.
        LocalDate periodStart = periodEnd(day, frequency).withDayOfMonth(1);
        return format(periodEnd(periodStart.plusMonths((long) num * months), frequency));
    }

    /** The end date of the first period of the date's year. */
    public static String getYearFirstFreqDate(Integer frequency, String date) throws ParseException {
        LocalDate day = parse(date);
        // Quarterly 20230815 gives 20230331.
        return format(periodEnd(LocalDate.of(day.getYear(), 1, 1), frequency));
    }

    /** The end date of the same period one year earlier. */
    public static String getPrevYearDateWithStage(Integer frequency, String date) throws ParseException {
        // 20240229 minus one year is 20230228, and its period end is then taken.
        return format(periodEnd(parse(date).minusYears(1), frequency));
    }

    private static int monthsPerPeriod(Integer frequency) {
        // A null frequency counts as daily.
        int code = frequency == null ? 0 : frequency.intValue();
        switch (code) {
            case FREQ_MONTH:
                return 1;
            case FREQ_QUARTER:
                return 3;
            case FREQ_HALF_YEAR:
                return 6;
            case FREQ_YEAR:
                return 12;
            default:
                return 0;
        }
    }

    private static LocalDate periodEnd(LocalDate day, Integer frequency) {
        int months = monthsPerPeriod(frequency);
        if (months == 0) {
            return day;
        }
        // Rounds the month up to the period's last month: quarterly May gives (4/3+1)*3 = 6,
        // half-yearly August gives 12.
        int lastMonth = ((day.getMonthValue() - 1) / months + 1) * months;
        LocalDate first = LocalDate.of(day.getYear(), lastMonth, 1);
        // lengthOfMonth follows leap years: monthly 20240215 gives 20240229.
        return first.withDayOfMonth(first.lengthOfMonth());
    }

    private static LocalDate parse(String date) throws ParseException {
        if (date == null) {
            throw new ParseException("日期不能为空", 0);
        }
        // Separators are removed, "2023-08-15" gives "20230815", while "2023-8-15" leaves 7 digits
        // and is rejected.
        String digits = date.trim().replace("-", "").replace("/", "");
        if (digits.length() != 8) {
            throw new ParseException("日期格式错误: " + date, 0);
        }
        try {
            return LocalDate.parse(digits, FORMAT);
        } catch (DateTimeException e) {
            ParseException pe = new ParseException("日期格式错误: " + date, 0);
            // The original parse error stays as the cause.
            pe.initCause(e);
            throw pe;
        }
    }

    private static String format(LocalDate day) {
        return day.format(FORMAT);
    }
}
