/*
 * Route configuration that streams each acceleration sample from the source into a
 * PostureSubscriber, which reaches the PersistService through this builder's field.
 */
package it.aldea.verticalman.service;

import com.daldedor.metawear.builder.RouteBuilder;
import com.daldedor.metawear.builder.RouteComponent;

class PostureRouteBuilder implements RouteBuilder {
    final PersistService service;

    PostureRouteBuilder(PersistService persistService) {
        this.service = persistService;
    }
    @Override
    public void configure(RouteComponent source) {
        source.stream(new PostureSubscriber(this));
    }
}
