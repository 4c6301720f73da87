package com.daldedor.metawear.builder;

import com.daldedor.metawear.Subscriber;

/** Stand-in for the sensor board SDK's route, which can't be had here: it streams a producer's data to a subscriber. */
public interface RouteComponent {
    void stream(Subscriber subscriber);
}
