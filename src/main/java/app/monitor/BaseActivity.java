package app.monitor;

/**
 * The source of the connected device's name, address and model that NetworkInfo2.update reads.
 */
public interface BaseActivity {
    String getDeviceName();

    String getAddress();

    String getModel();
}
