package app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper methods for working with strings.
 */
public abstract class StringUtils {

  /**
   * Find all matches in a string for the provided regex pattern string, and return the
   * results in a single string.
   */
  public static String findAllMatches(String str, String regexPatternString) {
    Pattern pattern = java.util.regex.Pattern.compile(regexPatternString);
    Matcher matcher = pattern.matcher(str);
    String result = "";
    // Matches are joined with no separator; no match yields "".
    while (matcher.find()) {
      result += matcher.group();
    }
    return result;
  }

  public static String joinWithComma(String[] elements) {
    StringBuilder sb = new StringBuilder();
    for (String elem : elements) {
      sb.append(elem);
      sb.append(",");
    }
    // Drops the trailing comma. An empty array throws StringIndexOutOfBoundsException.
    return sb.substring(0, sb.length() -1);
  }

  public static Boolean isBlank(Object obj) {
        if (obj instanceof String) {
            // Whitespace-only counts as blank. Null is not a String, so it reaches the else
            // branch, where it is treated as blank.
            return (obj == null || ((String) obj).trim().length() == 0) ? true : false;
        } else {
            return (obj == null || obj.toString().trim().length() == 0) ? true : false;
        }
    }

  public static boolean isNumeric(String str) {
    if (isBlank(str)) {
      return false;
    }
    for (int x = 0; x < str.length(); x++) {
      // Signs, decimal points and spaces make the result false. Character.isDigit also accepts
      // non-ASCII digits.
      if (!Character.isDigit(str.charAt(x))) {
        return false;
      }
    }
    return true;
  }

  public static String padLeft(int number, int pad, String padChar) {
    String nStr = String.valueOf(number);
    int nLen = nStr.length();
    String result = "";
    // A number longer than pad returns "" rather than the number. For example, (123, 2) gives ""
    // and (5, 3, "0") gives "005".
    if (pad < nLen) {
      return "";
    }
    int padLen = pad - nStr.length();
    for (int x = 0; x < padLen; x++) {
      result += padChar;
    }
    return result + nStr;
  }

  public static String padRight(String text, int pad, String padChar) {
    String result = "";
    if (text == null) {
      text = "";
    }
    if (pad < padChar.length()) {
      return text;
    }
    // Text already at or over pad comes back unchanged, because padLen is then not positive.
    int padLen = pad - text.length();
    for (int x = 0; x < padLen; x++) {
      result += padChar;
    }
    return text + result;
  }

  public static String chopEnd(String str, int divisor) {
    // divisor is the number of characters cut from the end, e.g. ("abcde", 2) gives "abc".
    return str.substring(0, str.length() - divisor);
  }

  /**
   * Returns the string, or if the string is blank, the empty string &quot;&quot;.
   */
  public static String emptyIfBlank(String str) {
    return (str != null && !isBlank(str)) ? str : "";
  }

  /**
   * Splits a string into  multiple lines so that each line is no longer than
   * a certain number of  characters. Lines in the final result are delimited
   * with  a newline <code>\n</code> character.
   *
   * @param maxLineLength maximum number of characters in a line.
   * @return a newline-delimited string with each line having at most the
   *   provided maximum length.
   */
  public static String splitIntoLines(String str, int maxLineLength) {
    StringBuffer result = new StringBuffer();

    // Every line, including the last, ends in "\n", and an empty string gives "". maxLineLength
    // must be positive: zero never advances the loop.
    for (int i = 0; i < str.length(); i += maxLineLength) {
      if (i + maxLineLength < str.length()) {
        result.append(str.substring(i, i + maxLineLength));
      } else {
        result.append(str.substring(i));
      }
      result.append("\n");
    }

    return result.toString();
  }

  }
