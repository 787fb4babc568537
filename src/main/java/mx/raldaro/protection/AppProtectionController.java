/*
 * Serves the application-scope protection form. A GET fills the model from the store's app
 * settings and renders it inside the operator layout. A POST merges the submitted fields into the
 * current app settings, saves them, and redirects back to that GET with a flash message. Both
 * handlers need CONFIGURE_APP, and the store is the only state they share.
 */
package mx.raldaro.protection;

import java.io.IOException;

import mx.raldaro.runway.spi.service.ConsoleScreen;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * App-wide protection screen: the honeypot, the login lockout limits and the login CAPTCHA of the
 * application scope, persisted via {@link ProtectionConfigStore}. Gated by {@code CONFIGURE_APP}.
 */
@Controller
@ConsoleScreen
public class AppProtectionController {

    /**
     * Source of the app scope's settings for both handlers and the destination of every save.
     */
    private final ProtectionConfigStore store;

    /**
     * Resolves the flash texts; the qualifier picks one named bean among the MessageSource beans.
     */
    private final MessageSource messages;

    public AppProtectionController(ProtectionConfigStore store,
            @Qualifier("operatorAwareMessageSource") MessageSource messages) {
        this.store = store;
        this.messages = messages;
    }

    /** Renders the app protection form, pre-filled with the app scope's settings. */
    @GetMapping("/app/admin/protection")
    @PreAuthorize("@authz.may('CONFIGURE_APP')")
    public String form(Model model) {
        ProtectionForm.populate(model, this.store.appSettings(), this.store.secretStorable());
        // The shared operator layout is returned below, and these two attributes tell it which
        // inner template and title key to use.
        model.addAttribute("contentTemplate", "__plugin__/protection/app-protection");
        model.addAttribute("pageTitleKey", "protection.screen.app.title");
        return "operator/op-layout";
    }

    /** Persists the app scope's settings; a blank secret keeps the stored one. */
    @PostMapping("/app/admin/protection")
    @PreAuthorize("@authz.may('CONFIGURE_APP')")
    public String save(
            @RequestParam(name = "honeypotEnabled", defaultValue = "false") boolean honeypotEnabled,
            @RequestParam(defaultValue = "0") int maxAttempts,
            @RequestParam(defaultValue = "0") int windowSeconds,
            @RequestParam(defaultValue = "0") int lockoutSeconds,
            @RequestParam(name = "captchaEnabled", defaultValue = "false") boolean captchaEnabled,
            @RequestParam(required = false) String provider,
            @RequestParam(required = false) String siteKey,
            @RequestParam(required = false) String secretKey,
            @RequestParam(defaultValue = "0.5") double scoreThreshold,
            RedirectAttributes redirect) {
        // The current settings are read first because merge builds the new ones from them, which
        // is how a blank secret can keep the stored value.
        ProtectionSettings current = this.store.appSettings();
        try {
            // Unchecked checkboxes are not posted, so honeypotEnabled and captchaEnabled fall back
            // to false; absent numbers arrive as 0 and an absent threshold as 0.5, the same
            // default the Captcha properties use.
            this.store.saveApp(ProtectionForm.merge(current, honeypotEnabled, maxAttempts,
                    windowSeconds, lockoutSeconds, captchaEnabled, provider, siteKey, secretKey,
                    scoreThreshold));
            // Flash attributes survive one redirect, so the message shows on the next GET of the
            // form and not after a reload.
            redirect.addFlashAttribute("flash", message("protection.screen.saved", "Protection settings saved."));
        } catch (IllegalStateException noKey) {
            // An IllegalStateException from merge or save is reported as the missing encryption
            // key case.
            redirect.addFlashAttribute("error", message("protection.screen.noCipher",
                    "Cannot store the captcha secret: no encryption key is configured (runway.security.secret-key)."));
        } catch (IOException e) {
            // An IOException from the save gets the generic failure text; both error paths still
            // reach the redirect below.
            redirect.addFlashAttribute("error", message("protection.screen.failed", "Could not save protection settings."));
        }
        // Redirect after post, so a browser refresh repeats the GET and not the save.
        return "redirect:/app/admin/protection";
    }

    private String message(String code, String fallback) {
        // Passes no arguments; the fallback English text is returned when the code has no entry
        // for the request's locale.
        return this.messages.getMessage(code, null, fallback, LocaleContextHolder.getLocale());
    }
}
