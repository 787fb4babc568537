// Stand-in for the host platform's login and forgot-password pages, with one credential from a
// setting; /app/... is the application realm, the others the site of the Host header.
package mx.raldaro.runway.example;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import mx.raldaro.runway.security.LoginAttemptGate;
import mx.raldaro.runway.security.LoginFormGuard;
import mx.raldaro.runway.security.LoginFormVerdict;
import mx.raldaro.runway.security.ProtectionScope;
import mx.raldaro.runway.security.TrustedDeviceIssuer;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.web.ClientIp;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class HostLoginController {

    private final LoginAttemptGate gate;
    private final LoginFormGuard guard;
    private final TrustedDeviceIssuer trustedDevices;
    private final SiteResolver sites;
    private final String username;
    private final String password;

    public HostLoginController(LoginAttemptGate gate, LoginFormGuard guard,
            TrustedDeviceIssuer trustedDevices, SiteResolver sites,
            @Value("${host.login.username}") String username,
            @Value("${host.login.password}") String password) {
        this.gate = gate;
        this.guard = guard;
        this.trustedDevices = trustedDevices;
        this.sites = sites;
        this.username = username;
        this.password = password;
    }

    @GetMapping({"/app/login", "/login", "/app/forgot-password", "/forgot-password"})
    public String form() {
        return "host/login";
    }

    @PostMapping({"/app/login", "/login", "/app/forgot-password", "/forgot-password"})
    public String submit(HttpServletRequest request, HttpServletResponse response, Model model,
            @RequestParam(defaultValue = "") String username,
            @RequestParam(defaultValue = "") String password) {
        String ip = ClientIp.of(request);
        boolean login = request.getRequestURI().endsWith("/login");
        ProtectionScope scope = request.getRequestURI().startsWith("/app/") ? ProtectionScope.application()
                : ProtectionScope.tenant(sites.resolveSiteId(request).orElse(null));
        if (login && gate.isLocked(ip)) {
            return answer(response, model, 429, "Too many failed logins; try again later.");
        }
        LoginFormVerdict verdict = guard.check(request, scope);
        if (!verdict.accepted()) {
            return answer(response, model, 403, "Rejected: " + verdict.reason());
        }
        if (!login) {
            return answer(response, model, 200, "If the account exists, a reset link was sent.");
        }
        if (!this.username.equals(username) || !this.password.equals(password)) {
            gate.recordFailure(ip);
            return answer(response, model, 401, "Wrong user name or password.");
        }
        gate.recordSuccess(ip);
        trustedDevices.rememberIfRequested(request, response, scope);
        return answer(response, model, 200, "Signed in.");
    }

    private static String answer(HttpServletResponse response, Model model, int status, String message) {
        response.setStatus(status);
        model.addAttribute("message", message);
        return "host/login";
    }
}
