package app.util;

import java.math.BigInteger;

/**
 * Helper class for turning byte arrays into hex strings.
 */
public abstract class HexUtils {

  public static String toHex(byte[] bytes) {
    // The bytes are read as unsigned, so leading zero bytes vanish: {0x00, 0x0A} yields "0a".
    BigInteger bi = new BigInteger(1, bytes);
    String hex = bi.toString(16);
    // Pad to an even number of digits
    if (hex.length() % 2 != 0) {
      return "0" + hex;
    }
    else {
      return hex;
    }
  }

}
