package com.daldedor.metawear;

import com.daldedor.metawear.builder.RouteBuilder;
import com.daldedor.metawear.builder.RouteComponent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import bolts.Task;

/**
 * Stand-in for a data producer of the sensor board SDK, which can't be had here: routes
 * subscribe to it, and what the board reads (here, what a test hands to send) reaches them
 * while it is started.
 */
public class DataProducer {
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private boolean started;

    public Task<Void> addRouteAsync(RouteBuilder builder) {
        builder.configure(new RouteComponent() {
            @Override
            public void stream(Subscriber subscriber) {
                subscribers.add(subscriber);
            }
        });
        return Task.forResult(null);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** A reading of the board's. */
    public void send(Object value) {
        if (started)
            for (Subscriber subscriber : subscribers)
                subscriber.apply(new Data(value));
    }
}
