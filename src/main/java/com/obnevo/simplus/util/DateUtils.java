/*
 * Parses and formats date strings with a new SimpleDateFormat on each call, so no formatter is
 * shared. On null input or unparseable text the helpers return null, and parse errors are printed
 * rather than thrown. friendlyTime builds on these helpers. It measures a parsed time against the
 * start of the current day and picks a clock time, "yesterday", a weekday name or a full date. Its
 * labels come from the Context that PhoneUtils.getContext supplies.
 */
package com.obnevo.simplus.util;

import android.content.Context;

import com.obnevo.simplus.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * 判断两个date是否是同一天
     */
    public static boolean isSameDay(String sd1, String sd2) {
        // Both strings must match yyyy-MM-dd HH:mm:ss. Only year, month and day of month are
        // compared, in the default time zone.
        Date sendDate = DateUtils.parseDate(sd1, "yyyy-MM-dd HH:mm:ss");
        Date currDate = DateUtils.parseDate(sd2, "yyyy-MM-dd HH:mm:ss");
        Calendar calender1 = Calendar.getInstance();
        calender1.setTime(sendDate);
        Calendar calender2 = Calendar.getInstance();
        calender2.setTime(currDate);
        return calender1.get(Calendar.YEAR) == calender2.get(Calendar.YEAR)
                && calender1.get(Calendar.MONTH) == calender2.get(Calendar.MONTH)
                && calender1.get(Calendar.DAY_OF_MONTH) == calender2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * format date to string
     */
    public static String formatDate(Date date, String format) {
        String s = null;
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            s = sdf.format(date);
        }
        return s;
    }

    /**
     * parse string to date
     */
    public static Date parseDate(String s, String format) {
        Date date = null;
        if (s != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            try {
                // A ParseException leaves date null, so callers get null for any text that does
                // not match the given format.
                date = sdf.parse(s);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }


    /**
     * 重新格式化时间
     */
    public static String reformatDate(String dateStr, String srcFormat, String destFormat) {
        String date = null;
        SimpleDateFormat sdf = new SimpleDateFormat(srcFormat);
        SimpleDateFormat sdft = new SimpleDateFormat(destFormat);
        try {
            // Parses with srcFormat and writes the result with destFormat. A parse failure is
            // printed and null is returned.
            date = sdft.format(sdf.parse(dateStr));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 友好的时间显示
     */
    public static String friendlyTime(String dateStr, String format) {
        Context c = PhoneUtils.getContext();
        if (c != null) {
            // Slot 0 is empty because Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday),
            // so dayWeek can index this array directly.
            String[] weekDays = {"", c.getString(R.string.str_sunday), c.getString(R.string.str_monday),
                    c.getString(R.string.str_tuesday), c.getString(R.string.str_wednesday),
                    c.getString(R.string.str_thursday), c.getString(R.string.str_friday),
                    c.getString(R.string.str_saturday)};

            String ftime = null;
            if (dateStr != null) {
                Date date = DateUtils.parseDate(dateStr, format);

                if (date != null) {
                    long now = System.currentTimeMillis();
                    // Formatting now as yyyy-MM-dd and parsing it back drops the time of day. That
                    // leaves the epoch millis of today's local midnight.
                    long today = DateUtils.parseDate(DateUtils.formatDate(new Date(now), "yyyy-MM-dd"), "yyyy-MM-dd")
                            .getTime();
                    long diff = date.getTime() - today;
                    // A time after today's midnight is shown only as its HH:mm clock time.
                    if (diff > 0) {
                        ftime = DateUtils.formatDate(date, "HH:mm");
                    } else {
                        // Counts whole days between the time and today's midnight, rounded down. 0
                        // means within the 24 hours before midnight, so "yesterday". 1 to 5 show
                        // the weekday name, and anything older shows yyyy-MM-dd. For example, 30
                        // hours before midnight gives 108000 / 86400 = 1, so a weekday name.
                        long ddif = Math.abs(date.getTime() - today) / 1000 / 86400;
                        switch ((int) ddif) {
                            case 0:
                                ftime = c.getString(R.string.str_yesterday);
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(date);
                                int dayWeek = cal.get(Calendar.DAY_OF_WEEK);
                                if (dayWeek < weekDays.length) {
                                    ftime = weekDays[dayWeek];
                                }
                                break;
                            default:
                                cal = Calendar.getInstance();
                                cal.setTime(date);
                                ftime = DateUtils.formatDate(date, "yyyy-MM-dd");
                                break;
                        }

                    }
                }
            }
            return ftime;
        } else {
            // Without a Context the labels cannot be loaded, so null is returned even for a valid
            // date.
            return null;
        }
    }
}
