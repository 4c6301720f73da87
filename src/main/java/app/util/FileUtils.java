package app.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Helper methods for managing files and folders.
 */
public abstract class FileUtils {

    /**
     * Ensures the path string provided ends with a "/" character,
     * adding one if necessary.
     */
    public static String withTrailingSlash(String path) {
      // The check ignores surrounding whitespace, but the path is returned untrimmed.
      if (path.trim().endsWith("/")) {
        return path;
      }
      else {
        return path + "/";
      }
    }

    /**
     * Delete a file if it exists
     */
    public static void deleteFile(String fileName) {
      File f = new File(fileName);
      // A missing file or a failed delete is not reported, because the return value is ignored.
      f.delete();
    }

    public static void deleteDirectory(String dirName) {
      deleteRecursive(dirName, false);
    }

    public static void deleteRecursive(String dirName, boolean ignoreTopLevelDir) {
      File dirHandle = new File(dirName);
      // list() gives null for a non-directory or an unreadable path; then only the final delete of
      // dirName runs.
      String[] subNames = dirHandle.list();
      if (subNames != null && subNames.length > 0) {
        for (int i = 0; i < subNames.length; i++) {
          File fHandle = new File(dirName + "/" + subNames[i]);
          // Subdirectories are always removed fully, whatever ignoreTopLevelDir says.
          if (fHandle.isDirectory()) {
            deleteRecursive(fHandle.getAbsolutePath(), false);
          }
          else {
            fHandle.delete();
          }
        }
      }
      // When true the directory itself is kept and is left empty.
      if (!ignoreTopLevelDir) {
        dirHandle.delete();
      }
    }

    /**
     * Delete all the contents of a particular directory, including all subdirectories,
     * leaving the specified directory empty afterwards.
     */
    public static void deleteDirectoryContents(String dirName) {
      deleteRecursive(dirName, true);
    }

    /**
     * Determine if a file or folder exists at the provided path.
     */
    public static boolean fileExists(String path) {
      return (new File(path)).exists();
    }

    /**
     * Closes the stream it is given, so callers must not reuse it.
     */
    public static byte[] readStream(InputStream is) throws IOException {
      byte[] data = new byte[is.available()];
      is.read(data);
      is.close();
      return data;
    }

    public static byte[] readFileBytes(String path) throws IOException {
      // A null path or a missing file both yield null rather than an exception.
      if(path == null) {
        return null;
      }

      if (!(new File(path)).exists()) {
        return null;
      }
      FileInputStream fis = new FileInputStream(path);
      byte[] bytes = readStream(fis);
      fis.close();
      return bytes;
    }

    /**
     * @param encoding e.g. Charset.forName("UTF-8").name()
     */
    public static char[] readTextFile(String fn, String encoding) throws IOException {
      // A blank encoding falls back to UTF8.
      if (StringUtils.isBlank(encoding)) {
        encoding = "UTF8";
      }
      if (!(new File(fn)).exists()) {
        return null;
      }
      FileInputStream fis = new FileInputStream(fn);
      BufferedReader br = new BufferedReader(new InputStreamReader(fis, encoding));
      char[] buffer = new char[fis.available()];
      buffer = Arrays.copyOf(buffer, Math.max(br.read(buffer), 0));
      br.close();

      // Remove BOM marker if it is present
      if (encoding.toUpperCase().startsWith("UTF")) {
        String bomTest = new String(Arrays.copyOfRange(buffer, 0, 10));
        if (bomTest.startsWith("\uFEFF")) {
          buffer = Arrays.copyOfRange(buffer, 1, buffer.length);
        }
      }
      return buffer;
    }


  /**
   * Used for fully reading a stream without choking the CPU.
   */
  public static byte[] readFully(InputStream in) throws IOException {
    // Reads in 32 KB chunks, with a 100 ms pause after each read from a non-file stream.
    return readThrottled(in, 32, 100);
  }

  /**
   * Reads data from an input stream in small chunks, sleeping
   * for a moment in between operations to avoid overloading the CPU.
   */
  public static byte[] readThrottled(InputStream in, int readSizeKb, int sleepMillis) throws IOException {
    // A null stream yields null, not an empty array.
    if (in == null)
      return null;
    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
    // For example, readSizeKb 32 gives a 32768-byte buffer.
    byte[] buffer = new byte[readSizeKb * 1024];
    int bytesRead;
    // The loop ends at end of stream (-1), and also on a zero-length read.
    while ((bytesRead = in.read(buffer)) > 0) {
      bytesOut.write(buffer, 0, bytesRead);

      // File streams are read without pausing; only other streams are throttled.
      if (!(in instanceof FileInputStream)) {
        Formats.sleepQuietly(sleepMillis);
      }
    }
    return bytesOut.toByteArray();
  }


  public static void writeText(String fileName, String text) throws IOException {
    // Uses the platform default charset.
    byte[] textAsBytes = text.getBytes();
    writeBytes(fileName, textAsBytes);
  }

  public static void writeBytes(String fileName, byte[] data) throws IOException {
    File f = new File(fileName);

    // An existing file is replaced, never appended to.
    if (f.exists()) {
      f.delete();
    }
    f.createNewFile();

    FileOutputStream fos = new FileOutputStream(f);
    fos.write(data);
    fos.close();
  }

}
