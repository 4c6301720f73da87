/*
 * Continuation that starts the accelerometer's acceleration output and then the accelerometer
 * itself once the preceding task finishes; the task argument is ignored.
 */
package it.aldea.verticalman.service;

import bolts.Continuation;
import bolts.Task;

class StartAccelerationHandler implements Continuation<Void, Void> {
    final PersistService service;

    StartAccelerationHandler(PersistService persistService) {
        this.service = persistService;
    }
    @Override
    public Void then(Task<Void> task) {
        service.accelerometer.acceleration().start();
        service.accelerometer.start();
        return null;
    }
}
