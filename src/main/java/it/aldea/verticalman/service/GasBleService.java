/*
 * Manages one Bluetooth LE GATT connection to a gas device. initialize must succeed before
 * connect; after connecting, gattCallback discovers a service, records four characteristics and
 * enables their notifications two at a time, each batch started by a successful descriptor write.
 * Commands arrive as broadcasts in commandReceiver, CommandBuilder turns them into a queue of byte
 * arrays, and they are written one at a time, each successful write starting the next while a 3 s
 * timer retries stalls. Incoming chunks are joined until one ends in byte 4, and replies and
 * connection changes go out through sendCommandEvent.
 */
package it.aldea.verticalman.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.util.StringUtils;

import app.monitor.CommandBuilder;
import app.monitor.BleUuids;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import app.config.AppLogger;

import base.BaseService;

public class GasBleService extends BaseService  {


    /**
     * Built from a BleUuids constant; onServicesDiscovered looks up its service by a literal UUID
     * and does not read this field.
     */
    public final static UUID GAS_SERVICE_UUID = UUID.fromString(BleUuids.heartRateMeasurementUuid);
    /**
     * Used only for logging, indexed by the cmdId extra: index 0 is empty and 1 to 3 match the
     * cases in commandReceiver. A cmdId outside 0 to 3 throws while logging and ends in that
     * receiver's catch.
     */
    public static String[] COMMAND_NAMES = {"","GAS_INFO","GAS_STATUS","GAS_CONFIG"};

    /**
     * Values for connectionState; isConnected is true only for STATE_CONNECTED.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * cmdId values that sendCommandEvent puts on outgoing events.
     */
    private final static int INTENT_BLE_DEVICE_CONNECTED = 9;
    private final static int INTENT_BLE_DEVICE_DISCONNECTED = 11;
    private final static int INTENT_BLE_DATA_RECEIVED = 12;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private String deviceAddress;

    /**
     * connect sets CONNECTING; only onConnectionStateChange sets CONNECTED or DISCONNECTED.
     */
    private int connectionState = STATE_DISCONNECTED;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic firstNotifyCharacteristic;
    /**
     * The discovered service's characteristic count minus 2; onDescriptorWrite stops advancing
     * notifyIndex once the index reaches it.
     */
    private int characteristicCount;
    /**
     * Set to 0 when services are discovered and advanced after each successful descriptor write. It
     * selects which pair of characteristics gets notifications next.
     */
    private int notifyIndex = 0;
    /**
     * Collects received chunks, decoded with the platform default charset, until a chunk ends the
     * message.
     */
    private StringBuffer receivedData = new StringBuffer();
    private BluetoothGattCharacteristic secondNotifyCharacteristic;
    private BluetoothGattCharacteristic thirdNotifyCharacteristic;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {


        // Turns on local notification delivery, then writes the enable value to the
        // characteristic's descriptor with this UUID so the device starts sending. A
        // characteristic without that descriptor gets only the local step and no descriptor write,
        // so no onDescriptorWrite follows to move the sequence on.
        private void enableNotification(BluetoothGattCharacteristic notifyCharacteristic) {
            try {
                bluetoothGatt.setCharacteristicNotification(notifyCharacteristic, true);
                BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bluetoothGatt.writeDescriptor(descriptor);
                    log.info("Notified activated for " + notifyCharacteristic.toString());
                }
            } catch (Exception e) {
                log.error(e);
            }
        }



        // Index 0 covers the first and second notify characteristics, index 1 the third and the
        // command characteristic; any other index does nothing, and a missing characteristic is
        // skipped.
        private void enableNotificationsForIndex(int index) {
        switch (index) {
            case 0:
                BluetoothGattCharacteristic ch = firstNotifyCharacteristic;
                if (ch != null)
                    enableNotification(ch);
                ch =secondNotifyCharacteristic;
                if (ch!= null)
                    enableNotification(ch);
                break;
            case 1:
                ch = thirdNotifyCharacteristic;
                if (ch != null)
                    enableNotification(ch);
                ch = commandCharacteristic;
                if (ch != null)
                    enableNotification(ch);
                break;
        }
    }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Notifications and successful reads feed the same assembler in processCharacteristic.
            processCharacteristic(characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                processCharacteristic(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            try {
                // The value is only logged; whether the queue advances depends on status below.
                byte[] writeBuffer = characteristic.getValue();
                String value = characteristic.getStringValue(0);
                log.debug("onCharacteristicWrite value:" + value);
                log.debug("onCharacteristicWrite value(byte length):" + writeBuffer.length);

                // Only a successful write advances the queue. The acknowledged head moves to
                // pendingWrites, and the next command is written if one remains; with none left the
                // timeout is cancelled.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (isWriteInProgress()) {
                        setWriteInProgress(false);
                    }
                    // A retried write already took its command off the queue.
                    if (retryCount == 0)
                        moveQueueHeadToPending();

                    if (commandQueue.size() > 0) {
                        writeNextCommand();
                    } else {
                        cancelTimer();
                    }
                }
            } catch (Exception e) {
                log.error(e);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            try
                {
                    // Listeners get INTENT_BLE_DEVICE_CONNECTED before discovery starts, so
                    // notifications are not yet on when they hear of the connection; discovery
                    // results arrive in onServicesDiscovered.
                    if (newState == BluetoothProfile.STATE_CONNECTED)
                    {
                        connectionState = STATE_CONNECTED;
                        sendCommandEvent(INTENT_BLE_DEVICE_CONNECTED,null);
                        log.info("Connected to GATT server.");
                        log.info("Attempting to start service discovery:" + bluetoothGatt.discoverServices());

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                    {
                        // Only the state and the event change; bluetoothGatt stays open until
                        // close runs from onUnbind or connect replaces it.
                        connectionState = STATE_DISCONNECTED;
                        sendCommandEvent(INTENT_BLE_DEVICE_DISCONNECTED,null);
                        log.info("Disconnected from GATT server.");
                    }
                }
            catch (Exception e)
                {
                    log.error(e);
                }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    //moving to next characteristic descriptor enabling
                    if (notifyIndex < characteristicCount) {
                        notifyIndex++;
                        enableNotificationsForIndex(notifyIndex);
                    }

                } catch (Exception e) {
                    log.error(e);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            try
                {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // A failed status is only logged, and a missing service leaves
                        // characteristics and notifyIndex from any earlier discovery in place.
                        BluetoothGattService gService = gatt.getService(UUID.fromString("5699d362-0c53-11e7-93ae-92361f002671"));

                        if (gService != null) {
                            List<BluetoothGattCharacteristic> list = gService.getCharacteristics();
                            characteristicCount = list.size() - 2;

                            // Characteristics are matched by UUID, so their order in the list does
                            // not matter; unmatched ones are ignored, and one not found keeps its
                            // earlier value or null.
                            for (int z = 0; z < list.size(); z++) {
                                if (list.get(z).getUuid().equals(UUID.fromString("5699d646-0c53-11e7-93ae-92361f002671")))
                                    firstNotifyCharacteristic = list.get(z);
                                else if (list.get(z).getUuid().equals(UUID.fromString("5699d772-0c53-11e7-93ae-92361f002671")))
                                    secondNotifyCharacteristic = list.get(z);
                                else if (list.get(z).getUuid().equals(UUID.fromString("5699d647-0c53-11e7-93ae-92361f002671")))
                                    thirdNotifyCharacteristic = list.get(z);
                                else if (list.get(z).getUuid().equals(UUID.fromString("5699d773-0c53-11e7-93ae-92361f002671")))  //command interface
                                    commandCharacteristic = list.get(z);
                            }

                            // Every successful discovery restarts the notification sequence at
                            // index 0.
                            notifyIndex = 0;
                            enableNotificationsForIndex(notifyIndex);
                        }
                    }
                    else
                        log.warn("onServicesDiscovered received: " + status);
                }
            catch (Exception e)
                {
                    log.error(e);
                }
        }

    };

    /**
     * Logs each chunk as spaced hex bytes and appends it to receivedData; when its last byte is 4,
     * the whole buffer, terminator included, goes out as INTENT_BLE_DATA_RECEIVED and a fresh
     * buffer starts. A null or empty value is ignored.
     */
    private void processCharacteristic(BluetoothGattCharacteristic characteristic) {
        try {
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                log.debug("BLE Data received : " + stringBuilder.toString());
                //collecting all data
                receivedData.append(new String(data));
                if (data[data.length -1] == 4) {
                    log.debug("BLE Command data received completed");
                    sendCommandEvent(INTENT_BLE_DATA_RECEIVED, receivedData.toString());
                    receivedData = new StringBuffer();
                }
            }} catch (Exception e) {
                log.error(e);
            }
    }
    private String lastValue = "";
    private boolean writeInProgress  = false;
    /**
     * Commands whose writes were acknowledged; reset clears it.
     */
    private ArrayList pendingWrites = new ArrayList();
    /**
     * Byte-array commands still to write, head first; setCommandQueue replaces it wholesale.
     */
    private ArrayList commandQueue = new ArrayList<byte[]>();
    /**
     * Number of timeouts since the last reset; the timer task rewrites only while it is 1 to 3.
     */
    private int retryCount  = 0;
    /**
     * Read with retryCount in writeNextCommand to tell a first send from a later one; reset sets
     * it to 0.
     */
    private int sendCount = 0;
    protected AppLogger log;
    private Timer timer = new Timer();
    private void incrementRetry() {
        retryCount += 1;
    }
    /**
     * A java.util.Timer cannot schedule again once cancelled, so the field is cleared and
     * scheduleTimeout creates a new one.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            pollTask = null;
        }
    }
    private TimerTask pollTask;
    /**
     * Replaces any pending timeout with one that fires once after 3000 ms, raises retryCount and
     * rewrites while the count is 1 to 3. Each rewrite schedules another timeout, so a silent
     * device gets writes at about 0, 3, 6 and 9 s; the fourth timeout only raises the count.
     */
    private void scheduleTimeout() {
        cancelTimer();
        try {
            pollTask = new TimerTask() {
                @Override
                public void run() {
                    incrementRetry();
                    if (retryCount > 0 && retryCount <= 3) {
                        writeNextCommand();
                    }
                }};


            if (timer == null)
                timer = new Timer();
            timer.schedule(pollTask, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing on an empty queue.
     */
    private void moveQueueHeadToPending() {
        if (commandQueue.size() > 0) {
            pendingWrites.add(commandQueue.get(0));
            commandQueue.remove(0);
        }
    }


    public boolean isWriteInProgress() {
        return writeInProgress;
    }

    public void setWriteInProgress(boolean writeInProgress) {
        this.writeInProgress = writeInProgress;
    }

    void setCommandQueue(ArrayList cmds) {
        commandQueue = cmds;
    }

    ArrayList getCommandQueue() {
        return commandQueue;
    }

    /**
     * Writes one command and arms the timeout; does nothing until discovery has found the command
     * characteristic and a GATT object exists. On a first send (both counters 0) it calls reset
     * and writes the head but leaves it queued for onCharacteristicWrite to move to pendingWrites;
     * on a retry it takes the head off the queue as it writes it.
     */
    public void writeNextCommand() {
        try {
            BluetoothGattCharacteristic writeCharacteristic = commandCharacteristic;
            if (writeCharacteristic != null  && bluetoothGatt != null) {
                byte[] sendValue;
                if (retryCount > 0 || sendCount > 0) {
                    if (commandQueue.size() > 0) {
                        sendValue = (byte[])commandQueue.get(0);
                        writeCharacteristic.setValue(sendValue);
                        commandQueue.remove(0);
                    }
                }  else {
                    reset();
                    if (commandQueue.size() > 0) {
                        sendValue = (byte[])commandQueue.get(0);
                        writeCharacteristic.setValue(sendValue);
                    }
                }
                int cnt = commandQueue.size();
                log.debug("writeGattData (sendValueListSize):" + cnt);
                // The boolean only says the request was accepted by the stack; the result arrives
                // in onCharacteristicWrite.
                boolean status = bluetoothGatt.writeCharacteristic(writeCharacteristic);
                log.debug("writeGattData (status):" + status);

                byte[] writeBuffer = writeCharacteristic.getValue();
                String value = writeCharacteristic.getStringValue(0);
                log.debug("writeGattData value:" + value);
                log.debug("writeGattData value(byte length):" + writeBuffer.length);
                scheduleTimeout();
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Starts a fresh sequence: counters go to 0 and acknowledged commands are dropped, while the
     * queue itself is kept.
     */
    public void reset() {
        sendCount = 0;
        retryCount = 0;
        if (pendingWrites != null)
            pendingWrites.clear();
    }

    /**
     * After this, connect cannot reuse the old object, because its reuse path requires
     * bluetoothGatt to be non-null.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * connect refuses to run while bluetoothAdapter is null, so this must succeed first. The
     * manager is looked up once and kept; the adapter is fetched again on every call.
     */
    public boolean initialize()
    {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                log.error("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            log.error("Unable to obtain a BluetoothAdapter.");
            return false;

        }
        return true;
    }

    /**
     * Returns true when an attempt was started, not when connected; the result comes through
     * onConnectionStateChange. The same address with a live GATT object is reconnected in place;
     * otherwise any old object is closed and a new one opened. An exception is logged and still
     * returns true.
     */
    public boolean connect(final String address) {
        try {
            if (bluetoothAdapter == null || StringUtils.isBlank(address)) {
                log.warn("BluetoothAdapter not initialized or unspecified address.");
                return false;
            }

            if (deviceAddress != null && address.equals(deviceAddress)
                    && bluetoothGatt != null) {
                log.debug("Trying to use an existing mBluetoothGatt for connection.");
                if (bluetoothGatt.connect()) {
                    connectionState = STATE_CONNECTING;
                    return true;
                } else {
                    return false;
                }
            }

            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                log.warn("Device not found.  Unable to connect.");
                return false;
            }
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            if (bluetoothGatt != null)
                bluetoothGatt.close();
            bluetoothGatt = device.connectGatt(this, false, gattCallback);
            log.debug("Trying to create a new connection.");
            deviceAddress = address;
            connectionState = STATE_CONNECTING;
        }
        catch (Exception e) {
            log.error(e);
        }
        return true;
    }

    /**
     * Only requests disconnection; the GATT object stays, so a later connect to the same address
     * can reuse it.
     */
    public void disconnect() {

        if (bluetoothAdapter == null || bluetoothGatt == null) {
            log.warn("BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
    }

    public boolean isConnected() {
        return connectionState == STATE_CONNECTED;
    }

    /**
     * All outgoing events share one action; param is null for connection events and carries the
     * assembled reply for data events.
     */
    protected void sendCommandEvent(int command, String param) {
        Intent intent = new Intent("it.aldea.verticalman.INTENT_SEND_SERVICE_COMMAND");
        intent.putExtra("cmdId", command);
        intent.putExtra("param", param);
        sendIntent(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        this.log = new AppLogger(this, "BluetoothLeService");
        // The command receiver is registered for ACTION_COMMAND as soon as the service is created.
        registerActionReceiver(commandReceiver,"it.aldea.verticalman.service.ACTION_COMMAND");
    }

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing cmdId defaults to 0, which only logs. A non-blank param is split on
                // ';'; otherwise args holds a single empty string, and case 3 then fails on
                // args[1] and ends in the catch.
                int cmd = intent.getIntExtra("cmdId", 0);
                String[] args = {""};
                if (intent.hasExtra("param")) if (!StringUtils.isBlank(intent.getStringExtra("param")))
                    if (intent.getStringExtra("param").length() > 0)
                        args = intent.getStringExtra("param").split(";");

                log.info("ACTION_COMMAND received " + COMMAND_NAMES[cmd]  + " " + StringUtils.joinWithComma(args));

                CommandBuilder mcb = new CommandBuilder(context);
                    // Each case builds a new queue for one command code, resets counters and
                    // pending writes, and starts writing; a command arriving mid-sequence replaces
                    // the queue being sent.
                    switch (cmd){
                        case 1: {
                            setCommandQueue(mcb.createDataCheck("GJ", "R", null, true));
                            // Reading element 0 throws on an empty queue, ending handling in the
                            // catch before any write.
                            getCommandQueue().get(0);
                            reset();
                            writeNextCommand();
                        }break;
                        case 2: {
                            setCommandQueue(mcb.createDataCheck("DH", "R", null, true));
                            getCommandQueue().get(0);
                            reset();
                            writeNextCommand();
                        }break;
                        case 3: {
                            // Only the first two parameters are passed on; any further ones are
                            // ignored.
                            String[] cargs = {args[0], args[1]};
                            setCommandQueue(mcb.createDataCheck("LI", "R", cargs, true));
                            getCommandQueue().get(0);
                            reset();
                            writeNextCommand();
                        }break;
                        default:
                            break;
                    }
            } catch (Exception e) {
                Log.e("mCommandReceiver", "Error managing Command ", e);
            }
        }
    };
    /**
     * Closing clears bluetoothGatt but keeps deviceAddress, so a later connect to the same address
     * opens a new connection.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.
        close();
        return super.onUnbind(intent);
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;}

    /**
     * Lets clients bound in the same process call the service's methods directly; getService is
     * package-private.
     */
    public class LocalBinder extends Binder {
        GasBleService getService() {
            return GasBleService.this;
        }
    }
}
