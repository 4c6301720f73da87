package it.aldea.verticalman.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import app.util.StringUtils;

import app.monitor.BleUuids;

import java.util.ArrayList;
import java.util.Timer;
import java.util.UUID;

import app.config.AppLogger;

import base.BaseService;

/**
 * Base service for one BLE GATT connection. Call initialize() before connect(),
 * readCharacteristic() or setNotification(), or they log a warning and do nothing.
 */
public abstract class BaseBleService extends BaseService {

    // Reference to the BLUETOOTH Manager
    private BluetoothManager bluetoothManager;
    // Reference to the BLUETOOTH Adapter
    private BluetoothAdapter bluetoothAdapter;
    protected AppLogger logger;
    /**
     * Non-null from a successful connectGatt until closeGatt().
     */
    protected BluetoothGatt bluetoothGatt;

    protected BluetoothGattCallback gattCallback;

    protected static final UUID HEART_RATE_UUID = UUID.fromString(BleUuids.heartRateMeasurementUuid);

    // states of BLE Connection
    protected int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    protected int characteristicCount;
    protected int descriptorIndex = 0;

    // Device Address
    private String deviceAddress;
    private StringBuffer buffer = new StringBuffer();
    private String pendingData = "";

    /**
     * Queue used for writes to incoming characteristic sequenced
     */
    protected ArrayList completedWrites = new ArrayList();
    protected ArrayList pendingWrites = new ArrayList();



    private int sequenceNumber = 0;
    private int reserveCount = 0;

    private boolean isBusy = false;

    private Timer timer = new Timer();

    /**
     * Closes the GATT client and releases its resources.
     */
    public void closeGatt() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result is reported asynchronously
     * for onConnectionStateChange(BluetoothGatt, int, int)
     */
    public boolean connect(final String address) {
        boolean completedConnection = true;
        try {
            if (bluetoothAdapter == null || StringUtils.isBlank(address)) {
                logger.warn("BluetoothAdapter not initialized or unspecified address.");
                completedConnection = false;
                return false;
            }

            // Previously connected device.  Try to reconnect.
            if (deviceAddress != null && address.equals(deviceAddress)
                    && bluetoothGatt != null) {
                logger.debug("Trying to use an existing mBluetoothGatt for connection.");
                if (bluetoothGatt.connect()) {
                    connectionState = BluetoothProfile.STATE_CONNECTING;
                    completedConnection = true;
                    return true;
                } else {
                    completedConnection = false;
                    return false;
                }
            }


            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                logger.warn("Device not found.  Unable to connect.");
                completedConnection = false;
                return false;
            }
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            if (bluetoothGatt != null)
                bluetoothGatt.close();
            bluetoothGatt = device.connectGatt(this, false, gattCallback);
            logger.debug("Trying to create a new connection.");
            deviceAddress = address;
            // The state becomes CONNECTED only when the callback reports it.
            connectionState = BluetoothProfile.STATE_CONNECTING;
        } catch (Exception e) {
            logger.error(e);
        }
        return completedConnection;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The connection result is reported asynchronously
     * for onConnectionStateChange(BluetoothGatt, int, int)
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            logger.warn("BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                logger.error("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The adapter is fetched again on each call, even when the manager was cached.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            logger.error("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Returns a boolean indicating if the GATT connection is established.
     */
    public boolean isConnected() {
        // Only the callback sets STATE_CONNECTED. Requests in flight report false here.
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isBusy() {
        return isBusy;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger = new AppLogger(this, "BleService");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that
        // BluetoothGatt.close() is called to ensure that
        // resources are released properly.
        closeGatt();
        return super.onUnbind(intent);
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported asynchronously
     * for onCharacteristicRead(BluetoothGatt, BluetoothGattCharacteristic, int)
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            logger.warn("BluetoothAdapter not initialized");
            return;
        }

        // Android allows one outstanding GATT operation. A read issued while another is pending
        // returns false and is dropped.
        bluetoothGatt.readCharacteristic(characteristic);
    }

    protected void broadcastCommand(int cmdId, String param) {
        Intent i= new Intent("it.aldea.verticalman.INTENT_SEND_SERVICE_COMMAND");
        i.putExtra("cmdId", cmdId);
        i.putExtra("param", param);
        sendIntent(i);
    }

    /**
     * Moves the oldest pending write to completedWrites. Does nothing on an empty queue.
     */
    protected void advanceWriteQueue() {
        /** Dequeue the last write success */
        if (pendingWrites.size() > 0) {
            completedWrites.add(pendingWrites.get(0));
            pendingWrites.remove(0);
        }
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    public void setNotification(BluetoothGattCharacteristic characteristic,
                                boolean enabled) {
        try {
            if (bluetoothAdapter == null || bluetoothGatt == null) {
                logger.warn("BluetoothAdapter not initialized");
                return;
            }
            // This only enables local delivery. The remote device sends notifications only after
            // the client config descriptor is written below.
            bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            // Only the heart rate characteristic gets the descriptor write. A missing descriptor
            // throws, and the catch logs it.
            if (HEART_RATE_UUID.equals(characteristic.getUuid())) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                        UUID.fromString(BleUuids.clientConfigUuid));
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                bluetoothGatt.writeDescriptor(descriptor);
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    protected void setBusy(boolean b) {
        this.isBusy = b;
    }
}
