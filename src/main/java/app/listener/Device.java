/*
 * Holds one button's identity and stored state, and runs its connection protocol in the inner
 * Protocol class. Incoming frames enter through receive, which reassembles them and dispatches on
 * opcode and handshake state. A new pairing runs a key exchange that derives session keys, and a
 * known pairing resumes from its stored session key. Once confirmed, the connection handles queued
 * button events, name, battery and firmware-update messages. Outgoing packets get a MAC from a
 * running counter, are split to fit the MTU and go to the Callbacks transport one frame at a time.
 * Results reach listeners through broadcaster and are persisted through owner.store.
 */
package app.listener;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import javax.crypto.Mac;

/** A button and its connection state. */
public class Device {
    /**
     * Supplies the scheduler, store, post queue, blocked flag and deviceKey that the protocol code
     * relies on.
     */
    Manager owner;
    String deviceId;
    String macAddress;
    String model;
    int firmwareVersion;
    /**
     * Volatile so that a name written while handling packets is visible to other threads that read
     * it.
     */
    volatile String name;

    boolean enabled;
    boolean unpaired;
    /**
     * Nonzero means a name sync is outstanding: requestInfo then sends a Sync instead of a
     * Request, and type-14 name info is ignored; setName and onName reset it to 0.
     */
    long pairingId;
    /**
     * statusA and offset are echoed to the button in Config and compared against each incoming
     * Sync to detect changes.
     */
    int statusA;
    int offset;
    /**
     * Low nine bits set, that is 511, sent as Config.channelMask.
     */
    short channelMask = (1 << 9) - 1;
    /**
     * Last counter reported by a Sync packet; getCounter returns it.
     */
    long counter;
    /**
     * Wall-clock milliseconds before which checkTimeout will not start a firmware check; its
     * initial 0 lets the first check run at once.
     */
    long retryAt;
    boolean active;
    /**
     * batteryLevel and batteryTime stay null while no reading is known.
     */
    Float batteryLevel;
    Long batteryTime;
    /**
     * Null until a pairing completes in HANDSHAKE0, and set back to null when the button reports
     * the pairing as removed.
     */
    SessionKeys session;
    /**
     * Null means no requirement; otherwise a HelloReply whose secure flag differs fails the
     * connection with error 12.
     */
    Boolean connectable;

    Runnable pendingTask;
    Runnable idleTask;
    boolean linked;

    Manager.Scheduler scheduler;

    Device(Manager owner, String deviceId) {
        this.owner = owner;
        this.deviceId = deviceId;
    }

    /**
     * One instance per connection attempt, with a fresh random session id; setMtu starts it, and
     * receive advances state through the constants below.
     */
    class Protocol {
        static final int INITIALIZING = 0;
        static final int HANDSHAKE0 = 1;
        static final int HANDSHAKE1 = 2;
        static final int CONFIRM = 3;
        static final int IDLE = 4;
        static final int HANDSHAKE2 = 5;
        static final int FAILED = 10;
        static final int CLOSED = 11;

        private Callbacks transport;

        /**
         * Holds one of the constants above; every receive branch first checks it, so a packet that
         * arrives in the wrong state is ignored.
         */
        private int state;
        /**
         * In plain mode frames carry no channel header and each frame is a whole packet.
         */
        private boolean plain;
        /**
         * Random per connection; replies that carry a different id are ignored.
         */
        private int sessionId;
        /**
         * The 7-byte client nonce from startHandshake, kept so it can be mixed into the resume key
         * when the type-8 reply arrives.
         */
        private byte[] nonce;
        private int mtu;
        /**
         * Channel number from the handshake reply; it is written as the header byte of every
         * outgoing frame and filters incoming fragments.
         */
        private int channel;
        /**
         * Reassembly buffer for fragments of the packet currently being received, without their
         * header bytes.
         */
        private byte[] pending;
        /**
         * True while a frame has been handed to the transport and sendNext has not yet found the
         * outbox empty.
         */
        private boolean sending;
        /**
         * Per-direction MAC sequence numbers; each computeMac call consumes one, so both sides
         * stay in step only if every MAC'd packet is sent or checked in order.
         */
        private long txCounter;
        private long rxCounter;
        /**
         * Key schedule used by Codec.mac, derived in the handshake either from the new digest or
         * from the stored session key.
         */
        private int[] keySchedule;
        /**
         * Hash of the shared secret, key index and both nonces; it keys every handshake MAC and
         * later produces the session id and key.
         */
        private byte[] digest;
        private boolean useSecure;
        /**
         * True when the connection resumed a stored session; this changes ping timing, Config
         * flags and battery handling.
         */
        private boolean hasKey;
        /**
         * Firmware update stage: 0 idle, 1 version awaited, 2 background lookup running, 3 start
         * sent, 4 transferring, 5 finished.
         */
        private int fwState;
        /**
         * The image is addressed in 4-byte words: firmwareOffset is the next word to send and
         * firmwareAcked the last word index the button confirmed.
         */
        private byte[] firmware;
        private int firmwareOffset;
        private int firmwareAcked;
        private boolean started;
        /**
         * requested marks a name or info request in flight, and pendingRequest records a name
         * request made meanwhile so onName can reissue it.
         */
        private boolean requested;
        private boolean pendingRequest;

        /**
         * Number of packets sent through enqueue still awaiting a reply that calls ackPacket;
         * drainQueue holds it at two or fewer.
         */
        private int inFlight;
        /**
         * queue holds packets waiting for a window slot; outbox holds framed bytes waiting for the
         * transport.
         */
        private Queue<OutPacket> queue = new LinkedList<>();
        private Queue<byte[]> outbox = new LinkedList<>();
        private Runnable timeoutTask;
        private Runnable pingTask;

        /**
         * transport must be non-null because send calls it directly.
         */
        Protocol(boolean plain, Callbacks transport) {
            this.sessionId = Crypto.random.nextInt();
            this.plain = plain;
            this.transport = transport;
        }

        /**
         * Sent when a stored session exists; the 7-byte random nonce is kept in the field, and
         * state HANDSHAKE1 then accepts only a type-8 resume reply or a type-6 ack.
         */
        private void startHandshake() {
            OutPacket.Hello hello = new OutPacket.Hello();
            hello.sessionId = sessionId;
            hello.keyId = session.keyId;
            nonce = hello.nonce = new byte[7];
            Crypto.random.nextBytes(hello.nonce);
            hello.counter = 0;
            hello.mode = 0;
            writeRaw(hello);
            state = HANDSHAKE1;
        }

        /**
         * Only one name request is sent at a time; a call made while one is outstanding sets
         * pendingRequest, and onName sends it when the current answer arrives.
         */
        private void requestName() {
            if (!requested) {
                enqueue(new OutPacket.Sync(pairingId, true, name));
                requested = true;
            } else {
                pendingRequest = true;
            }
        }

        /**
         * Appends a MAC over the whole serialized packet using the next txCounter value; it skips
         * the queue, so the packet takes no window slot.
         */
        private void sendPacket(OutPacket packet) {
            byte[] data = packet.toBytes();
            sendBytes(Crypto.combine(data, computeMac(data, true)));
        }

        /**
         * Packets sent this way count against the two-packet window and must be answered by a
         * reply that calls ackPacket, or later queued packets stall.
         */
        private void enqueue(OutPacket p) {
            queue.add(p);
            drainQueue();
        }

        /**
         * Lets at most two enqueued packets await replies; each ackPacket frees one slot and sends
         * the next.
         */
        private void drainQueue() {
            while (!queue.isEmpty() && inFlight < 2) {
                sendPacket(queue.remove());
                inFlight++;
            }
        }

        /**
         * Only one frame is with the transport at a time; later frames wait in outbox until
         * sendNext releases them in order.
         */
        public void send(byte[] data) {
            if (!sending) {
                sending = true;
                transport.onData(data);
            } else {
                outbox.add(data);
            }
        }

        /**
         * Passes the next waiting frame to the transport, or clears sending when none is left so
         * the next send goes straight through.
         */
        public void sendNext() {
            if (outbox.isEmpty()) {
                sending = false;
            } else {
                transport.onData(outbox.remove());
            }
        }

        /**
         * Runs after queued events are delivered; settings, info and Params go out before the ping
         * and the firmware timeout are scheduled.
         */
        private void initialize() {
            started = true;
            sendSettings();
            requestInfo();
            // Sent directly with sendPacket, so it takes no window slot.
            setParams(80, 90, 17, 800);
            if (hasKey) {
                sendPing();
            } else {
                schedulePing();
            }
            // A resumed session checks for firmware at once, and a fresh pairing waits 30000 ms
            // first.
            owner.scheduler.schedule(timeoutTask = new Runnable() {
                @Override public void run() {
                    timeoutTask = null;
                    checkTimeout();
                }
            }, hasKey ? 0 : 30000);
        }

        /**
         * Direction 1 uses and post-increments txCounter and direction 0 rxCounter, so two MACs
         * for the same packet would not match.
         */
        private byte[] computeMac(byte[] data, boolean send) {
            return Codec.mac(keySchedule, send ? 1 : 0, send ? txCounter++ : rxCounter++, data);
        }

        /**
         * With no stored session it announces the session id and waits in INITIALIZING for a
         * pairing reply; with one it sets hasKey and sends a Hello.
         */
        public void setMtu(int mtu) {
            this.mtu = mtu;
            if (session == null) {
                sendHelloAck();
            } else {
                hasKey = true;
                startHandshake();
            }
        }

        /**
         * Reassembles a fragmented packet, then picks a branch by opcode and state; any branch
         * that fails verification sets FAILED and reports an error code to listeners.
         */
        public void receive(byte[] frag) {
            try {
                int code;
                if (!plain) {
                    // A frame needs a header byte and at least one payload byte.
                    if (frag.length < 2) return;
                    // Header layout: low five bits carry the channel, 0x20 marks a first fragment,
                    // and a clear 0x80 bit marks the last fragment.
                    code = frag[0] & 0x1f;
                    boolean first = (frag[0] & 0x20) != 0;
                    boolean last = (frag[0] & 0x80) == 0;
                    // Drops a fragment that names another nonzero channel unless it is marked
                    // first, and drops any first-marked fragment once a channel is assigned.
                    if (code != 0 && code != channel && !first || first && channel != 0) return;
                    if (pending == null) {
                        pending = Arrays.copyOfRange(frag, 1, frag.length);
                    } else {
                        // The reassembled packet may not exceed 128 bytes; for example, 120
                        // buffered bytes plus a 10-byte fragment (9 payload bytes) gives 129, so
                        // the partial packet is discarded.
                        if (pending.length + frag.length - 1 > 128) {
                            pending = null;
                            return;
                        }
                        pending = Crypto.append(pending, frag, 1);
                    }
                    // Waits for more fragments until the last one arrives.
                    if (!last) return;
                } else {
                    pending = frag;
                    // A code of -1 is nonzero, so plain packets reach the post-handshake branch
                    // below.
                    code = -1;
                }
                // pending is cleared before parsing so that a parse exception cannot leave a stale
                // partial packet behind.
                byte[] packet = pending;
                pending = null;

                // packet keeps the opcode byte and is what the MACs cover; reply is the body after
                // the opcode.
                int pktType = (packet[0] & 0xff);
                byte[] reply = Arrays.copyOfRange(packet, 1, packet.length);
                log("Opcode " + pktType);

                // A scan listing this session's id ends the attempt with error 15 and passes 30000
                // to the transport's onProgress.
                if (pktType == 2 && (state == INITIALIZING || state == IDLE || state == HANDSHAKE1)) {
                    InPacket.Scan pkt = new InPacket.Scan(reply);
                    for (int i = 0; i < pkt.ids.length; i++)
                        if (pkt.ids[i] == sessionId) {
                            state = FAILED;
                            broadcaster.onConnectionFailed(Device.this, 15, 0);
                            transport.onProgress(30000);
                            return;
                        }
                } else if (pktType == 0 && (state == INITIALIZING || state == IDLE)) {
                    // Reply to a pairing request: it arrives in INITIALIZING for a new pairing, or
                    // in IDLE after a type-6 ack when a stored session is being confirmed.
                    InPacket.HelloReply pkt = new InPacket.HelloReply(reply);
                    if (sessionId != pkt.id) return;
                    channel = code;
                    String peer = Crypto.deviceIdOf(pkt.address);
                    // The reply must come from the expected device and match any required secure
                    // mode, or the attempt fails with error 12, extra 0.
                    if (!peer.equals(deviceId) ||
                        connectable != null && connectable != pkt.secure) {
                        state = FAILED;
                        broadcaster.onConnectionFailed(Device.this, 12, 0);
                        return;
                    }
                    useSecure = pkt.secure;
                    // 39 bytes: 6 address bytes, 1 secure-flag byte and the peer's 32-byte key,
                    // which Codec.matchKey checks against pkt.peerKey to get a key index.
                    byte[] pairingData = new byte[39];
                    System.arraycopy(pkt.address, 0, pairingData, 0, 6);
                    pairingData[6] = (byte) (pkt.secure ? 1 : 0);
                    System.arraycopy(pkt.key, 0, pairingData, 7, 32);
                    int index = Codec.matchKey(pkt.peerKey, pairingData);
                    if (index < 0) {
                        state = FAILED;
                        broadcaster.onConnectionFailed(Device.this, 12, 1);
                        return;
                    }
                    // A random 32-byte private value gives the public key sent to the button and,
                    // with the button's key, the shared secret.
                    byte[] keyPair = new byte[32];
                    Crypto.random.nextBytes(keyPair);
                    byte[] publicKey = Codec.publicKey(keyPair);
                    byte[] sharedKey = Codec.sharedSecret(pkt.key, keyPair);
                    byte[] connectionNonce = new byte[8];
                    Crypto.random.nextBytes(connectionNonce);
                    byte[] data = new byte[1];
                    // The digest covers the shared secret, key index, button nonce, local nonce
                    // and a single zero byte, in that order; the button must hash the same
                    // sequence.
                    MessageDigest finished = Crypto.newDigest();
                    finished.update(sharedKey);
                    finished.update((byte) index);
                    finished.update(pkt.nonce);
                    finished.update(connectionNonce);
                    finished.update(data);
                    digest = finished.digest();
                    // A new pairing proves the digest with a MAC over a fixed two-byte label and
                    // takes its key schedule from the first 16 bytes of the MAC over empty input.
                    if (state == INITIALIZING) {
                        transport.onFinish();
                        byte[] check = Crypto.newMac(digest).doFinal(new byte[] { 0x41, 0x54 });
                        OutPacket.Auth auth = new OutPacket.Handshake();
                        auth.clientKey = publicKey;
                        auth.nonce = connectionNonce;
                        auth.mac = Arrays.copyOf(check, 16);
                        writeRaw(auth);
                        // The MAC over empty input is computed again at the type-1 status reply,
                        // where it yields the new session id and key.
                        keySchedule = Codec.schedule(Arrays.copyOf(Crypto.newMac(digest).doFinal(new byte[]{}), 16));
                        state = HANDSHAKE0;
                    } else {
                        // An existing pairing instead proves it holds the stored key by MAC'ing a
                        // label, the key id and the key, then waits in HANDSHAKE2.
                        Mac mac = Crypto.newMac(digest);
                        mac.update(new byte[] { 0x50, 0x54 });
                        mac.update(Crypto.intBytes(session.keyId));
                        mac.update(session.key);
                        byte[] check = Arrays.copyOf(mac.doFinal(), 16);
                        OutPacket.Confirm confirm = new OutPacket.Confirm();
                        confirm.clientKey = publicKey;
                        confirm.nonce = connectionNonce;
                        confirm.keyId = session.keyId;
                        confirm.mac = check;
                        writeRaw(confirm);
                        state = HANDSHAKE2;
                    }
                } else if (state == HANDSHAKE1 && pktType == 8 && reply.length >= 17) {
                    // Resume reply: the key schedule comes from the stored key encrypting a
                    // 16-byte block of the 7-byte client nonce, one zero byte and the button's
                    // 8-byte nonce.
                    InPacket.Response pkt = new InPacket.Response(reply);
                    if (pkt.id != sessionId) return;
                    channel = code;
                    byte[] nonce2 = new byte[16];
                    System.arraycopy(nonce, 0, nonce2, 0, 7);
                    nonce2[7] = 0;
                    System.arraycopy(pkt.nonce, 0, nonce2, 8, 8);
                    keySchedule = Codec.schedule(Codec.crypt(Codec.schedule(session.key), nonce2));
                    // The last five bytes of a MAC'd packet are its MAC, checked against a MAC
                    // over everything before them, opcode included.
                    byte[] check = computeMac(Arrays.copyOf(packet, packet.length - 5), false);
                    if (!Arrays.equals(check, Arrays.copyOfRange(reply, reply.length - 5, reply.length))) {
                        state = FAILED;
                        broadcaster.onConnectionFailed(Device.this, 13, 0);
                        return;
                    }
                    state = CONFIRM;
                    sendConfig();
                } else if (state == HANDSHAKE1 && pktType == 6) {
                    // The button acknowledged without resuming, so the session id is re-announced
                    // and state moves to IDLE, letting the next HelloReply take the confirm path.
                    InPacket.Ack pkt = new InPacket.Ack(reply);
                    if (pkt.id != sessionId) return;
                    sendHelloAck();
                    state = IDLE;
                } else if (code != 0) {
                    if (state == HANDSHAKE0 && pktType == 1 && reply.length >= 22) {
                        // The first MAC'd reply of a new pairing; verifying it also advances
                        // rxCounter to match the button.
                        byte[] check = computeMac(Arrays.copyOf(packet, packet.length - 5), false);
                        if (!Arrays.equals(check, Arrays.copyOfRange(reply, reply.length - 5, reply.length))) {
                            state = FAILED;
                            broadcaster.onConnectionFailed(Device.this, 12, 3);
                            return;
                        }
                        InPacket.Status status = new InPacket.Status(reply);
                        // A rejection or a blocked owner only fails the pairing when
                        // status.pending is false.
                        if (!status.pending) {
                            if (status.rejected) {
                                state = FAILED;
                                broadcaster.onConnectionFailed(Device.this, 10, 0);
                                return;
                            }
                            if (owner.blocked) {
                                state = FAILED;
                                broadcaster.onConnectionFailed(Device.this, 11, 0);
                                return;
                            }
                        }
                        // Session id and key come from the same empty-input MAC that gave the key
                        // schedule: the id is its checksum and the key is bytes 4 to 19.
                        byte[] data = Crypto.newMac(digest).doFinal(new byte[] {});
                        int id = Crypto.checksum(data);
                        byte[] key = Arrays.copyOfRange(data, 4, 20);
                        macAddress = Crypto.toHex(status.address).toLowerCase();
                        model = status.model;
                        firmwareVersion = status.firmware;
                        name = status.name;
                        session = new SessionKeys(id, key);
                        connectable = useSecure;
                        // Raw battery value scaled as raw × 3.6 / 1024; for example, raw 853 gives
                        // about 3.0.
                        batteryLevel = status.rawBattery * 3.6f / 1024;
                        batteryTime = System.currentTimeMillis();
                        // The device is stored only after every identity field and the session are
                        // filled in.
                        owner.store.add(Device.this);

                        state = CONFIRM;
                        sendConfig();
                        transport.onStop();
                    } else if (state == HANDSHAKE0 && pktType == 3 && reply.length >= 1) {
                        // A failure result: code 1 reports error 50, code 0 reports error 12 with
                        // extra 2, and any other code is passed on as the extra with error 18.
                        InPacket.Result pkt = new InPacket.Result(reply);
                        state = FAILED;
                        if (pkt.code == 1) {
                            broadcaster.onConnectionFailed(Device.this, 50, 0);
                        } else if (pkt.code == 0) {
                            broadcaster.onConnectionFailed(Device.this, 12, 2);
                        } else {
                            broadcaster.onConnectionFailed(Device.this, 18, pkt.code);
                        }
                    } else if (state == HANDSHAKE2 && pktType == 4) {
                        // The button's MAC is compared with two candidates derived from the
                        // confirm value; a match with the empty-prefix candidate means the button
                        // no longer has this pairing.
                        InPacket.Mac pkt = new InPacket.Mac(reply);
                        state = FAILED;
                        Mac mac = Crypto.newMac(digest);
                        mac.update(new byte[] { 0x50, 0x54 });
                        mac.update(Crypto.intBytes(session.keyId));
                        mac.update(session.key);
                        byte[] check = Arrays.copyOf(mac.doFinal(), 16);
                        Mac removedMac = Crypto.newMac(digest);
                        removedMac.update(new byte[]{});
                        removedMac.update(check);
                        // Clearing the session and channel makes a later connection take the
                        // new-pairing path.
                        if (Arrays.equals(Arrays.copyOf(removedMac.doFinal(), 16), pkt.mac)) {
                            log("Pairing was not found in button, removing button...");
                            session = null;
                            unpaired = true;
                            channel = 0;

                            transport.onStart();
                            broadcaster.onPairingRemoved(Device.this);
                        } else {
                            // A match with the second, labelled candidate only gets logged; any
                            // other MAC is reported as error 12, extra 3.
                            Mac otherMac = Crypto.newMac(digest);
                            otherMac.update(new byte[] { 0x45, 0x58 });
                            otherMac.update(check);
                            boolean ex = Arrays.equals(Arrays.copyOf(otherMac.doFinal(), 16), pkt.mac);
                            log("Unexpected negative response: ex = " + ex);
                            if (!ex) {
                                broadcaster.onConnectionFailed(Device.this, 12, 3);
                            }
                        }
                    } else if (state == CONFIRM) {
                        // Every packet in CONFIRM must have its MAC verified, or rxCounter would
                        // fall out of step with the button.
                        if (reply.length < 5) return;
                        byte[] check = computeMac(Arrays.copyOf(packet, packet.length - 5), false);
                        if (!Arrays.equals(check, Arrays.copyOfRange(reply, reply.length - 5, reply.length))) {
                            // On a bad MAC a Nack is sent, which uses a txCounter value, and the
                            // connection fails with error 14, passing 5000 to onProgress.
                            sendPacket(new OutPacket.Nack());
                            state = FAILED;
                            broadcaster.onConnectionFailed(Device.this, 14, 0);
                            transport.onProgress(5000);
                            return;
                        }
                        reply = Arrays.copyOf(reply, reply.length - 5);

                        // Both sync forms answer a queued request; type 11 omits statusA, so the
                        // current value is appended to give Sync the same layout.
                        if (pktType == 10 || pktType == 11) {
                            ackPacket();
                            if (pktType == 11) {
                                reply = Crypto.combine(reply, Crypto.intBytes(statusA));
                            }
                            InPacket.Sync pkt = new InPacket.Sync(reply);
                            // An offset change alone is saved as state; a statusA change also
                            // clears active, drops a resumed session's battery reading and is
                            // saved as a counter update.
                            boolean changed = statusA != pkt.statusA;
                            boolean moved = offset != pkt.offset;
                            statusA = pkt.statusA;
                            offset = pkt.offset;
                            if (moved && !changed) {
                                owner.store.updateState(Device.this);
                            } else if (changed) {
                                active = false;
                                if (hasKey) {
                                    batteryLevel = null;
                                    batteryTime = null;
                                }
                                owner.store.updateCounter(Device.this);
                            }
                            // initialize runs only after the final sync packet, when pkt.more is
                            // false.
                            if (!pkt.more) initialize();
                            broadcaster.onCounterUpdated(Device.this, counter = pkt.counter);
                            // A fresh pairing passes on the battery level read from its status
                            // packet.
                            if (!hasKey && batteryLevel != null)
                                broadcaster.onBatteryReading(Device.this, new BatteryReading(batteryLevel, batteryTime));
                            if (!pkt.more)
                                broadcaster.onQueuedEventsDelivered(Device.this);
                        } else if (pktType == 12) {
                            // A batch of button event records, oldest first; the newest record's
                            // index is pkt.lastTime.
                            InPacket.Records pkt = new InPacket.Records(reply);
                            int curIndex = pkt.lastTime;
                            pkt.records[pkt.records.length - 1].index = curIndex;
                            // Walk backwards from the newest record to reconstruct each record's index
                            for (int i = pkt.records.length - 2; i >= 0; i--) {
                                InPacket.Record rec = pkt.records[i];
                                // Odd indices depend on the record's type, else the step is 1; for
                                // example, from index 9 (phase 1) a type-2 record gets 8 and any
                                // other type gets 7.
                                int phase = curIndex % 4;
                                if (phase != 0 && phase != 2) {
                                    int type = rec.flags >> 3 != 0 ? 0 : rec.flags & 3;
                                    if (phase == 1 ? type != 2 : type != 3) {
                                        curIndex -= 2;
                                    } else {
                                        curIndex--;
                                    }
                                } else {
                                    curIndex--;
                                }
                                rec.index = curIndex;
                            }

                            // fresh decides whether an Ack is sent for this batch, and long_
                            // whether initialize runs again.
                            boolean fresh = false, long_ = false;
                            for (InPacket.Record rec : pkt.records) {
                                offset = rec.index;
                                int type = rec.flags & 3;
                                boolean down, up, last, resent;
                                // Records with any bit above the low three set are type 0, with
                                // up, down and last decoded from the low three bits.
                                if (rec.flags >> 3 != 0) {
                                    down = (rec.flags & 2) != 0 && (rec.flags & 1) != 0;
                                    last = (rec.flags & 4) != 0;
                                    up = (rec.flags & 2) != 0 && (rec.flags & 1) == 0;
                                    type = 0;
                                    resent = false;
                                } else {
                                    down = false;
                                    last = false;
                                    up = false;
                                    // Flag value 7 marks a type-3 record as resent, which changes
                                    // the click-or-hold flag and skips the click-or-hold event.
                                    resent = rec.flags == 7;
                                }
                                // Each record type is turned into the matching set of listener
                                // callbacks, with its pressed, held and time values passed along.
                                if (type == 0) {
                                    broadcaster.onUpOrDown(Device.this, rec.pressed, rec.held && last && !up && !down, rec.time, true, false);
                                    if (!last) {
                                        broadcaster.onClickOrHold(Device.this, rec.pressed, rec.held && !up && !down, rec.time, true, false);
                                        if (up) {
                                            broadcaster.onSingleOrDoubleClickOrHold(Device.this, rec.pressed, false, rec.time, true, false, false);
                                        }
                                    }
                                    if (up) {
                                        broadcaster.onSingleOrDoubleClick(Device.this, rec.pressed, rec.held, rec.time, true, false);
                                    }
                                    if (down) {
                                        broadcaster.onSingleOrDoubleClick(Device.this, rec.pressed, false, rec.time, false, true);
                                        broadcaster.onSingleOrDoubleClickOrHold(Device.this, rec.pressed, rec.held, rec.time, false, true, false);
                                    }
                                } else if (type == 1) {
                                    broadcaster.onUpOrDown(Device.this, rec.pressed, rec.held, rec.time, false, true);
                                } else if (type == 2) {
                                    broadcaster.onSingleOrDoubleClick(Device.this, rec.pressed, false, rec.time, true, false);
                                    broadcaster.onSingleOrDoubleClickOrHold(Device.this, rec.pressed, rec.held, rec.time, true, false, false);
                                } else if (type == 3) {
                                    broadcaster.onClickOrHold(Device.this, rec.pressed, rec.held && resent, rec.time, false, true);
                                    if (!resent) {
                                        broadcaster.onSingleOrDoubleClickOrHold(Device.this, rec.pressed, rec.held, rec.time, false, false, true);
                                    }
                                }
                                // Only type 2 or a type 0 with up or down counts as fresh.
                                fresh |= type == 0 && (down || up) || type == 2;
                                if (rec.held) {
                                    broadcaster.onQueuedEventsDelivered(Device.this);
                                }
                                long_ |= rec.held;
                            }
                            owner.store.updateState(Device.this);

                            // The batch is acknowledged by its newest index with a direct send,
                            // outside the window.
                            if (fresh) sendPacket(new OutPacket.Ack(pkt.lastTime));
                            if (long_) initialize();
                        } else if (pktType == 15)
                            sendPacket(new OutPacket.Close());
                        else if (pktType == 5 && reply.length >= 4 && fwState == 1) {
                            ackPacket();
                            // Only accepted while fwState is 1, that is after checkTimeout
                            // enqueued its request.
                            InPacket.Version pkt = new InPacket.Version(reply);
                            // The local firmwareVersion shadows the field, which is why the field
                            // is written through Device.this.
                            int firmwareOld = firmwareVersion, firmwareVersion = pkt.version;
                            if (firmwareOld != firmwareVersion) {
                                Device.this.firmwareVersion = firmwareVersion;
                                owner.store.updateVersion(Device.this);
                            }

                            log("Firmware version: " + firmwareVersion);

                            // Begins the background firmware lookup and reports a version change.
                            checkFirmware(firmwareOld, firmwareVersion);
                        } else if (pktType == 18 && reply.length >= 4 && fwState == 3) {
                            ackPacket();
                            // A negative code means no update now, with a retry after 600000 ms
                            // (10 minutes); otherwise the code is the word offset to resume from.
                            InPacket.Code pkt = new InPacket.Code(reply);
                            if (pkt.code < 0) {
                                fwState = 0;
                                retryAt = System.currentTimeMillis() + 600000;
                                owner.store.saveState(Device.this);
                                checkTimeout();
                            } else {
                                firmwareOffset = firmwareAcked = pkt.code;
                                fwState = 4;
                                sendFirmwareChunks();
                            }
                        } else if (pktType == 19 && reply.length >= 4 && fwState == 4) {
                            InPacket.Index pkt = new InPacket.Index(reply);
                            // An index equal to the word count finishes the update, with the next
                            // check allowed after 60000 ms; index 0 drops the image and blocks
                            // checks for 86400000 ms (24 hours).
                            if ((firmwareAcked = pkt.index) == firmware.length / 4) {
                                log("FW update done");
                                sendPacket(new OutPacket.FirmwareDone(true));
                                fwState = 5;
                                retryAt = System.currentTimeMillis() + 60000;
                                owner.store.saveState(Device.this);
                            } else if (pkt.index == 0) {
                                firmware = null;
                                System.err.println("Invalid signature");
                                fwState = 0;
                                retryAt = System.currentTimeMillis() + 86400000;
                                owner.store.saveState(Device.this);
                                checkTimeout();
                            } else sendFirmwareChunks();
                        } else if (pktType == 20 && reply.length >= 2) {
                            ackPacket();
                            InPacket.Battery pkt = new InPacket.Battery(reply);
                            // Same scaling as the status packet; the ping that brought this
                            // reading is replaced by one three hours out.
                            batteryLevel = pkt.raw * 3.6f / 1024;
                            batteryTime = System.currentTimeMillis();
                            owner.store.updateBattery(Device.this);

                            log("Battery level: " + pkt.raw);
                            broadcaster.onBatteryReading(Device.this, new BatteryReading(batteryLevel, batteryTime));

                            schedulePing();
                        } else if (pktType == 16 && reply.length >= 6) {
                            ackPacket();
                            // Types 16 and 17 both deliver a name and go through onName.
                            InPacket.Name pkt = new InPacket.Name(reply);
                            log("Got name: " + pkt.name);
                            onName(pkt.name);
                        } else if (pktType == 17 && reply.length >= 6) {
                            ackPacket();
                            InPacket.Name pkt = new InPacket.Name(reply);
                            log("Name: " + pkt.name);
                            onName(pkt.name);
                        } else if (pktType == 14) {
                            // Name info only applies when no name sync is outstanding and the name
                            // differs.
                            if (pairingId == 0) {
                                InPacket.NameInfo info = new InPacket.NameInfo(reply);
                                if (!info.name.equals(name))
                                    setName(info.name);
                            }
                        } else if (pktType == 25) {
                            ackPacket();
                            // Marks the device active, which suppresses sendSettings, until a sync
                            // reports a statusA change.
                            active = true;
                            owner.store.markActive(Device.this);
                        }
                    }
                }
            } catch (InPacket.EndOfPacketException e) {
                // A truncated packet is dropped; the reassembly buffer was already cleared.
                log("Unexpected end of packet");
            }
        }

        /**
         * Frees one window slot and sends the next queued packet, if any.
         */
        private void ackPacket() {
            inFlight--;
            drainQueue();
        }

        private void sendSettings() {
            // Settings go only to firmware version 6 or later, and only while the device is not
            // active; durationSec is 86400.
            if (firmwareVersion >= 6 && !active) {
                OutPacket.Settings settings = new OutPacket.Settings();
                settings.notify = true;
                settings.slow = false;
                settings.fast = true;
                settings.window = 64;
                settings.timeoutMs = 1636;
                settings.silent = false;
                settings.durationSec = 24*60*60;
                enqueue(settings);
            }
        }

        /**
         * Schedules a ping 3 × 60 × 60000 = 10800000 ms (three hours) ahead, keeping the task so
         * cancelTasks can cancel it.
         */
        private void schedulePing() {
            owner.scheduler.schedule(pingTask = new Runnable() {
                @Override public void run() {
                    pingTask = null;
                    sendPing();
                }
            }, 3 * 60 * 60000);
        }

        private void sendPing() {
            enqueue(new OutPacket.Ping());
        }

        private void setParams(int ivlShort, int ivlLong, int latency, int timeout) {
            OutPacket.Params params = new OutPacket.Params();
            // Narrowed to short; initialize passes 80, 90, 17 and 800.
            params.minInterval = (short) ivlShort;
            params.maxInterval = (short) ivlLong;
            params.slaveLatency = (short) latency;
            params.supervision = (short) timeout;
            sendPacket(params);
        }

        private void sendConfig() {
            OutPacket.Config config = new OutPacket.Config();
            config.statusA = statusA;
            config.offset = offset;
            config.channelMask = channelMask;
            // A resumed session sets flags to 31 (low five bits), a new pairing 0; mask has the
            // low 20 bits set.
            config.flags = (hasKey ? 31 : 0);
            config.mask = (1 << 20) - 1;
            enqueue(config);
        }

        /**
         * Adds the channel header; a packet that fits mtu − 4 bytes goes as one frame, otherwise
         * it is cut into chunks with 0x80 set on all but the last.
         */
        private void sendBytes(byte[] data) {
            if (!plain) {
                if (mtu >= data.length + 4) {
                    byte[] out = new byte[data.length + 1];
                    out[0] = (byte) channel;
                    System.arraycopy(data, 0, out, 1, data.length);
                    send(out);
                } else {
                    int pos = 0;
                    while (pos < data.length) {
                        // For example, with mtu 23 and 40 bytes, chunks are 19, 19 and 2 bytes;
                        // the first two have 0x80 set because 23 + pos − 4 is 19 and 38, both
                        // under 40.
                        int cnt = Math.min(mtu - 4, data.length - pos);
                        byte[] out = new byte[cnt + 1];
                        out[0] = (byte) (channel | (mtu + pos - 4 < data.length ? 0x80 : 0));
                        System.arraycopy(data, pos, out, 1, cnt);
                        send(out);
                        pos += mtu - 4;
                    }
                }
            } else send(data);
        }

        private void sendFirmwareChunks() {
            // At most 512 words may be unacknowledged, sent in chunks of up to 30 words; for
            // example, 1000 words from 0 give seventeen 30-word chunks and one 2-word chunk,
            // stopping at word 512.
            while (firmwareOffset < firmware.length / 4 && firmwareOffset - firmwareAcked < 512) {
                int cnt = Math.min(Math.min(firmware.length / 4 - firmwareOffset, 30),
                        512 - (firmwareOffset - firmwareAcked));
                sendPacket(new OutPacket.FirmwareChunk(Arrays.copyOfRange(
                        firmware, firmwareOffset * 4, (firmwareOffset + cnt) * 4)));
                firmwareOffset += cnt;
            }
        }

        private void writeRaw(OutPacket pkt) {
            // Handshake packets go out without a MAC.
            sendBytes(pkt.toBytes());
        }

        private void requestInfo() {
            // Sets requested, so a requestName call made before the answer is deferred.
            if (pairingId == 0)
                enqueue(new OutPacket.Request());
            else
                enqueue(new OutPacket.Sync(pairingId, false, name));
            requested = true;
        }

        private void sendHelloAck() {
            // Puts the state back to INITIALIZING; the type-6 path overrides that with IDLE right
            // after.
            writeRaw(new OutPacket.SessionInit(sessionId));
            state = INITIALIZING;
        }

        /**
         * A deferred request takes priority: the reply is discarded and the request reissued, so
         * the newer name sync wins.
         */
        private void onName(final String name) {
            requested = false;
            if (pendingRequest) {
                pendingRequest = false;
                requestName();
            } else {
                if (!name.equals(Device.this.name)) {
                    setName(name);
                } else {
                    pairingId = 0;
                    owner.store.updateName(Device.this);
                }
            }
        }

        /**
         * Clears any outstanding sync, saves the name and notifies listeners.
         */
        private void setName(final String name) {
            pairingId = 0;
            Device.this.name = name;
            owner.store.updateName(Device.this);

            broadcaster.onNameUpdated(Device.this, name);
        }

        /**
         * fwState 2 blocks further checks while Crypto.exchange runs on its own thread, and the
         * result is handled back on the owner's posted thread.
         */
        private void checkFirmware(int firmwareOld, final int firmwareVersion) {
            fwState = 2;
            new Thread(new Runnable() {
                @Override public void run() {
                    final Crypto.Result result = Crypto.exchange(owner.deviceKey, macAddress, firmwareVersion);
                    owner.post(new Runnable() {
                        @Override public void run() {
                            // The result is discarded if the connection left CONFIRM, for example
                            // after cancelTasks, or if the firmware stage changed meanwhile.
                            if (state == CONFIRM && fwState == 2) {
                                // A payload under 1000 bytes counts as no update, with a retry
                                // after 1440 minutes.
                                if (result.value != null && ((byte[]) result.value).length < 1000) {
                                    result.value = null;
                                    result.extra = 1440;
                                }
                                if (result.value == null) {
                                    fwState = 0;
                                    // extra is in minutes: 60000 × 1440 = 86400000 ms.
                                    retryAt = System.currentTimeMillis() + 60000L * (Integer) result.extra;
                                    owner.store.saveState(Device.this);
                                    checkTimeout();
                                    return;
                                }
                                // First 8 bytes are the signature and the rest the image; fwState
                                // goes to 0 first so startFirmwareUpdate's guard lets it through.
                                byte[] sig = Arrays.copyOf((byte[]) result.value, 8);
                                byte[] fw = Arrays.copyOfRange((byte[]) result.value, 8, ((byte[]) result.value).length);
                                fwState = 0;
                                startFirmwareUpdate(fw, sig);
                            }
                        }
                    });
                }
            }).start();

            if (firmwareOld != firmwareVersion)
                broadcaster.onFirmwareVersionUpdated(Device.this, firmwareVersion);
        }

        /**
         * Runs only while no firmware step is active; once retryAt has passed it asks for the
         * version (stage 1), otherwise it replaces any pending timer with one for the remaining
         * time.
         */
        private void checkTimeout() {
            if (fwState != 0) return;

            long now = System.currentTimeMillis();
            if (now >= retryAt) {
                fwState = 1;
                enqueue(new OutPacket.Disconnect());
            } else {
                if (timeoutTask != null)
                    owner.scheduler.cancel(timeoutTask);

                long timeUntilRetry = retryAt - now;
                owner.scheduler.schedule(timeoutTask = new Runnable() {
                    @Override public void run() {
                        timeoutTask = null;
                        checkTimeout();
                    }
                }, timeUntilRetry);
            }
        }

        /**
         * The image length is sent as a count of 4-byte words, so it is expected to be a multiple
         * of four; the button's type-18 reply starts the transfer.
         */
        public void startFirmwareUpdate(byte[] fw, byte[] sig) {
            if (fwState != 0) return;
            firmware = fw;
            enqueue(new OutPacket.FirmwareStart(fw.length / 4, sig, 60));
            fwState = 3;
        }

        /**
         * Setting CLOSED also makes any pending firmware lookup result be ignored.
         */
        public void cancelTasks() {
            state = CLOSED;
            if (timeoutTask != null) {
                owner.scheduler.cancel(timeoutTask);
                timeoutTask = null;
            }
            if (pingTask != null) {
                owner.scheduler.cancel(pingTask);
                pingTask = null;
            }
        }
    }

    /**
     * Listener changes are posted to the owner's thread, the same thread the listeners are
     * iterated on, so they never change mid-dispatch.
     */
    public void addListener(final ButtonListener listener) {
        owner.post(new Runnable() {
            @Override public void run() {
                listeners.add(listener);
            }
        });
    }
    void clearListeners() {
        owner.post(new Runnable() {
            @Override public void run() {
                listeners.clear();
            }
        });
    }
    /**
     * Fans each callback out to every registered listener in order; it reads listeners only when
     * called, so the field's later declaration is fine.
     */
    final ButtonListener broadcaster = new ButtonListener() {
        @Override
        public void onClickOrHold(Device button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isSingleClick, boolean isDoubleClick) {
            for (ButtonListener listener : (Iterable<ButtonListener>) listeners) listener.onClickOrHold(button, wasQueued, lastQueued, timestamp, isSingleClick, isDoubleClick);
        }

        @Override
        public void onUpOrDown(Device button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isSingleClick, boolean isDoubleClick) {
            for (ButtonListener listener : (Iterable<ButtonListener>) listeners) listener.onUpOrDown(button, wasQueued, lastQueued, timestamp, isSingleClick, isDoubleClick);
        }

        @Override
        public void onSingleOrDoubleClickOrHold(Device button, boolean wasQueued, boolean timeout, long timestamp, boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
            for (ButtonListener listener : (Iterable<ButtonListener>) listeners) listener.onSingleOrDoubleClickOrHold(button, wasQueued, timeout, timestamp, isSingleClick, isDoubleClick, isHold);
        }

        @Override
        public void onSingleOrDoubleClick(Device button, boolean wasQueued, boolean timeout, long timestamp, boolean isSingleClick, boolean isDoubleClick) {
            for (ButtonListener listener : (Iterable<ButtonListener>) listeners) listener.onSingleOrDoubleClick(button, wasQueued, timeout, timestamp, isSingleClick, isDoubleClick);
        }

        @Override
        public void onNameUpdated(Device button, String newName) {
            for (ButtonListener listener : (Iterable<ButtonListener>) listeners) listener.onNameUpdated(button, newName);
        }

        @Override
        public void onFirmwareVersionUpdated(Device button, int version) {
            for (ButtonListener listener : (Iterable<ButtonListener>) listeners) listener.onFirmwareVersionUpdated(button, version);
        }

        @Override
        public void onConnectionFailed(Device button, int error, int extra) {
            for (ButtonListener listener : (Iterable<ButtonListener>) listeners) listener.onConnectionFailed(button, error, extra);
        }

        @Override
        public void onDisconnected(Device button) {
            for (ButtonListener listener : (Iterable<ButtonListener>) listeners) listener.onDisconnected(button);
        }

        @Override
        public void onConnected(Device button) {
            for (ButtonListener listener : (Iterable<ButtonListener>) listeners) listener.onConnected(button);
        }

        @Override
        public void onBatteryReading(Device button, BatteryReading reading) {
            for (ButtonListener listener : (Iterable<ButtonListener>) listeners) listener.onBatteryReading(button, reading);
        }

        @Override
        public void onCounterUpdated(Device button, long counter) {
            for (ButtonListener listener : (Iterable<ButtonListener>) listeners) listener.onCounterUpdated(button, counter);
        }

        @Override
        public void onQueuedEventsDelivered(Device button) {
            for (ButtonListener listener : (Iterable<ButtonListener>) listeners) listener.onQueuedEventsDelivered(button);
        }

        @Override
        public void onPairingRemoved(Device button) {
            for (ButtonListener listener : (Iterable<ButtonListener>) listeners) listener.onPairingRemoved(button);
        }
    };
    private ListenerList listeners = new ListenerList();

    public long getCounter() {
        return counter;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Stored pairing credentials: keyId is the checksum and key the 16 bytes derived at the end of
     * a new pairing.
     */
    static class SessionKeys {
        public int keyId;
        public byte[] key;

        public SessionKeys(int keyId, byte[] key) {
            this.keyId = keyId;
            this.key = key;
        }
    }

    /**
     * Routes protocol log lines to print.
     */
    static void log(String msg) {
        print(msg);
    }

    @Override
    public String toString() {
        return getDeviceId();
    }

    // Log output is discarded.
    static private void print(String msg) {
    }

    /**
     * Connecting is delegated to the owner, which receives this device.
     */
    public void connect() {
        owner.connect(this);
    }
}
