package com.daldedor.metawear.builder;

/** Stand-in for the sensor board SDK's route builder, which can't be had here. */
public interface RouteBuilder {
    void configure(RouteComponent source);
}
