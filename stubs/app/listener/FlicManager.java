package app.listener;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the panic button client library's manager, which can't be had here. It pairs
 * buttons found by a Bluetooth LE scan, connects paired ones, and carries each button session
 * (Device.Protocol) over GATT: it writes each fragment the session hands it, tells the session
 * when a write is done, and feeds it the button's notifications.
 */
public class FlicManager extends Manager {
    /** The button's GATT service, the characteristic written to it and the one it notifies on. */
    static final UUID SERVICE = UUID.fromString("5b3a0001-7d2e-4c4f-9a61-0e8f2c6d1b90");
    static final UUID WRITE = UUID.fromString("5b3a0002-7d2e-4c4f-9a61-0e8f2c6d1b90");
    static final UUID NOTIFY = UUID.fromString("5b3a0003-7d2e-4c4f-9a61-0e8f2c6d1b90");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static FlicManager instance;

    private final Context context;
    private final List<Device> devices;
    private final HashMap<String, Link> links = new HashMap<>();
    private FlicButtonListener pairingListener;
    private ScanCallback scanCallback;

    private FlicManager(Context context, Handler handler) {
        super(context, handler);
        this.context = context;
        this.devices = store.load(this);
    }

    public static synchronized void init(Context context, Handler handler) {
        instance = new FlicManager(context.getApplicationContext(), handler);
    }

    /** @throws IllegalStateException before init */
    public static synchronized FlicManager getInstance() {
        if (instance == null)
            throw new IllegalStateException("FlicManager is not initialized");
        return instance;
    }

    public static synchronized FlicManager getInstance(Context context, Handler handler) {
        if (instance == null)
            init(context, handler);
        return instance;
    }

    /** The paired buttons. */
    public List<Device> getButtons() {
        return new ArrayList<>(devices);
    }

    public List<Device> getDevices() {
        return getButtons();
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Scans for a button to pair, and tells the listener how the pairing goes. */
    public void setListener(FlicButtonListener listener) {
        stop();
        pairingListener = listener;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                post(new Runnable() {
                    @Override public void run() {
                        found(result.getDevice());
                    }
                });
            }
        };
        adapter().getBluetoothLeScanner().startScan(
                Collections.singletonList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE)).build()),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    }

    /** Stops looking for buttons to pair. */
    public void stop() {
        if (scanCallback != null && adapter().getBluetoothLeScanner() != null)
            adapter().getBluetoothLeScanner().stopScan(scanCallback);
        scanCallback = null;
    }

    private void found(BluetoothDevice found) {
        String deviceId = found.getAddress();
        if (scanCallback == null || links.containsKey(deviceId))
            return;
        for (Device device : devices)
            if (device.deviceId.equals(deviceId))
                return;
        final Device device = new Device(this, deviceId);
        final FlicButtonListener listener = pairingListener;
        device.addListener(new FlicButtonListener() {
            @Override
            public void onConnectionFailed(Device button, int error, int extra) {
                // the pairing is over: it is tried again from the start
                stop();
                Link link = links.remove(button.deviceId);
                if (link != null)
                    link.close();
                listener.onPairingResult(error, extra, button);
            }
        });
        new Link(device, found, false);
    }

    @Override
    void connect(Device device) {
        if (!links.containsKey(device.deviceId))
            new Link(device, adapter().getRemoteDevice(device.deviceId), true);
    }

    /** Forgets a paired button and ends its connection. */
    public void removeDevice(Device device) {
        devices.remove(device);
        store.remove(device);
        device.clearListeners();
        Link link = links.remove(device.deviceId);
        if (link != null)
            link.close();
    }

    /** One GATT connection to a button, carrying its session. */
    private class Link extends BluetoothGattCallback implements Callbacks {
        private final Device device;
        private final Device.Protocol protocol;
        private final BluetoothGatt gatt;
        private BluetoothGattCharacteristic writer;
        private long retryDelay = -1;

        Link(Device device, BluetoothDevice button, boolean autoConnect) {
            this.device = device;
            links.put(device.deviceId, this);
            protocol = device.new Protocol(false, this);
            gatt = button.connectGatt(context, autoConnect, this, BluetoothDevice.TRANSPORT_LE);
        }

        void close() {
            protocol.cancelTasks();
            gatt.disconnect();
            gatt.close();
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                post(new Runnable() {
                    @Override public void run() {
                        disconnected();
                    }
                });
            }
        }

        private void disconnected() {
            protocol.cancelTasks();
            gatt.close();
            if (links.get(device.deviceId) != this)
                return;
            links.remove(device.deviceId);
            device.broadcaster.onDisconnected(device);
            // a paired button is connected again when it is back, or after the session's pause
            if (devices.contains(device))
                scheduler.schedule(new Runnable() {
                    @Override public void run() {
                        if (devices.contains(device))
                            connect(device);
                    }
                }, Math.max(retryDelay, 0));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g.getService(SERVICE) == null) {
                g.disconnect();
                return;
            }
            writer = g.getService(SERVICE).getCharacteristic(WRITE);
            BluetoothGattCharacteristic notifier = g.getService(SERVICE).getCharacteristic(NOTIFY);
            g.setCharacteristicNotification(notifier, true);
            g.writeDescriptor(notifier.getDescriptor(CLIENT_CONFIG), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            g.requestMtu(140);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, final int mtu, int status) {
            post(new Runnable() {
                @Override public void run() {
                    device.broadcaster.onConnected(device);
                    protocol.setMtu(mtu);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            post(new Runnable() {
                @Override public void run() {
                    protocol.sendNext();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, final byte[] value) {
            post(new Runnable() {
                @Override public void run() {
                    protocol.receive(value);
                }
            });
        }

        /** A fragment to write. */
        @Override
        public void onData(byte[] data) {
            gatt.writeCharacteristic(writer, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }

        /** The button was proved genuine: the pairing goes on. */
        @Override
        public void onFinish() {
            if (pairingListener != null)
                pairingListener.onConnected();
        }

        /** The button is paired and stored. */
        @Override
        public void onStop() {
            devices.add(device);
            device.clearListeners();
            FlicButtonListener listener = pairingListener;
            stop();
            if (listener != null) {
                listener.onPairingResult(0, 0, device);
                listener.onButtonPaired(device);
                listener.onButtonPairedByName(device.name);
            }
        }

        /** The button no longer knows this pairing. */
        @Override
        public void onStart() {
            devices.remove(device);
            store.remove(device);
        }

        /** The session failed: end the connection, and try again after the given pause. */
        @Override
        public void onProgress(int delayMs) {
            retryDelay = delayMs;
            gatt.disconnect();
        }
    }
}
