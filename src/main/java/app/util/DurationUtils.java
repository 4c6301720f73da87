/*
 * Computes whole-second differences between millisecond timestamps and breaks the gap between two
 * dates into days, hours, minutes, seconds and milliseconds, which formatDuration turns into text.
 */
package app.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helper methods for managing durations of time.
 */
public abstract class DurationUtils {

  public static long secondsSince(long ms) {
    Calendar created = Calendar.getInstance();
    created.setTimeInMillis(ms);

    Calendar now = Calendar.getInstance();
    long milliDiff = now.getTimeInMillis() - created.getTimeInMillis();
    // Integer division truncates, so a timestamp 2500 ms in the past gives 2.
    return milliDiff / 1000;
  }

  public static long secondsBetween(long milliFrom, long milliTo) {
    Calendar timeFrom = Calendar.getInstance();
    timeFrom.setTimeInMillis(milliFrom);

    Calendar timeTo = Calendar.getInstance();
    timeTo.setTimeInMillis(milliTo);

    long milliDiff = timeTo.getTimeInMillis() - timeFrom.getTimeInMillis();
    return milliDiff / 1000;
  }

  public static long[] splitDuration(Date fromDate, Date toDate) {
    long[] time = new long[5];

    Calendar cal = Calendar.getInstance();
    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
    cal.setTime(fromDate);
    long t = cal.getTimeInMillis();
    cal.setTime(toDate);
    // Math.abs makes the breakdown independent of argument order, so swapped dates give the same
    // parts.
    long diff = Math.abs(cal.getTimeInMillis() - t);

    // Each unit is taken by integer division and subtracted before the next, so 90061001 ms splits
    // into 1 day, 1 hour, 1 minute, 1 second and 1 ms.
    long days = diff / (24 * 60 * 60 * 1000);
    diff -= days * (24 * 60 * 60 * 1000);

    long hours = diff / (60 * 60 * 1000);
    diff -= hours * (60 * 60 * 1000);

    long minutes = diff / (60 * 1000);
    diff -= minutes * (60 * 1000);

    long seconds = diff / 1000;
    diff -= seconds * 1000;

    long ms = diff;
    time[0] = days;
    time[1] = hours;
    time[2] = minutes;
    time[3] = seconds;
    time[4] = ms;
    return time;
  }

  public static String formatDuration(Date fromDate, Date toDate) {
    long[] duration = splitDuration(fromDate, toDate);

    String text = "";
    // Days and hours appear only when nonzero, while minutes and seconds always do, so 3725
    // seconds gives 01H02m05s.
    if (duration[0] > 0) {
      text += String.format("%02dD", duration[0]);
    }

    if (duration[1] > 0) {
      text += String.format("%02dH", duration[1]);
    }

    text += String.format("%02dm%02ds", duration[2], duration[3]);

    return text;
  }

}
