package it.aldea.verticalman.service;

import com.daldedor.metawear.module.AccelerometerBosch;

import d.h;
import d.j;

/**
 * Starts the no-motion producer, then switches on the accelerometer.
 */
class NoMotionStartHandler implements h {
    final PersistService service;
    final AccelerometerBosch.NoMotionDataProducer producer;

    NoMotionStartHandler(PersistService persistService, AccelerometerBosch.NoMotionDataProducer noMotionDataProducer) {
        this.service = persistService;
        this.producer = noMotionDataProducer;
    }
    @Override
    public Void a(j task) {
        producer.start();
        service.accelerometer.start();
        return null;
    }
}
