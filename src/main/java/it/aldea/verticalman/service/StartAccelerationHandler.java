package it.aldea.verticalman.service;

import d.h;
import d.j;

/**
 * The acceleration producer is started before the accelerometer itself is switched on.
 */
class StartAccelerationHandler implements h {
    final PersistService service;

    StartAccelerationHandler(PersistService persistService) {
        this.service = persistService;
    }
    @Override
    public Void a(j task) {
        service.accelerometer.acceleration().start();
        service.accelerometer.start();
        return null;
    }
}
