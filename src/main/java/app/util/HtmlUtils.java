package app.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HtmlUtils {

  private static String removeHtmlComments(String html) {
    return removeSection(html, "<!--", "-->");
  }
  private static String removeSection(String html, String sectionStart, String sectionEnd) {
    // Repeats until no opening marker remains; an unclosed marker cuts off everything after it.
    while (html.contains(sectionStart)) {
      int startCommentIdx = html.indexOf(sectionStart);
      // The search starts after the opening marker, so endCommentIdx is relative to that point.
      int endCommentIdx = html.substring(startCommentIdx + sectionStart.length()).indexOf(sectionEnd);
      if (endCommentIdx == -1) {
        // End comment is missing
        html = html.substring(0, startCommentIdx);
      } else {
        html = html.substring(0, startCommentIdx)
            + html.substring(startCommentIdx + sectionStart.length()
            + endCommentIdx + sectionEnd.length());
      }
    }
    return html;
  }

  /**
   *  Remove any HTML tags from a string that are not in the  list of allowed tags.
   */
  private static String removeUnlistedTags(String html, List allowedTags)
  {
    // Every tag whose name is not allowed is stripped out.
    Pattern p = Pattern.compile("</?([^\\s>]*)\\s*[^>]*>",Pattern.CASE_INSENSITIVE);
    Matcher m = p.matcher(html);
    while (m.find()) {
      // Group 1 is the bare tag name, e.g. "</b class=x>" gives "b".
      String tagname = m.group(1);
      // The name comparison is exact, so an allowed "b" does not keep "<B>".
      if (allowedTags.contains(tagname)) {
        //Ignore, it's allowed
      } else {
        // Removes every copy of this tag text at once, with quoting keeping it literal. The
        // matcher still scans the original string, so later repeats of the same tag remove nothing
        // more.
        html = html.replaceAll(Pattern.quote(m.group()), "");
      }
    }

    return html;
  }

  /**
   * Removes all HTML tags EXCEPT for those that match anything in the whitelist string.
   */
  private static String removeTagsExcept(String html, String whiteListTags)
  {
    // Convert from a string "<tag1><tag2>..." to a list of strings "tag1",
    // "tag2", etc.
    List allowed = Arrays.asList(whiteListTags.replaceAll("^<",
        "").replaceAll(">$", "").split("><"));

    return removeUnlistedTags(html, allowed);

  }

  /**
   * Removes all HTML tags and comments from a string of HTML, returning  plain-text
   * containing just HTML body text.
   */
  public static String stripHtml(String html) {
    // Comments are removed first. Otherwise the tag pass would cut each comment only up to its
    // first '>' and leave its text behind.
    html = removeHtmlComments(html);
    return removeTagsExcept(html, "");
  }

}
