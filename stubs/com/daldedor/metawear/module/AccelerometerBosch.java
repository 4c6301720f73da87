package com.daldedor.metawear.module;

import com.daldedor.metawear.DataProducer;

/**
 * Stand-in for the sensor board SDK's accelerometer, which can't be had here: its acceleration
 * and no-motion producers send only while the accelerometer is on.
 */
public class AccelerometerBosch {
    /** No motion for a while. */
    public static class NoMotionDataProducer extends DataProducer {
    }

    private final DataProducer acceleration = new DataProducer();
    private final NoMotionDataProducer noMotion = new NoMotionDataProducer();
    private boolean on;

    public DataProducer acceleration() {
        return acceleration;
    }

    public NoMotionDataProducer noMotion() {
        return noMotion;
    }

    public void start() {
        on = true;
    }

    public void stop() {
        on = false;
        acceleration.stop();
        noMotion.stop();
    }

    public boolean isOn() {
        return on;
    }
}
