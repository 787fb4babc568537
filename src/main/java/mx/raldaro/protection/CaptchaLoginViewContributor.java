package mx.raldaro.protection;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import mx.raldaro.runway.security.ProtectionScope;
import mx.raldaro.runway.site.SiteResolver;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Adds the login CAPTCHA to the login and forgot-password views: the scope whose widget
 * {@code __plugin__/protection/captcha-widget} renders, whether the challenge is shown, and whether
 * the remember-device choice is offered. {@code /app/...} paths are the application realm; the
 * others are the tenant site the request resolves to.
 */
public class CaptchaLoginViewContributor implements HandlerInterceptor {

    private final ProtectionConfigStore configStore;
    private final SiteResolver siteResolver;
    private final TrustedDeviceService trustedDeviceService;

    public CaptchaLoginViewContributor(ProtectionConfigStore configStore, SiteResolver siteResolver,
            TrustedDeviceService trustedDeviceService) {
        this.configStore = configStore;
        this.siteResolver = siteResolver;
        this.trustedDeviceService = trustedDeviceService;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
            ModelAndView modelAndView) {
        if (modelAndView == null || !modelAndView.isReference()
                || modelAndView.getViewName().startsWith("redirect:")) {
            return;
        }
        String path = LoginFormPolicyGuard.routedPath(request);
        ProtectionScope scope = path.startsWith("/app/") ? ProtectionScope.application()
                : ProtectionScope.tenant(siteResolver.resolveSiteId(request).orElse(null));
        boolean active = configStore.resolve(scope).captcha().active();
        // As in LoginFormPolicyGuard: a trusted device is not challenged on the two login paths.
        boolean loginPath = LoginFormPolicyGuard.isLoginForm(request);
        boolean required = active && !(loginPath && trustedDeviceService.isTrusted(request, scope));
        modelAndView.addObject("protectionScope", scope);
        modelAndView.addObject("captchaRequired", required);
        modelAndView.addObject("rememberDeviceOffered",
                required && loginPath && trustedDeviceService.isEnabled());
        modelAndView.addObject("rememberDeviceParam", TrustedDeviceService.REMEMBER_PARAM);
        modelAndView.addObject("rememberDeviceDays", trustedDeviceService.rememberDays());
    }
}
