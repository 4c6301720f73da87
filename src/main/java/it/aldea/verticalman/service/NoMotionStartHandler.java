/*
 * Continuation that, once the preceding task completes, starts the given no-motion data producer
 * and then the service's accelerometer, in that order; the task argument is not inspected.
 */
package it.aldea.verticalman.service;

import com.daldedor.metawear.module.AccelerometerBosch;

import bolts.Continuation;
import bolts.Task;

class NoMotionStartHandler implements Continuation<Void, Void> {
    final PersistService service;
    final AccelerometerBosch.NoMotionDataProducer producer;

    NoMotionStartHandler(PersistService persistService, AccelerometerBosch.NoMotionDataProducer noMotionDataProducer) {
        this.service = persistService;
        this.producer = noMotionDataProducer;
    }
    @Override
    public Void then(Task<Void> task) {
        producer.start();
        service.accelerometer.start();
        return null;
    }
}
