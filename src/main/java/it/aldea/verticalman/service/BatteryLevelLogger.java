package it.aldea.verticalman.service;

import d.h;
import d.j;

import java.util.Locale;

class BatteryLevelLogger implements h {
    final BatteryLevelHandler handler;

    BatteryLevelLogger(BatteryLevelHandler batteryLevelHandler) {
        this.handler = batteryLevelHandler;
    }
    @Override
    public Void a(j task) {
        // byteValue is signed, so levels above 127 would be stored as negative.
        handler.parent.service.externalBatteryLevel = ((Byte) task.u()).byteValue();
        // Locale.US keeps ASCII digits in the log whatever the device locale.
        handler.parent.service.logger.info("External Sensor battery level : " + String.format(Locale.US, "%d", task.u()));
        handler.parent.service.checkExternalBattery();
        return null;
    }
}
