package kd.tmc.mon.common.util;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Day arithmetic on book dates, in the machine's time zone.
 */
public class MonDateUtils {

    /** The date n days earlier, same time of day. */
    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }

    /** The date n days later, same time of day. */
    public static Date getNextDay(Date date, int days) {
        return Date.from(Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).plusDays(days).toInstant());
    }

    /** yyyy-MM-dd, the day part of the balance key. */
    public static String getFormatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** The same day at 00:00, so that book dates compare by day. */
    public static Date getCSTToDate(Date date) {
        return getDataFormat(date, true);
    }

    /** The start of the day when begin is true, else its last second. */
    public static Date getDataFormat(Date date, boolean begin) {
        LocalDate day = toLocalDate(date);
        return Date.from((begin ? day.atStartOfDay() : day.atTime(LocalTime.of(23, 59, 59)))
                .atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Whole days from the first date to the second, negative when the second is earlier. */
    public static int getDiffDays(Date from, Date to) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
