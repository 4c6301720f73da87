/*
 * First continuation of the sensor-info chain: it logs the DeviceInformation result, then starts a
 * battery read whose completion goes to BatteryLevelHandler, which reads again and passes the
 * result to BatteryLevelLogger.
 */
package it.aldea.verticalman.service;

import com.daldedor.metawear.DeviceInformation;

import bolts.Continuation;
import bolts.Task;

class DeviceInfoHandler implements Continuation<DeviceInformation, Void> {
    final PersistService service;

    DeviceInfoHandler(PersistService persistService) {
        this.service = persistService;
    }

    @Override
    public Void then(Task<DeviceInformation> task) {
        service.logger.info("External Sensor Information: " + task.getResult().toString());
        service.metaWearBoard.readBatteryLevelAsync().continueWith(new BatteryLevelHandler(this));
        return null;
    }
}
