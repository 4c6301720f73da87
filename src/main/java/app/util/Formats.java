package app.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Formats {

  public static String reformatDate(String dateString) {
    SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat sdfOut = new SimpleDateFormat("dd MMM yyyy");
    String outString = "";
    try {
      // Unparseable input yields "" instead of an exception. Output month names follow the default
      // locale.
      outString = sdfOut.format(sdfIn.parse(dateString));
    } catch (ParseException e) {
    }
    return outString;
  }

  /**
   * Formats a long number with a dot as thousands separator e.g. 1000000 becomes &quot;1.000.000&quot;
   */
  public static String formatThousands(long num) {
    String unformatted = Long.toString(num);
    int len = unformatted.length();
    int sepCounter = 1;
    String formatted = "";
    // Walks from the last digit and puts a dot before every third digit except at the front. For
    // example, 1234567 gives "1.234.567" and 999 gives "999".
    for (int i = len - 1; i >= 0; i--) {
      formatted = unformatted.charAt(i) + formatted;
      if ((sepCounter % 3 == 0) && i != 0) {
        formatted = "." + formatted;
      }
      sepCounter++;
    }
    return formatted;
  }

  /**
   * Formats a number representing a file size.
   *
   * @param fileSize number of bytes to format in a String
   *
   * @return string containing an appropriate representation of the file size including name of units eg 10 MB.
   */
  public static String formatFileSize(long fileSize) {
    DecimalFormat format = new DecimalFormat("###.##");
    // Thresholds are strict, so 1024 prints "1.024 byte" and 1048576 prints "1024 KB". The decimal
    // separator of the unit forms follows the default locale.
    if (fileSize > (1024 * 1024 * 1024)) {
      return format.format((double) fileSize / (1024 * 1024 * 1024)) + " GB";
    } else if (fileSize > (1024 * 1024)) {
      return format.format((double) fileSize / (1024 * 1024)) + " MB";
    } else if (fileSize > 1024) {
      return format.format((double) fileSize / 1024) + " KB";
    } else {
      return formatThousands(fileSize) + " byte";
    }
  }

  public static String timestampForFile() {
    // Timestamp in the form yyyyMMdd_HHmmss
    Calendar cal = Calendar.getInstance();
    Date nowDate = new Date();
    nowDate.getTime();
    cal.setTime(nowDate);
    // Fields are fixed-width and in the default time zone, so the stamps sort in time order as
    // plain strings.
    return StringUtils.padLeft(cal.get(Calendar.YEAR), 4, "0")
        + StringUtils.padLeft(cal.get(Calendar.MONTH) + 1, 2, "0")
        + StringUtils.padLeft(cal.get(Calendar.DAY_OF_MONTH), 2, "0")
        + "_" + StringUtils.padLeft(cal.get(Calendar.HOUR_OF_DAY), 2, "0")
        + StringUtils.padLeft(cal.get(Calendar.MINUTE), 2, "0")
        + StringUtils.padLeft(cal.get(Calendar.SECOND), 2, "0");
  }


  /**
   * Determine whether a string is a valid email address.
   */
  public static boolean isValidEmail(String email) {
    // Only checks for text, '@', text, '.', text. Spaces or several '@' still pass.
    Pattern emailRegex = Pattern.compile("^.+@.+\\..+$");
    Matcher m = emailRegex.matcher(email);
    return m.matches();
  }

  /**
   * Rounds a base 10 (decimal) number to the specified number of decimal places and returns
   * its String representation. For example, the result returned for this method used with
   * the number 12.3456 to 2 decimal places is the String &quot;12.35&quot;.
   *
   * @param d base-10 number to round
   * @param decimalPlaces number of places after the decimal place
   */
  public static String roundToScale(double d, int decimalPlaces) {
    // new BigDecimal(double) keeps the exact binary value. So 2.675, stored just below itself,
    // rounds to "2.67".
    BigDecimal bDem = new BigDecimal(d);
    bDem = bDem.setScale(decimalPlaces, RoundingMode.HALF_EVEN);
    return bDem.toString();
  }

  /**
   * Sleeps for the amount of time requested, printing the stack trace of any interrupt that occurs.
   */
  public static void sleepQuietly(long millis) {
    try {
      // sleep clears the interrupt flag when it throws, and the flag is not restored. The method
      // simply returns early.
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Useful method to convert an exception's stack trace to a string for messages, logging, etc.
   */
  public static String stackTraceToString(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    return sw.toString();
  }

  public static String timestampMillis() {
    // Timestamp with milliseconds in the form yyyyMMdd HHmmss.SSS
    Calendar cal = Calendar.getInstance();
    Date nowDate = new Date();
    nowDate.getTime();
    cal.setTime(nowDate);
    // Milliseconds are padded to three digits, e.g. 7 becomes "007".
    return StringUtils.padLeft(cal.get(Calendar.YEAR), 4, "0")
        + StringUtils.padLeft(cal.get(Calendar.MONTH) + 1, 2, "0")
        + StringUtils.padLeft(cal.get(Calendar.DAY_OF_MONTH), 2, "0")
        + " " + StringUtils.padLeft(cal.get(Calendar.HOUR_OF_DAY), 2, "0")
        + StringUtils.padLeft(cal.get(Calendar.MINUTE), 2, "0")
        + StringUtils.padLeft(cal.get(Calendar.SECOND), 2, "0")
        + "." + StringUtils.padLeft(cal.get(Calendar.MILLISECOND), 3, "0");
  }

}
