/*
 * Route configuration that streams every value from the given source into a
 * ChargingStatusSubscriber, which writes the charging state back onto the PersistService passed
 * in.
 */
package it.aldea.verticalman.service;

import com.daldedor.metawear.builder.RouteBuilder;
import com.daldedor.metawear.builder.RouteComponent;

class ChargingStatusRoute implements RouteBuilder {
    final PersistService service;

    ChargingStatusRoute(PersistService persistService) {
        this.service = persistService;
    }
    @Override
    public void configure(RouteComponent source) {
        source.stream(new ChargingStatusSubscriber(this));
    }
}
