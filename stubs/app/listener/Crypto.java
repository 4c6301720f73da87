package app.listener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the panic button client library's crypto helpers, which can't be had here:
 * randomness, SHA-256 and HMAC-SHA256 from the JDK, byte helpers, the device id of a button's
 * address, and the firmware check, which answers "no update" since no firmware server exists.
 */
final class Crypto {
    static final SecureRandom random = new SecureRandom();

    private Crypto() {
    }

    /** A firmware answer: the signed image in value (null for none), the minutes to wait in extra. */
    static class Result {
        Object value;
        Object extra;
    }

    static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Mac newMac(byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] combine(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** a followed by b from offset on. */
    static byte[] append(byte[] a, byte[] b, int offset) {
        return combine(a, Arrays.copyOfRange(b, offset, b.length));
    }

    /** Little-endian. */
    static byte[] intBytes(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    static int checksum(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }

    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    /** The Bluetooth address form, "AA:BB:CC:DD:EE:FF", of a 6-byte address. */
    static String deviceIdOf(byte[] address) {
        return toHex(address).replaceAll("(..)(?!$)", "$1:");
    }

    /** Asks for a firmware newer than the given one: there is no update server, so none comes. */
    static Result exchange(String deviceKey, String macAddress, int firmwareVersion) {
        Result result = new Result();
        result.extra = 24 * 60;
        return result;
    }
}
