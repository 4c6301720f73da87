package com.daldedor.metawear.data;

/** Stand-in for the sensor board SDK's acceleration sample, which can't be had here: in g on each axis. */
public class Acceleration {
    private final float x;
    private final float y;
    private final float z;

    public Acceleration(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float x() {
        return x;
    }
}
