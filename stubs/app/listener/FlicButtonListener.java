package app.listener;

/**
 * Stand-in for the panic button client library's listener class, which can't be had here: every
 * event does nothing unless overridden, a press (click, double click or hold) comes to
 * onButtonEvent, and pairing reports to the pairing callbacks.
 */
public class FlicButtonListener implements ButtonListener {
    /** result 0 is a pairing made; any other is the error, with its detail in errorCode. */
    public void onPairingResult(int result, int errorCode, Device device) {
    }

    public void onButtonPaired(Device device) {
    }

    /** A button in pairing mode was found and proved genuine. */
    public void onConnected() {
    }

    public void onButtonPairedByName(String deviceName) {
    }

    /** clickAge is the press time on the button's clock, which getCounter gives as now. */
    public void onButtonEvent(Device device, boolean wasQueued, boolean wasClicked, long clickAge, boolean wasDoubleClicked, boolean wasHold) {
    }

    @Override
    public void onSingleOrDoubleClickOrHold(Device button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
        onButtonEvent(button, wasQueued, isSingleClick, timestamp, isDoubleClick, isHold);
    }

    @Override public void onClickOrHold(Device button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isClick, boolean isHold) { }

    @Override public void onUpOrDown(Device button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isUp, boolean isDown) { }

    @Override public void onSingleOrDoubleClick(Device button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isSingleClick, boolean isDoubleClick) { }

    @Override public void onNameUpdated(Device button, String newName) { }

    @Override public void onFirmwareVersionUpdated(Device button, int version) { }

    @Override public void onConnectionFailed(Device button, int error, int extra) { }

    @Override public void onDisconnected(Device button) { }

    @Override public void onConnected(Device button) { }

    @Override public void onBatteryReading(Device button, BatteryReading reading) { }

    @Override public void onCounterUpdated(Device button, long counter) { }

    @Override public void onQueuedEventsDelivered(Device button) { }

    @Override public void onPairingRemoved(Device button) { }
}
