package app.util;

import java.math.BigInteger;

/**
 * Helper class for turning byte arrays into hex strings.
 */
public abstract class HexUtils {

  public static String toHex(byte[] bytes) {
    // The bytes are read as unsigned; leading zero bytes are put back: {0x00, 0x0A} yields "000a".
    BigInteger bi = new BigInteger(1, bytes);
    String hex = bi.toString(16);
    while (hex.length() < bytes.length * 2) hex = "0" + hex;
    // Pad to an even number of digits
    if (hex.length() % 2 != 0) {
      return "0" + hex;
    }
    else {
      return hex;
    }
  }

}
