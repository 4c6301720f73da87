package com.daldedor.metawear;

import com.daldedor.metawear.module.AccelerometerBosch;

import bolts.Task;

/**
 * Stand-in for the external sensor board and its SDK, which can't be had here: a board known by
 * its Bluetooth address, with its accelerometer, its charging status and a battery level that a
 * test sets.
 */
public class MetaWearBoard {
    private final String address;
    private final AccelerometerBosch accelerometer = new AccelerometerBosch();
    private final DataProducer chargeStatus = new DataProducer();
    private boolean connected;
    /** The battery level in percent, as the board reports it. */
    public byte batteryLevel = 100;

    public MetaWearBoard(String address) {
        this.address = address;
    }

    public String getMacAddress() {
        return address;
    }

    public Task<Void> connectAsync() {
        connected = true;
        chargeStatus.start();
        return Task.forResult(null);
    }

    public void disconnect() {
        connected = false;
        accelerometer.stop();
        chargeStatus.stop();
    }

    public boolean isConnected() {
        return connected;
    }

    public Task<DeviceInformation> readDeviceInformationAsync() {
        return Task.forResult(new DeviceInformation("MetaMotion", "1.0"));
    }

    public Task<Byte> readBatteryLevelAsync() {
        return Task.forResult(batteryLevel);
    }

    public AccelerometerBosch accelerometer() {
        return accelerometer;
    }

    /** 1 while the board charges, 0 otherwise. */
    public DataProducer chargeStatus() {
        return chargeStatus;
    }
}
