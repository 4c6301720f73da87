/*
 * Route configuration that streams the source's data into a NoMotionSubscriber, which uses this
 * builder's PersistService for logging and alarm commands.
 */
package it.aldea.verticalman.service;

import com.daldedor.metawear.builder.RouteBuilder;
import com.daldedor.metawear.builder.RouteComponent;

class NoMotionRouteBuilder implements RouteBuilder {
    final PersistService service;

    NoMotionRouteBuilder(PersistService persistService) {
        this.service = persistService;
    }
    @Override
    public void configure(RouteComponent source) {
        source.stream(new NoMotionSubscriber(this));
    }
}
