/*
 * Plays the button's side of the link. advertise adds a scan result for the service. accept
 * answers the client's newest GATT connection with the service and its write and notify
 * characteristics, and pump passes packets both ways until none are left. Writes from the client
 * are reassembled and answered in receive, which runs the pairing handshake, the resumed session
 * of a paired client, and MAC-checked requests. Keys, pairings and session state live in fields,
 * so one instance serves several connections in turn.
 */
package app.listener;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays a panic button on Robolectric's Bluetooth: it advertises, takes the GATT connection, and
 * answers the client's requests with packets signed, keyed and MAC'd by the library's own Crypto
 * and Codec, as a real button would.
 */
class TestButton {
    static final String ADDRESS = "D0:1E:55:0B:7E:01";
    /**
     * Ed25519 key pair; the public half is what the manager has to trust for pairing to succeed.
     */
    final byte[] signingKey = new byte[Ed25519.SECRET_KEY_SIZE];
    final byte[] trustedKey = new byte[Ed25519.PUBLIC_KEY_SIZE];
    /**
     * X25519 secret scalar for the key agreement during pairing; its public point goes into the
     * pairing data.
     */
    private final byte[] agreementKey = new byte[X25519.SCALAR_SIZE];
    private final byte[] address = {(byte) 0xD0, 0x1E, 0x55, 0x0B, 0x7E, 0x01};
    /**
     * Pairing key stored under the checksum of the pairing secret and looked up when a paired
     * client comes back.
     */
    private final HashMap<Integer, byte[]> pairings = new HashMap<>();
    private final ArrayDeque<byte[]> outgoing = new ArrayDeque<>();
    /**
     * The opcode of each MAC-checked request, in the order received.
     */
    final List<Integer> requests = new ArrayList<>();
    final BluetoothDevice device;
    String name = "Panic";
    long clock = 100000;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifier;
    private byte[] partial = new byte[0];
    private int sessionId;
    private final byte[] nonce = new byte[8];
    /**
     * Key schedule of the current session, used for every MAC. The two counters below are the
     * per-direction MAC counters and are reset with it.
     */
    private int[] schedule;
    private long txCounter;
    private long rxCounter;
    private int eventIndex;

    TestButton() {
        Ed25519.generatePrivateKey(Crypto.random, signingKey);
        Ed25519.generatePublicKey(signingKey, 0, trustedKey, 0);
        X25519.generatePrivateKey(Crypto.random, agreementKey);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on so the client can scan and connect.
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
    }

    /** Shows up in a scan for the button's service. */
    void advertise() {
        // Advertising data in the BLE AD format. It holds a flags entry (length 2, type 0x01,
        // value 0x06) and a 17-byte entry of type 0x07 with the 128-bit service UUID, low half
        // first as little-endian data requires: 5 + 16 = 21 bytes.
        ByteBuffer adv = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        adv.put(new byte[] {2, 0x01, 0x06, 17, 0x07});
        adv.putLong(FlicManager.SERVICE.getLeastSignificantBits()).putLong(FlicManager.SERVICE.getMostSignificantBits());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -50, 0));
    }

    /** Accepts the client's latest GATT connection and plays the session until it is quiet. */
    void accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Each connect makes a new BluetoothGatt, so the latest one is the one in use.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(FlicManager.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(FlicManager.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] fragment) {
                receive(fragment);
                return super.setValue(fragment);
            }
        });
        notifier = new BluetoothGattCharacteristic(FlicManager.NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifier.addDescriptor(new BluetoothGattDescriptor(FlicManager.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifier);
        shadowOf(gatt).addDiscoverableService(service);
        // Drops any half-received packet left from an earlier connection.
        partial = new byte[0];
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        pump();
    }

    /** Lets the client and the button talk until neither has more to say. */
    void pump() {
        // Idling lets the client run and write, which queues replies through receive. Those
        // replies are delivered, the client runs again, and the loop repeats while delivery
        // produced more.
        do {
            ShadowLooper.idleMainLooper();
            while (!outgoing.isEmpty())
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifier, outgoing.poll());
            ShadowLooper.idleMainLooper();
        } while (!outgoing.isEmpty());
    }

    private void receive(byte[] fragment) {
        partial = Crypto.append(partial, fragment, 1);
        // A first byte with its top bit set means more fragments follow, so the packet is handled
        // only at the last one.
        if ((fragment[0] & 0x80) != 0)
            return;
        byte[] packet = partial;
        partial = new byte[0];
        // The body after the opcode byte, read little-endian.
        ByteBuffer in = ByteBuffer.wrap(packet, 1, packet.length - 1).order(ByteOrder.LITTLE_ENDIAN);
        switch (packet[0]) {
            case 0: // a new session: who the button is
                sessionId = in.getInt();
                // A fresh nonce per session, sent unsigned at the end of the reply. The signature
                // covers the pairing data followed by the byte 2.
                Crypto.random.nextBytes(nonce);
                byte[] pairingData = Crypto.combine(address, Crypto.combine(new byte[] {0}, X25519Public()));
                byte[] signed = Crypto.combine(pairingData, new byte[] {2});
                byte[] signature = new byte[Ed25519.SIGNATURE_SIZE];
                Ed25519.sign(signingKey, 0, signed, 0, signed.length, signature, 0);
                send(0x25, false, op(0).putInt(sessionId).put(pairingData).put(signature).put(nonce));
                return;
            case 2: // pairing: the client's key
                byte[] clientKey = take(in, 32);
                byte[] clientNonce = take(in, 8);
                // The X25519 shared secret is hashed with the byte 2, both nonces and a zero byte,
                // and the MAC of nothing under that hash is the pairing secret. Bytes 4 to 19 are
                // stored as the pairing key under the secret's checksum, and bytes 0 to 15 key
                // this session.
                byte[] shared = new byte[32];
                X25519.scalarMult(agreementKey, 0, clientKey, 0, shared, 0);
                MessageDigest digest = Crypto.newDigest();
                digest.update(shared);
                digest.update((byte) 2);
                digest.update(nonce);
                digest.update(clientNonce);
                digest.update(new byte[1]);
                byte[] secret = Crypto.newMac(digest.digest()).doFinal(new byte[0]);
                pairings.put(Crypto.checksum(secret), Arrays.copyOfRange(secret, 4, 20));
                startSession(Arrays.copyOf(secret, 16));
                byte[] model = "F2".getBytes(StandardCharsets.UTF_8);
                byte[] label = name.getBytes(StandardCharsets.UTF_8);
                send(5, true, op(1).put((byte) 0).put(address).putInt(9).putShort((short) 870)
                        .put((byte) model.length).put(model).put((byte) label.length).put(label));
                return;
            case 1: // a paired client comes back
                int session = in.getInt();
                // The pairing id picks the stored key. The session key is the client's 7 bytes, a
                // zero byte and the button's new nonce, encrypted under that key.
                byte[] key = pairings.get(in.getInt());
                byte[] clientPart = take(in, 7);
                Crypto.random.nextBytes(nonce);
                startSession(Codec.crypt(Codec.schedule(key), Crypto.combine(Crypto.combine(clientPart, new byte[1]), nonce)));
                send(0x25, true, op(8).putInt(session).put(nonce));
                return;
            default:
                // Any other packet is a session request ending in a 5-byte MAC. It is checked with
                // direction 1 and the receive counter, which advances on every check; a wrong MAC
                // throws and fails the test.
                byte[] body = Arrays.copyOf(packet, packet.length - 5);
                if (!Arrays.equals(Codec.mac(schedule, 1, rxCounter++, body), Arrays.copyOfRange(packet, packet.length - 5, packet.length)))
                    throw new AssertionError("the client's MAC is wrong");
                requests.add((int) packet[0]);
                // The status reply carries eventIndex and clock, which the client takes as its
                // counter. The battery reading for 7 is only queued here, and the pump loop that
                // called receive delivers it.
                if (packet[0] == 9) // where the client stands: the log is up to date
                    send(5, true, op(10).putInt(eventIndex).putInt((int) clock).put((byte) 0).putInt(1));
                else if (packet[0] == 4) // the name
                    send(5, true, op(16).putInt(1).put((byte) 0).put(name.getBytes(StandardCharsets.UTF_8)));
                else if (packet[0] == 7) // the battery
                    battery(870);
                else if (packet[0] == 13) // the firmware version
                    send(5, true, op(5).putInt(9));
        }
    }

    private byte[] X25519Public() {
        byte[] key = new byte[32];
        X25519.scalarMultBase(agreementKey, 0, key, 0);
        return key;
    }

    private static byte[] take(ByteBuffer in, int count) {
        byte[] out = new byte[count];
        in.get(out);
        return out;
    }

    private void startSession(byte[] key) {
        schedule = Codec.schedule(key);
        txCounter = 0;
        rxCounter = 0;
    }

    /**
     * 200 bytes is room for every packet built here; send copies only up to the buffer's position.
     */
    private static ByteBuffer op(int opcode) {
        return ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN).put((byte) opcode);
    }

    /** Notifies a packet on the channel; a session packet gets its MAC. */
    private void send(int header, boolean mac, ByteBuffer packet) {
        // A session packet gets its MAC with direction 0 and the send counter; then the one-byte
        // header goes in front.
        byte[] data = Arrays.copyOf(packet.array(), packet.position());
        if (mac)
            data = Crypto.combine(data, Codec.mac(schedule, 0, txCounter++, data));
        outgoing.add(Crypto.combine(new byte[] {(byte) header}, data));
    }

    /** A press in the event log: flags 2 a click, 3 a hold, 11 a double click. */
    void press(int flags, boolean queued, long time) {
        // Each press takes the next event index; the time is sent as a 32-bit int.
        eventIndex++;
        send(5, true, op(12).putInt(eventIndex).put((byte) flags).put((byte) (queued ? 1 : 0)).putInt((int) time));
        pump();
    }

    /**
     * Only queues the packet; the caller runs pump.
     */
    void battery(int raw) {
        send(5, true, op(20).putShort((short) raw));
    }

    void rename(String newName) {
        name = newName;
        send(5, true, op(14).put(newName.getBytes(StandardCharsets.UTF_8)));
        pump();
    }

    /** A packet whose MAC is not the session's. */
    void forge() {
        // The five zero bytes sit where the MAC belongs, so the client's check fails; the event
        // index still advances.
        send(5, false, op(12).putInt(++eventIndex).put((byte) 3).put((byte) 0).putInt((int) clock).put(new byte[5]));
        pump();
    }
}
