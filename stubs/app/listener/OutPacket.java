package app.listener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the panic button client library's requests to the button, which can't be had
 * here. Each is its opcode byte followed by its fields, little-endian.
 */
abstract class OutPacket {
    private final int opcode;

    OutPacket(int opcode) {
        this.opcode = opcode;
    }

    /** Writes the fields that follow the opcode. */
    void write(ByteBuffer out) {
    }

    byte[] toBytes() {
        ByteBuffer out = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) opcode);
        write(out);
        return Arrays.copyOf(out.array(), out.position());
    }

    /** Opens a new session: the button answers with its identity. */
    static class SessionInit extends OutPacket {
        final int sessionId;

        SessionInit(int sessionId) {
            super(0);
            this.sessionId = sessionId;
        }

        @Override void write(ByteBuffer out) {
            out.putInt(sessionId);
        }
    }

    /** Opens a session with the keys of an earlier pairing. */
    static class Hello extends OutPacket {
        int sessionId;
        int keyId;
        byte[] nonce;
        int counter;
        int mode;

        Hello() {
            super(1);
        }

        @Override void write(ByteBuffer out) {
            out.putInt(sessionId).putInt(keyId).put(nonce).putInt(counter).put((byte) mode);
        }
    }

    /** The client's half of the key agreement, with the MAC that proves it. */
    abstract static class Auth extends OutPacket {
        byte[] clientKey;
        byte[] nonce;
        byte[] mac;

        Auth(int opcode) {
            super(opcode);
        }

        @Override void write(ByteBuffer out) {
            out.put(clientKey).put(nonce).put(mac);
        }
    }

    /** Pairs a new button. */
    static class Handshake extends Auth {
        Handshake() {
            super(2);
        }
    }

    /** Proves an earlier pairing to a button that opened a new session. */
    static class Confirm extends Auth {
        int keyId;

        Confirm() {
            super(3);
        }

        @Override void write(ByteBuffer out) {
            super.write(out);
            out.putInt(keyId);
        }
    }

    /** Asks for the button's name. */
    static class Request extends OutPacket {
        Request() {
            super(4);
        }
    }

    /** Sends (or, with fetch, asks for) the name under a pairing. */
    static class Sync extends OutPacket {
        final long pairingId;
        final boolean fetch;
        final String name;

        Sync(long pairingId, boolean fetch, String name) {
            super(5);
            this.pairingId = pairingId;
            this.fetch = fetch;
            this.name = name;
        }

        @Override void write(ByteBuffer out) {
            out.putLong(pairingId).put((byte) (fetch ? 1 : 0));
            if (name != null)
                out.put(name.getBytes(StandardCharsets.UTF_8));
        }
    }

    static class Settings extends OutPacket {
        boolean notify;
        boolean slow;
        boolean fast;
        boolean silent;
        int window;
        int timeoutMs;
        int durationSec;

        Settings() {
            super(6);
        }

        @Override void write(ByteBuffer out) {
            out.put((byte) ((notify ? 1 : 0) | (slow ? 2 : 0) | (fast ? 4 : 0) | (silent ? 8 : 0)))
                    .putShort((short) window).putShort((short) timeoutMs).putInt(durationSec);
        }
    }

    /** Asks for the battery level. */
    static class Ping extends OutPacket {
        Ping() {
            super(7);
        }
    }

    /** Connection intervals (1.25 ms units), slave latency and supervision timeout (10 ms units). */
    static class Params extends OutPacket {
        short minInterval;
        short maxInterval;
        short slaveLatency;
        short supervision;

        Params() {
            super(8);
        }

        @Override void write(ByteBuffer out) {
            out.putShort(minInterval).putShort(maxInterval).putShort(slaveLatency).putShort(supervision);
        }
    }

    /** Where the client stands in the button's event log, and what it wants sent. */
    static class Config extends OutPacket {
        int statusA;
        int offset;
        short channelMask;
        int flags;
        int mask;

        Config() {
            super(9);
        }

        @Override void write(ByteBuffer out) {
            out.putInt(statusA).putInt(offset).putShort(channelMask).put((byte) flags).putInt(mask);
        }
    }

    /** Confirms the events up to an index. */
    static class Ack extends OutPacket {
        final int lastTime;

        Ack(int lastTime) {
            super(10);
            this.lastTime = lastTime;
        }

        @Override void write(ByteBuffer out) {
            out.putInt(lastTime);
        }
    }

    /** Tells the button its last packet failed the MAC check. */
    static class Nack extends OutPacket {
        Nack() {
            super(11);
        }
    }

    /** Agrees to the button's request to end the session. */
    static class Close extends OutPacket {
        Close() {
            super(12);
        }
    }

    /** Asks for the firmware version, before a firmware check. */
    static class Disconnect extends OutPacket {
        Disconnect() {
            super(13);
        }
    }

    static class FirmwareStart extends OutPacket {
        final int words;
        final byte[] signature;
        final int windowSec;

        FirmwareStart(int words, byte[] signature, int windowSec) {
            super(14);
            this.words = words;
            this.signature = signature;
            this.windowSec = windowSec;
        }

        @Override void write(ByteBuffer out) {
            out.putInt(words).put(signature).putShort((short) windowSec);
        }
    }

    static class FirmwareChunk extends OutPacket {
        final byte[] data;

        FirmwareChunk(byte[] data) {
            super(15);
            this.data = data;
        }

        @Override void write(ByteBuffer out) {
            out.put(data);
        }
    }

    static class FirmwareDone extends OutPacket {
        final boolean ok;

        FirmwareDone(boolean ok) {
            super(16);
            this.ok = ok;
        }

        @Override void write(ByteBuffer out) {
            out.put((byte) (ok ? 1 : 0));
        }
    }
}
