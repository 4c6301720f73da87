package app.listener;

/**
 * Stand-in for the panic button client library's battery reading, which can't be had here: the
 * battery voltage and when it was read.
 */
public class BatteryReading {
    public final float voltage;
    public final long timestamp;

    BatteryReading(float voltage, long timestamp) {
        this.voltage = voltage;
        this.timestamp = timestamp;
    }
}
