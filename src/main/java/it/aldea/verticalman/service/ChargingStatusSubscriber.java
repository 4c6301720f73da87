/*
 * Subscriber for charging-status samples: a byte equal to 1 sets externalCharging to true and any
 * other value sets it false. The state is logged, and checkExternalBattery runs on each sample.
 */
package it.aldea.verticalman.service;

import com.daldedor.metawear.Data;
import com.daldedor.metawear.Subscriber;

class ChargingStatusSubscriber implements Subscriber {
    final ChargingStatusRoute route;

    ChargingStatusSubscriber(ChargingStatusRoute chargingStatusRoute) {
        this.route = chargingStatusRoute;
    }
    @Override
    public void apply(Data data, Object... env) {
        route.service.externalCharging = data.value(Byte.class).byteValue() == 1;
        route.service.logger.info("External Sensor Recharging: " + route.service.externalCharging);
        route.service.checkExternalBattery();
    }
}
