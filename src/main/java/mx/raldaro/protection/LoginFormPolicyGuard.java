package mx.raldaro.protection;

import jakarta.servlet.http.HttpServletRequest;

import mx.raldaro.runway.security.LoginFormGuard;
import mx.raldaro.runway.security.LoginFormVerdict;
import mx.raldaro.runway.security.ProtectionScope;
import mx.raldaro.runway.web.ClientIp;

/**
 * Quest-protection's login-form verdict: the honeypot trap-field check
 * plus the captcha check, run per request against the scope's settings
 * resolved via {@link ProtectionConfigStore}.
 *
 * <p>Order is deliberate:
 * <ol>
 *   <li><b>Honeypot first.</b> A filled decoy field is a bot tell —
 *       reject before any captcha verify.</li>
 *   <li><b>Captcha last.</b> It costs a verify call per attempt.</li>
 * </ol>
 */
public final class LoginFormPolicyGuard implements LoginFormGuard {

    private final ProtectionConfigStore configStore;
    private final CaptchaVerifier captchaVerifier;
    /** The "trusted device" check — shared with the captcha view
     *  contributor so both agree device-for-device. */
    private final TrustedDeviceService trustedDeviceService;

    public LoginFormPolicyGuard(ProtectionConfigStore configStore,
            CaptchaVerifier captchaVerifier, TrustedDeviceService trustedDeviceService) {
        this.configStore = configStore;
        this.captchaVerifier = captchaVerifier;
        this.trustedDeviceService = trustedDeviceService;
    }

    @Override
    public LoginFormVerdict check(HttpServletRequest request, ProtectionScope scope) {
        ProtectionSettings settings = configStore.resolve(scope);

        // 1) The trap field, when the honeypot is enabled.
        if (settings.honeypotEnabled()) {
            // The parameter name has to match the decoy field rendered in the login form.
            String trap = request.getParameter("website");
            // An empty or blank value counts as untouched.
            if (trap != null && !trap.isBlank()) {
                return LoginFormVerdict.reject("honeypot");
            }
        }

        // 2) CAPTCHA verify: on the login form a trusted device is not
        //    challenged, matching the widget contributor that does not
        //    render the captcha for it — a captcha the user was never shown
        //    can't be solved.
        ProtectionSettings.Captcha captcha = settings.captcha();
        // The trusted-device skip applies only on the two login paths. Every other path the guard
        // sees is still challenged when captcha is active.
        if (captcha.active()
                && !(isLoginForm(request)
                        && trustedDeviceService.isTrusted(request, scope))) {
            // The token parameter name depends on the configured provider.
            String token = request.getParameter(CaptchaVerifier.tokenParam(captcha.provider()));
            if (!captchaVerifier.verify(captcha, token, ClientIp.of(request))) {
                return LoginFormVerdict.reject("captcha");
            }
        }
        return LoginFormVerdict.ok();
    }

    /** The app and tenant login paths. */
    static boolean isLoginForm(HttpServletRequest request) {
        String path = routedPath(request);
        return "/app/login".equals(path) || "/login".equals(path);
    }

    /** The routed path (servlet path + path info), falling back to the
     *  request URI when both are empty. */
    static String routedPath(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        String pathInfo = request.getPathInfo();
        String path = (servletPath == null ? "" : servletPath)
                + (pathInfo == null ? "" : pathInfo);
        // String.valueOf turns a null URI into "null", so this method never returns null.
        return path.isEmpty() ? String.valueOf(request.getRequestURI()) : path;
    }
}
