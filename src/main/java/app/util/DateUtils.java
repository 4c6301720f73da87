/*
 * Measures time elapsed since a millisecond timestamp or between two dates, and formats instants
 * as text in the default time zone, with numeric fields zero-padded through StringUtils.padLeft.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Helper methods for managing and formatting dates, times and durations.
 */
public abstract class DateUtils {

  private static final String MONTH_NAMES[] = { "Jan", "Feb", "Mar", "Apr",
      "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

  public static long daysBetween(Date d1, Date d2) {
    long diff = d2.getTime() - d1.getTime();
    // TimeUnit.convert truncates toward zero, so 47 hours gives 1 day, and a d2 earlier than d1
    // gives a negative count.
    return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
  }

  public static long minutesSince(long ms) {
    // The difference is divided as a double and rounded to the nearest minute, so 90 seconds ago
    // gives 2 and 89 seconds gives 1.
    return Math.round((System.currentTimeMillis() - ms) / (double) (60 * 1000));
  }

  /**
   * Creates the current time as a string in the form HH:MM:SS
   */
  public static String formatCurrentTime() {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(new Date().getTime());
    return StringUtils.padLeft(cal.get(Calendar.HOUR_OF_DAY), 2, "0") +
        ":" + StringUtils.padLeft(cal.get(Calendar.MINUTE), 2, "0") +
        ":" + StringUtils.padLeft(cal.get(Calendar.SECOND), 2, "0");
  }

  public static String formatDateTime(long ms, Locale loc) {
      Locale usedLocale = loc;
      // A null locale falls back to Locale.UK for the month abbreviations.
      if (loc == null) {
        usedLocale = Locale.UK;
      }
      SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", usedLocale);
      return df.format(new Date(ms));
  }

  public static String formatDate(long date) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(date);
    // Builds dd/MM/yyyy HH:mm:ss by hand; Calendar.MONTH is zero-based, hence the +1.
    return StringUtils.padLeft(cal.get(Calendar.DATE), 2, "0")
        + "/" + StringUtils.padLeft(cal.get(Calendar.MONTH) + 1, 2, "0")
        + "/" + StringUtils.padLeft(cal.get(Calendar.YEAR), 4, "0")
        + " " + StringUtils.padLeft(cal.get(Calendar.HOUR_OF_DAY), 2, "0")
        + ":" + StringUtils.padLeft(cal.get(Calendar.MINUTE), 2, "0")
        + ":" + StringUtils.padLeft(cal.get(Calendar.SECOND), 2, "0");
  }

  public static long secondsSince(long ms) {
    Date now = new Date();
    long milliDiff = now.getTime() - ms;
    // Integer division truncates, so 1999 ms gives 1 second.
    return milliDiff / 1000;
  }

}
