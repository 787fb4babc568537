// Stand-in for the host platform's edge: runs every request through the EdgeGuard and sends the
// Content-Security-Policy with the hosts every CspHostContributor adds.
package mx.raldaro.runway.example;

import java.io.IOException;
import java.util.List;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import mx.raldaro.runway.protect.EdgeGuard;
import mx.raldaro.runway.protect.EdgeRequest;
import mx.raldaro.runway.protect.EdgeVerdict;
import mx.raldaro.runway.web.ClientIp;
import mx.raldaro.runway.web.CspHostContributor;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class HostEdgeFilter extends OncePerRequestFilter {

    private final EdgeGuard guard;
    private final String policy;

    public HostEdgeFilter(EdgeGuard guard, List<CspHostContributor> contributors) {
        this.guard = guard;
        StringBuilder script = new StringBuilder("script-src 'self'");
        StringBuilder frame = new StringBuilder("frame-src 'self'");
        for (CspHostContributor c : contributors) {
            c.scriptHosts().forEach(h -> script.append(' ').append(h));
            c.frameHosts().forEach(h -> frame.append(' ').append(h));
        }
        this.policy = "default-src 'self'; " + script + "; " + frame;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain chain) throws ServletException, IOException {
        EdgeVerdict verdict = guard.check(new EdgeRequest(ClientIp.of(request)));
        if (verdict.rejected()) {
            response.setStatus(verdict.status());
            if (verdict.retryAfterSeconds() > 0) {
                response.setHeader("Retry-After", String.valueOf(verdict.retryAfterSeconds()));
            }
            response.setContentType("text/plain");
            response.getWriter().write(verdict.kind());
            return;
        }
        response.setHeader("Content-Security-Policy", policy);
        chain.doFilter(request, response);
    }
}
