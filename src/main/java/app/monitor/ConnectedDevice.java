package app.monitor;

/**
 * The source of the connected device's name, address and model that NetworkInfo2.update reads.
 */
public interface ConnectedDevice {
    String getDeviceName();

    String getAddress();

    String getModel();
}
