package app.listener;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the panic button client library's parsers of the button's replies, which can't be
 * had here. Each reads its fields, little-endian, from the bytes after the opcode; a packet too
 * short for them throws EndOfPacketException.
 */
final class InPacket {
    private InPacket() {
    }

    static class EndOfPacketException extends Exception {
    }

    /** Reads a reply's fields in order. */
    private static class Reader {
        private final byte[] data;
        private int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        byte[] bytes(int count) throws EndOfPacketException {
            if (pos + count > data.length)
                throw new EndOfPacketException();
            pos += count;
            return Arrays.copyOfRange(data, pos - count, pos);
        }

        int u8() throws EndOfPacketException {
            return bytes(1)[0] & 0xff;
        }

        int u16() throws EndOfPacketException {
            return u8() | u8() << 8;
        }

        int i32() throws EndOfPacketException {
            return u16() | u16() << 16;
        }

        long u32() throws EndOfPacketException {
            return i32() & 0xffffffffL;
        }

        String text(int count) throws EndOfPacketException {
            return new String(bytes(count), StandardCharsets.UTF_8);
        }

        String rest() throws EndOfPacketException {
            return text(data.length - pos);
        }
    }

    /** The sessions the button is already serving. */
    static class Scan {
        final int[] ids;

        Scan(byte[] reply) throws EndOfPacketException {
            Reader in = new Reader(reply);
            ids = new int[reply.length / 4];
            for (int i = 0; i < ids.length; i++)
                ids[i] = in.i32();
        }
    }

    /** The button's identity, its key agreement key and the signature over both. */
    static class HelloReply {
        final int id;
        final byte[] address;
        final boolean secure;
        final byte[] key;
        final byte[] peerKey;
        final byte[] nonce;

        HelloReply(byte[] reply) throws EndOfPacketException {
            Reader in = new Reader(reply);
            id = in.i32();
            address = in.bytes(6);
            secure = in.u8() != 0;
            key = in.bytes(32);
            peerKey = in.bytes(64);
            nonce = in.bytes(8);
        }
    }

    /** The button's nonce for a session opened with earlier keys. */
    static class Response {
        final int id;
        final byte[] nonce;

        Response(byte[] reply) throws EndOfPacketException {
            Reader in = new Reader(reply);
            id = in.i32();
            nonce = in.bytes(8);
        }
    }

    /** The button knows no keys for a session: it starts over. */
    static class Ack {
        final int id;

        Ack(byte[] reply) throws EndOfPacketException {
            id = new Reader(reply).i32();
        }
    }

    /** The button's answer to a pairing. */
    static class Status {
        final boolean pending;
        final boolean rejected;
        final byte[] address;
        final int firmware;
        final int rawBattery;
        final String model;
        final String name;

        Status(byte[] reply) throws EndOfPacketException {
            Reader in = new Reader(reply);
            int flags = in.u8();
            pending = (flags & 1) != 0;
            rejected = (flags & 2) != 0;
            address = in.bytes(6);
            firmware = in.i32();
            rawBattery = in.u16();
            model = in.text(in.u8());
            name = in.text(in.u8());
        }
    }

    /** Why a pairing was refused. */
    static class Result {
        final int code;

        Result(byte[] reply) throws EndOfPacketException {
            code = new Reader(reply).u8();
        }
    }

    /** The button's refusal of earlier keys, proved with a MAC. */
    static class Mac {
        final byte[] mac;

        Mac(byte[] reply) throws EndOfPacketException {
            mac = new Reader(reply).bytes(16);
        }
    }

    /** Where the button's event log stands; statusA comes last. */
    static class Sync {
        final int offset;
        final long counter;
        final boolean more;
        final int statusA;

        Sync(byte[] reply) throws EndOfPacketException {
            Reader in = new Reader(reply);
            offset = in.i32();
            counter = in.u32();
            more = in.u8() != 0;
            statusA = in.i32();
        }
    }

    /** One press in the event log. */
    static class Record {
        final int flags;
        final boolean pressed;
        final boolean held;
        final long time;
        int index;

        Record(Reader in) throws EndOfPacketException {
            flags = in.u8();
            int state = in.u8();
            pressed = (state & 1) != 0;
            held = (state & 2) != 0;
            time = in.u32();
        }
    }

    /** Presses, the newest last, and the index of the newest. */
    static class Records {
        final int lastTime;
        final Record[] records;

        Records(byte[] reply) throws EndOfPacketException {
            Reader in = new Reader(reply);
            lastTime = in.i32();
            records = new Record[(reply.length - 4) / 6];
            if (records.length == 0)
                throw new EndOfPacketException();
            for (int i = 0; i < records.length; i++)
                records[i] = new Record(in);
        }
    }

    static class Version {
        final int version;

        Version(byte[] reply) throws EndOfPacketException {
            version = new Reader(reply).i32();
        }
    }

    /** Where a firmware update resumes, or negative when the button refuses it. */
    static class Code {
        final int code;

        Code(byte[] reply) throws EndOfPacketException {
            code = new Reader(reply).i32();
        }
    }

    /** How many firmware words the button has taken. */
    static class Index {
        final int index;

        Index(byte[] reply) throws EndOfPacketException {
            index = new Reader(reply).i32();
        }
    }

    static class Battery {
        final int raw;

        Battery(byte[] reply) throws EndOfPacketException {
            raw = new Reader(reply).u16();
        }
    }

    /** The name stored in the button, with when it was set. */
    static class Name {
        final long time;
        final String name;

        Name(byte[] reply) throws EndOfPacketException {
            Reader in = new Reader(reply);
            time = in.u32();
            in.u8();
            name = in.rest();
        }
    }

    static class NameInfo {
        final String name;

        NameInfo(byte[] reply) throws EndOfPacketException {
            name = new Reader(reply).rest();
        }
    }
}
