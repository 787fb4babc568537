// Stand-in for the host platform's RequestContext: the site the current request is bound to.
package mx.raldaro.runway.spi.service;

import java.util.Optional;

public interface RequestContext {

    Optional<Site> site();

    record Site(String id) {
    }
}
