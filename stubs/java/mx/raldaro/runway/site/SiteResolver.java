// Stand-in for the host platform's SiteResolver: the tenant site a request is addressed to.
package mx.raldaro.runway.site;

import java.util.Optional;

import jakarta.servlet.http.HttpServletRequest;

public interface SiteResolver {

    Optional<String> resolveSiteId(HttpServletRequest request);
}
