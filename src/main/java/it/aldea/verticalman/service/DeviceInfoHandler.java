package it.aldea.verticalman.service;

import com.daldedor.metawear.DeviceInformation;

import d.h;
import d.j;

/**
 * Logs the sensor's device information, then reads the battery level and passes the result to
 * BatteryLevelHandler.
 */
class DeviceInfoHandler implements h {
    final PersistService service;

    DeviceInfoHandler(PersistService persistService) {
        this.service = persistService;
    }

    @Override
    public Void a(j task) {
        service.logger.info("External Sensor Information: " + ((DeviceInformation) task.u()).toString());
        service.metaWearBoard.readBatteryLevelAsync().j(new BatteryLevelHandler(this));
        return null;
    }
}
