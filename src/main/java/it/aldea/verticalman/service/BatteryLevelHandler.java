package it.aldea.verticalman.service;

import d.h;
import d.j;

/**
 * Reads the battery level a second time and passes the result to BatteryLevelLogger.
 */
class BatteryLevelHandler implements h {
    final DeviceInfoHandler parent;

    BatteryLevelHandler(DeviceInfoHandler deviceInfoHandler) {
        this.parent = deviceInfoHandler;
    }

    @Override
    public Void a(j task) {
        parent.service.metaWearBoard.readBatteryLevelAsync().j(new BatteryLevelLogger(this));
        return null;
    }
}
