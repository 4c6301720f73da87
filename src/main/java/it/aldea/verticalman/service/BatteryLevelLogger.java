/*
 * Last step of the device-info chain: it stores the battery byte on the shared PersistService,
 * logs it as a decimal using the US locale, and then calls checkExternalBattery on that service.
 */
package it.aldea.verticalman.service;

import bolts.Continuation;
import bolts.Task;

import java.util.Locale;

class BatteryLevelLogger implements Continuation<Byte, Void> {
    final BatteryLevelHandler handler;

    BatteryLevelLogger(BatteryLevelHandler batteryLevelHandler) {
        this.handler = batteryLevelHandler;
    }
    @Override
    public Void then(Task<Byte> task) {
        handler.parent.service.externalBatteryLevel = task.getResult().byteValue();
        handler.parent.service.logger.info("External Sensor battery level : " + String.format(Locale.US, "%d", task.getResult()));
        handler.parent.service.checkExternalBattery();
        return null;
    }
}
