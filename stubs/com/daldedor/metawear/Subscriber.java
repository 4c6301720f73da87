package com.daldedor.metawear;

/** Stand-in for the sensor board SDK's data subscriber, which can't be had here. */
public interface Subscriber {
    void apply(Data data, Object... env);
}
