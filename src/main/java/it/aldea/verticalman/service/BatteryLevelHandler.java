/*
 * Bolts continuation that ignores the battery reading it receives and starts a second battery read
 * on the service's board, handing that result to BatteryLevelLogger.
 */
package it.aldea.verticalman.service;

import bolts.Continuation;
import bolts.Task;

class BatteryLevelHandler implements Continuation<Byte, Void> {
    final DeviceInfoHandler parent;

    BatteryLevelHandler(DeviceInfoHandler deviceInfoHandler) {
        this.parent = deviceInfoHandler;
    }

    @Override
    public Void then(Task<Byte> task) {
        parent.service.metaWearBoard.readBatteryLevelAsync().continueWith(new BatteryLevelLogger(this));
        return null;
    }
}
