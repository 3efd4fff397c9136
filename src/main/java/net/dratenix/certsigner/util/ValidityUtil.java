/*
 * Produce Date values offset from the current moment in the default time zone and locale, each
 * call reading the clock afresh.
 */
package net.dratenix.certsigner.util;

import java.util.Calendar;
import java.util.Date;

public class ValidityUtil {

    private ValidityUtil() { }

    public static Date yesterday() {
        Calendar calendar = Calendar.getInstance();
        // Keeps the current time of day, so the result is exactly one calendar day back.
        calendar.add(Calendar.DATE, -1);
        return calendar.getTime();
    }

    public static Date plusYears(int years) {
        Calendar calendar = Calendar.getInstance();
        // Negative values go back; on February 29 adding one year pins the day to February 28.
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }

    public static Date plusDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

}
