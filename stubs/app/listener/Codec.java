package app.listener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.math.ec.rfc8032.Ed25519;

/**
 * Stand-in for the panic button client library's key agreement, signature check and session
 * cipher, which can't be had here. X25519 and Ed25519 come from Bouncy Castle; the session uses
 * AES-128 as its block cipher and a truncated HMAC-SHA256 as its packet MAC.
 */
final class Codec {
    /**
     * The Ed25519 key whose signature makes a button genuine. No maker's key is known here, so no
     * button verifies until one is set.
     */
    static byte[] trustedKey;

    private Codec() {
    }

    static byte[] publicKey(byte[] privateKey) {
        byte[] out = new byte[X25519.POINT_SIZE];
        X25519.scalarMultBase(privateKey, 0, out, 0);
        return out;
    }

    static byte[] sharedSecret(byte[] peerKey, byte[] privateKey) {
        byte[] out = new byte[X25519.POINT_SIZE];
        X25519.scalarMult(privateKey, 0, peerKey, 0, out, 0);
        return out;
    }

    /**
     * The variant (0 to 3, signed as a last byte after the data) under which the signature is the
     * trusted key's, or -1.
     */
    static int matchKey(byte[] signature, byte[] data) {
        if (trustedKey == null)
            return -1;
        byte[] signed = Crypto.combine(data, new byte[1]);
        for (int variant = 0; variant < 4; variant++) {
            signed[data.length] = (byte) variant;
            if (Ed25519.verify(signature, 0, trustedKey, 0, signed, 0, signed.length))
                return variant;
        }
        return -1;
    }

    /** The cipher's key, kept as four big-endian words. */
    static int[] schedule(byte[] key) {
        ByteBuffer buffer = ByteBuffer.wrap(key);
        return new int[] {buffer.getInt(), buffer.getInt(), buffer.getInt(), buffer.getInt()};
    }

    private static byte[] key(int[] schedule) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        for (int word : schedule)
            buffer.putInt(word);
        return buffer.array();
    }

    /** One 16-byte block through AES-128. */
    static byte[] crypt(int[] schedule, byte[] block) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(schedule), "AES"));
            return aes.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The 5-byte MAC of a packet sent in a direction (1 to the button, 0 from it) as its counter-th. */
    static byte[] mac(int[] schedule, int direction, long counter, byte[] data) {
        ByteBuffer head = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        head.put((byte) direction).putLong(counter);
        javax.crypto.Mac mac = Crypto.newMac(key(schedule));
        mac.update(head.array());
        byte[] full = mac.doFinal(data);
        byte[] out = new byte[5];
        System.arraycopy(full, 0, out, 0, 5);
        return out;
    }
}
