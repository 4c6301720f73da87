package com.daldedor.metawear;

/**
 * Stand-in for the sensor board SDK's data sample, which can't be had here: one value that a
 * producer of the board sends.
 */
public class Data {
    private final Object value;

    public Data(Object value) {
        this.value = value;
    }

    public <T> T value(Class<T> type) {
        return type.cast(value);
    }
}
