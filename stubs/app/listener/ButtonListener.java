package app.listener;

/**
 * Stand-in for the panic button client library's listener interface, which can't be had here: the
 * events that a button's session reports.
 */
public interface ButtonListener {
    void onClickOrHold(Device button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isClick, boolean isHold);

    void onUpOrDown(Device button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isUp, boolean isDown);

    void onSingleOrDoubleClickOrHold(Device button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isSingleClick, boolean isDoubleClick, boolean isHold);

    void onSingleOrDoubleClick(Device button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isSingleClick, boolean isDoubleClick);

    void onNameUpdated(Device button, String newName);

    void onFirmwareVersionUpdated(Device button, int version);

    void onConnectionFailed(Device button, int error, int extra);

    void onDisconnected(Device button);

    void onConnected(Device button);

    void onBatteryReading(Device button, BatteryReading reading);

    void onCounterUpdated(Device button, long counter);

    void onQueuedEventsDelivered(Device button);

    void onPairingRemoved(Device button);
}
