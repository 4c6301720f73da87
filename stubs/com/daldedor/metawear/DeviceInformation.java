package com.daldedor.metawear;

/** Stand-in for the sensor board SDK's device information, which can't be had here. */
public class DeviceInformation {
    private final String model;
    private final String firmware;

    public DeviceInformation(String model, String firmware) {
        this.model = model;
        this.firmware = firmware;
    }

    @Override
    public String toString() {
        return "model " + model + ", firmware " + firmware;
    }
}
