// Stand-in for the host platform's site resolution: the site of a request from its Host header,
// sites from the host.sites setting (siteId:hostname pairs).
package mx.raldaro.runway.example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import jakarta.servlet.http.HttpServletRequest;

import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.spi.service.RequestContext;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class HostSites implements SiteResolver, RequestContext {

    private final Map<String, String> siteByHost = new HashMap<>();

    public HostSites(@Value("${host.sites:}") List<String> sites) {
        for (String pair : sites) {
            String[] parts = pair.split(":", 2);
            if (parts.length == 2) {
                siteByHost.put(parts[1].trim().toLowerCase(), parts[0].trim());
            }
        }
    }

    @Override
    public Optional<String> resolveSiteId(HttpServletRequest request) {
        return Optional.ofNullable(siteByHost.get(request.getServerName().toLowerCase()));
    }

    @Override
    public Optional<Site> site() {
        if (!(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes)) {
            return Optional.empty();
        }
        return resolveSiteId(attributes.getRequest()).map(Site::new);
    }
}
