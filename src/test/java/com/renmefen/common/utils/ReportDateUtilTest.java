/*
 * Pins ReportDateUtil's period arithmetic on yyyyMMdd strings. As the assertions show, frequency 2
 * gives month ends, 3 quarter ends, 4 half-year ends and 5 year ends. Leap years are covered in
 * both directions.
 */
package com.renmefen.common.utils;

import org.junit.Test;

import static com.renmefen.common.utils.ReportDateUtil.addReportDate;
import static com.renmefen.common.utils.ReportDateUtil.getFreqDateFormat;
import static com.renmefen.common.utils.ReportDateUtil.getPrevYearDateWithStage;
import static com.renmefen.common.utils.ReportDateUtil.getYearFirstFreqDate;
import static org.junit.Assert.assertEquals;

public class ReportDateUtilTest {

    @Test
    public void periodEnds() throws Exception {
        // 2024 is a leap year, so February's period end is the 29th.
        assertEquals("20240229", getFreqDateFormat(2, "20240215"));
        assertEquals("20240630", getFreqDateFormat(3, "20240401"));
        assertEquals("20240630", getFreqDateFormat(4, "20240101"));
        assertEquals("20241231", getFreqDateFormat(4, "20240701"));
        assertEquals("20241231", getFreqDateFormat(5, "20240315"));
        // Gives the first period end of the date's year: for quarters, 20240331, even for an
        // August date.
        assertEquals("20240331", getYearFirstFreqDate(3, "20240815"));
    }

    @Test
    public void shifts() throws Exception {
        // Shifts land on month ends. One month back from 20240331 is 20240229, and two months
        // forward from 20240229 is 20240430, not 20240429.
        assertEquals("20240229", addReportDate(-1, "20240331", 2));
        assertEquals("20240430", addReportDate(2, "20240229", 2));
        assertEquals("20231231", addReportDate(-1, "20240331", 3));
        assertEquals("20231231", addReportDate(-1, "20240630", 4));
        assertEquals("20221231", addReportDate(-2, "20241231", 5));
        // Same stage one year back: 20240229 becomes 20230228 because 2023 has no 29 February.
        assertEquals("20230228", getPrevYearDateWithStage(2, "20240229"));
        assertEquals("20230630", getPrevYearDateWithStage(4, "20240630"));
    }
}
