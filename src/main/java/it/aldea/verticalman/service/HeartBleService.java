/*
 * Bound service that talks to a BLE heart rate sensor through BaseBleService and rebroadcasts each
 * reading as service command 20, with the beats per minute as text. Clients bind through
 * LocalBinder and call the inherited initialize and connect. The GATT callback built in onCreate
 * then discovers services, finds the heart rate measurement characteristic, reads it if it is
 * readable and enables notifications if it notifies. Readings arrive through onCharacteristicRead
 * and onCharacteristicChanged, and readHeartRate decodes both. The command receiver registered in
 * onCreate only logs what it receives.
 */
package it.aldea.verticalman.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.util.StringUtils;

import app.monitor.BleUuids;

import java.util.List;
import java.util.UUID;

public class HeartBleService extends BaseBleService {

    /**
     * Indexed by the cmdId extra in commandReceiver, where 0 is the default when the extra is
     * absent. Any id other than 0 or 1 throws ArrayIndexOutOfBoundsException, which the receiver
     * catches and logs.
     */
    public static String[] commandNames = {"", "GET_HEART_RATE"};
    /**
     * Set during service discovery to the heart rate measurement characteristic. It is not
     * cleared, so it keeps a previous match if a later discovery finds none.
     */
    private BluetoothGattCharacteristic measurementCharacteristic;
    /**
     * Characteristic whose notifications are currently enabled, tracked so that a readable
     * measurement can have the earlier notification switched off before it is read.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;

    private final IBinder binder = new LocalBinder();

    public void drainWrites() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        //register for internal broadcast
        registerActionReceiver(commandReceiver, "it.aldea.verticalman.service.HeartBleService.ACTION_COMMAND");

        // Must be assigned before connect, because connect passes gattCallback to connectGatt;
        // building it in onCreate ensures it exists before any bound client can call connect.
        gattCallback = new BluetoothGattCallback() {

            private void advanceDescriptor(int descriptorIndex) {

            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

                // Notifications for any enabled characteristic land here without a UUID check;
                // this service only enables notifications on the measurement characteristic.
                int heartRate = readHeartRate(characteristic);
                // Command id 20 carries the rate as a decimal string in the param extra, sent
                // through broadcastCommand's INTENT_SEND_SERVICE_COMMAND action.
                broadcastCommand(20, Integer.toString(heartRate));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
                // Failed reads are dropped without logging, and a successful read of any other
                // characteristic is ignored.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Only the heart rate measurement is forwarded
                    if (HEART_RATE_UUID.equals(characteristic.getUuid())) {
                        int heartRate = readHeartRate(characteristic);
                        broadcastCommand(20, Integer.toString(heartRate));
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);

                try {

                    // A null value makes valueUsed.length throw below; the catch logs the
                    // exception and skips the queue update.
                    byte[] valueUsed = characteristic.getValue();
                    String dataUsed = characteristic.getStringValue(0);

                    logger.debug("onCharacteristicWrite value:" + dataUsed);
                    logger.debug("onCharacteristicWrite value(byte length):" + valueUsed.length);

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        {
                            // On success the busy flag is cleared and the head of pendingWrites
                            // moves to completedWrites. A failed write leaves both the flag and
                            // the queue unchanged.
                            if (isBusy())
                                setBusy(false);

                            advanceWriteQueue();
                            if (pendingWrites.size() > 0) {
                                drainWrites();
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                try {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        connectionState = BluetoothProfile.STATE_CONNECTED;
                        logger.info("Connected to GATT server.");
                        // Service discovery starts as soon as the link is up, and its outcome
                        // arrives later in onServicesDiscovered. The call goes through the
                        // bluetoothGatt field rather than the gatt argument.
                        logger.info("Attempting to start service discovery:" +
                                bluetoothGatt.discoverServices());

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Only the state changes here; the GATT object is kept, so a later connect
                        // to the same address reuses it. Intermediate states such as connecting
                        // are ignored.
                        connectionState = BluetoothProfile.STATE_DISCONNECTED;
                        logger.info("Disconnected from GATT server.");
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    try {
                        // After the client configuration descriptor is written, its enable or
                        // disable bytes are copied into the owning characteristic and written to
                        // the device; that write reports back through onCharacteristicWrite.
                        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

                        characteristic.setValue(descriptor.getValue());

                        gatt.writeCharacteristic(characteristic);

                        // descriptorIndex counts up to characteristicCount, which is the
                        // characteristic total minus two from onServicesDiscovered. For example,
                        // four characteristics give a limit of 2, so the index goes 0 to 1 to 2
                        // and then stops. It is not reset here.
                        if (descriptorIndex < characteristicCount) {
                            descriptorIndex++;
                            advanceDescriptor(descriptorIndex);
                        }
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                try {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        BluetoothGattService gattService = gatt.getService(UUID.fromString(BleUuids.heartRateServiceUuid));
                        if (gattService == null) {
                            // When the heart rate service is absent, the connection stays open but
                            // no reads or notifications are set up.
                            return;
                        }

                        final List<BluetoothGattCharacteristic> charList = gattService.getCharacteristics();

                        // With three characteristics this is 1; with two or fewer it is zero or
                        // negative, so the descriptor-index step in onDescriptorWrite never runs.
                        characteristicCount = charList.size() - 2;

                        // The scan continues after a match, so the last characteristic with the
                        // measurement UUID is the one kept.
                        for (int i = 0; i < charList.size(); i++) {
                            UUID thisCharid = charList.get(i).getUuid();
                            if (thisCharid.equals(UUID.fromString(BleUuids.heartRateMeasurementUuid))) {
                                measurementCharacteristic = charList.get(i);
                            }
                        }

                        if (measurementCharacteristic != null) {

                            int rxChar = measurementCharacteristic.getProperties();

                            // A readable measurement gets an immediate read, which yields a first
                            // value through onCharacteristicRead. Any characteristic with
                            // notifications still on is switched off and forgotten first.
                            if ((rxChar & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                                if (notifyCharacteristic != null) {
                                    setNotification(notifyCharacteristic, false);
                                    notifyCharacteristic = null;
                                }
                                readCharacteristic(measurementCharacteristic);
                            }

                            // For this UUID, setNotification also writes the client configuration
                            // descriptor, and processing continues in onDescriptorWrite.
                            if ((rxChar & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                notifyCharacteristic = measurementCharacteristic;
                                setNotification(measurementCharacteristic, true);
                            }
                        }
                    } else {
                        logger.warn("onServicesDiscovered received: " + status);
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
            }

        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private int readHeartRate(BluetoothGattCharacteristic characteristic) {
        // Bit 0 of the flags byte selects the width: set means a 16-bit little-endian value at
        // offset 1, clear means 8 bits. For example, flags 0x01 with bytes 0x2C 0x01 gives 300,
        // and flags 0x00 with 0x48 gives 72.
        int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int format;
        if ((flag & 0x01) != 0) {
            format = BluetoothGattCharacteristic.FORMAT_UINT16;
        } else {
            format = BluetoothGattCharacteristic.FORMAT_UINT8;
        }

        return characteristic.getIntValue(format, 1);
    }

    /**
     * BroadcastReceiver used to listen for commands sent to this service
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int cmd = intent.getIntExtra("cmdId", 0);
                String[] param = new String[]{""};

                // The parameter is split on semicolons; a blank or absent parameter leaves a
                // single empty entry, so the join below always has something to print.
                if (intent.hasExtra("param") && !StringUtils.isBlank(intent.getStringExtra("param")) && intent.getStringExtra("param").length() > 0)
                    param = intent.getStringExtra("param").split(";");

                logger.info("ACTION_COMMAND received " + commandNames[cmd] + " " + StringUtils.joinWithComma(param));

            } catch (Exception e) {
                Log.e("mCommandReceiver", "Error managing Command ", e);
            }
        }
    };

    /**
     * Returned from onBind. A client in the same process casts the IBinder to LocalBinder;
     * getService is package-private, so only classes in this package can reach the service this
     * way.
     */
    public class LocalBinder extends Binder {
        HeartBleService getService() {
            // Return this instance of HeartBleService so clients can call public methods
            return HeartBleService.this;
        }
    }
}
