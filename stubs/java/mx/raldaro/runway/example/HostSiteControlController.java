// Stand-in for the host platform's app console action on a site's login CAPTCHA, through the
// SiteLoginProtectionControl SPI.
package mx.raldaro.runway.example;

import mx.raldaro.runway.spi.SiteLoginProtectionControl;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HostSiteControlController {

    private final SiteLoginProtectionControl control;

    public HostSiteControlController(SiteLoginProtectionControl control) {
        this.control = control;
    }

    @GetMapping("/app/sites/{siteId}/login-captcha")
    @PreAuthorize("@authz.may('CONFIGURE_APP')")
    public String captcha(@PathVariable String siteId) {
        return "captchaEnabled=" + control.captchaEnabled(siteId);
    }

    @PostMapping("/app/sites/{siteId}/login-captcha/disable")
    @PreAuthorize("@authz.may('CONFIGURE_APP')")
    public String disable(@PathVariable String siteId) {
        control.disableCaptcha(siteId);
        return captcha(siteId);
    }
}
