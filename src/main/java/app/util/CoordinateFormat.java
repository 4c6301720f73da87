/*
 * Converts decimal degrees into a degrees, minutes and seconds string, so 10.5 at precision 2
 * prints 10o30'00.00".
 */
package app.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public abstract class CoordinateFormat {

    public static String formatDegrees(double degrees, int precision) {
      int degPart = (int) degrees;
      // The cast truncates toward zero, so for a negative input both parts come out negative and
      // are printed through Math.abs.
      int minPart = (int) ((degrees - degPart) * 60);
      double minRemainder = (degrees - degPart) * 60;
      double secPart = (minRemainder - minPart) * 60;
      String secDecimals = (new String(new char[precision])).replace("\0", "0");
      DecimalFormat decimal = new DecimalFormat("00." +  secDecimals, new DecimalFormatSymbols(Locale.US));
      // CEILING on the absolute seconds always rounds up, so 12.341 at precision 2 prints 12.35.
      decimal.setRoundingMode(RoundingMode.CEILING);
      // A negative value gets its minus sign before the degrees, e.g. -5 prints "-05" and -0.5 "-00".
      String format = "%s%02do%02d'%s\"";
      return String.format(format, degrees < 0 ? "-" : "", Math.abs(degPart), Math.abs(minPart), decimal.format(Math.abs(secPart)));
    }

}
