package mx.raldaro.protection;

import java.io.IOException;

import mx.raldaro.runway.spi.service.ConsoleScreen;
import mx.raldaro.runway.spi.service.RequestContext;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Per-site protection screen: the honeypot and login CAPTCHA as configured for the operator's
 * <em>current site</em>, persisted via {@link ProtectionConfigStore}.
 *
 * <p>Gated by {@code CONFIGURE_SITE}. A request with no bound site cannot configure a site and is
 * rejected.
 */
@Controller
@ConsoleScreen
public class SiteProtectionController {

    private final RequestContext requestContext;

    private final ProtectionConfigStore store;

    private final MessageSource messages;

    /**
     * @param requestContext supplies the site bound to the current view
     * @param store          the configuration store backing the per-site overrides
     * @param messages       the operator-aware source carrying the {@code protection.*} strings
     */
    public SiteProtectionController(RequestContext requestContext, ProtectionConfigStore store,
            @Qualifier("operatorAwareMessageSource") MessageSource messages) {
        this.requestContext = requestContext;
        this.store = store;
        this.messages = messages;
    }

    /**
     * Renders the per-site protection form, pre-filled with this site's current settings. Gated by
     * {@code CONFIGURE_SITE}.
     *
     * @param model the MVC model populated with the form attributes
     * @return the layout view name
     */
    @GetMapping("/__admin/protection")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String form(Model model) {
        // Resolved first, so a request with no bound site fails with 400 before the store is read.
        String siteId = currentSiteId();
        // The site's own overrides pre-fill the form; secretStorable tells the view whether a new
        // secret can be saved.
        ProtectionForm.populate(model, this.store.perSiteSettings(siteId), this.store.secretStorable());
        model.addAttribute("contentTemplate", "__plugin__/protection/site-protection");
        model.addAttribute("pageTitleKey", "protection.screen.site.title");
        return "operator/op-layout";
    }

    /**
     * Persists this site's honeypot and CAPTCHA settings. Gated by {@code CONFIGURE_SITE}.
     *
     * @param honeypotEnabled whether the honeypot guard is installed for this site
     * @param captchaEnabled  whether login CAPTCHA is enforced for this site
     * @param provider        the captcha provider, as an opaque key
     * @param siteKey         the captcha site (public) key
     * @param secretKey       the captcha secret key; blank keeps the existing one
     * @param scoreThreshold  the v3 score threshold
     * @param redirect        carries the flash feedback
     * @return a redirect back to the form
     */
    @PostMapping("/__admin/protection")
    @PreAuthorize("@authz.may('CONFIGURE_SITE')")
    public String save(
            @RequestParam(name = "honeypotEnabled", defaultValue = "false") boolean honeypotEnabled,
            @RequestParam(name = "captchaEnabled", defaultValue = "false") boolean captchaEnabled,
            @RequestParam(required = false) String provider,
            @RequestParam(required = false) String siteKey,
            @RequestParam(required = false) String secretKey,
            @RequestParam(defaultValue = "0.5") double scoreThreshold,
            RedirectAttributes redirect) {
        // Fails with 400 before any read or write when no site is bound.
        String siteId = currentSiteId();
        // The attempt-guard fields (maxAttempts, windowSeconds, lockoutSeconds) are not edited on
        // this screen, so zeros are passed for them.
        ProtectionSettings current = this.store.perSiteSettings(siteId);
        // Reading the current settings sits outside this try, so a read failure propagates instead
        // of becoming a flash error.
        try {
            // The zeros are replaced by the record defaults in ProtectionSettings, so a per-site
            // save never carries zero attempt limits.
            ProtectionSettings updated = ProtectionForm.merge(current, honeypotEnabled, 0, 0, 0,
                    captchaEnabled, provider, siteKey, secretKey, scoreThreshold);
            // An unchanged (blank) secret is kept by ProtectionForm.merge above.
            this.store.savePerSite(siteId, updated);
            redirect.addFlashAttribute("flash", message("protection.screen.saved", "Protection settings saved."));
        } catch (IllegalStateException noKey) {
            // A captcha secret was submitted but no encryption key is configured; surface a clear
            // operator error instead.
            redirect.addFlashAttribute("error", message("protection.screen.noCipher",
                    "Cannot store the captcha secret: no encryption key is configured (runway.security.secret-key)."));
        } catch (IOException e) {
            // Any storage IOException becomes a generic flash error; the operator is still
            // redirected.
            redirect.addFlashAttribute("error", message("protection.screen.failed", "Could not save protection settings."));
        }
        // Every outcome, success or error, redirects back to the form, with feedback carried as a
        // flash attribute.
        return "redirect:/__admin/protection";
    }

    /**
     * Resolves the site id the view is bound to, rejecting a request with no bound site.
     *
     * @return the bound site id
     */
    private String currentSiteId() {
        // A missing site binding is answered as a client error (400), not a server failure.
        return this.requestContext.site()
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "no bound tenancy"))
                .id();
    }

    /**
     * Renders a status message against the operator-aware source.
     *
     * @param code     the message key
     * @param fallback the default text
     * @return the resolved message
     */
    private String message(String code, String fallback) {
        // The fallback text is used when the key is absent from the operator-aware source. The
        // locale is taken from the current thread's locale context.
        return this.messages.getMessage(code, null, fallback, LocaleContextHolder.getLocale());
    }

}
