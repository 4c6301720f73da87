/*
 * Subscriber called for each no-motion event on the route: it logs the event and sends alarm
 * command 11 with parameter "1", the same pair InactivityService sends on inactivity.
 */
package it.aldea.verticalman.service;

import com.daldedor.metawear.Data;
import com.daldedor.metawear.Subscriber;

class NoMotionSubscriber implements Subscriber {
    final NoMotionRouteBuilder route;

    NoMotionSubscriber(NoMotionRouteBuilder noMotionRouteBuilder) {
        this.route = noMotionRouteBuilder;
    }
    @Override
    public void apply(Data data, Object... env) {
        route.service.logger.info("No motion detected");
        route.service.sendAlarmCommand(11, Integer.toString(1));
    }
}
