/*
 * Formats dates as strings: one month ahead of now as yyyyMMdd, or a given date as yyyy-MM-dd.
 */
package com.zenvivo.fininfo.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static String getNextMonthDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar clamps the day when the next month is shorter, so the 31st becomes that month's
        // last day.
        calendar.add(Calendar.MONTH, +1);
        HxLog.error(sdf.format(calendar.getTime()));
        return sdf.format(calendar.getTime());
    }

    public static final String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
