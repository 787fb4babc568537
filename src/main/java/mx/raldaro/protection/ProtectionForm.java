package mx.raldaro.protection;

import java.util.List;
import java.util.Locale;

import org.springframework.ui.Model;

/**
 * Stateless form helper for the protection screens.
 *
 * <p>This helper intentionally takes plain values (not servlet types) so it can be unit-tested
 * without a servlet container.
 */
final class ProtectionForm {

    /** Captcha providers supported by the operator form. */
    static final List<String> PROVIDERS = List.of("recaptcha-v2", "recaptcha-v3");

    private ProtectionForm() {
    }

    /**
     * Builds an updated {@link ProtectionSettings} from raw form field values. A blank
     * {@code secretKey} reuses the secret from the {@code current} settings.
     */
    static ProtectionSettings merge(ProtectionSettings current,
            boolean honeypotEnabled,
            int maxAttempts,
            int windowSeconds,
            int lockoutSeconds,
            boolean captchaEnabled,
            String provider,
            String siteKey,
            String secretKey,
            double scoreThreshold) {
        // A blank or missing secret keeps the current one, so the form can be resubmitted without
        // re-entering it. This needs a non-null current. A supplied secret is stripped of
        // surrounding whitespace.
        String resolvedSecret = (secretKey == null || secretKey.isBlank())
                ? current.captcha().secretKey()
                : secretKey.strip();
        ProtectionSettings.Captcha captcha = new ProtectionSettings.Captcha(
                captchaEnabled,
                normalizeProvider(provider),
                trimToEmpty(siteKey),
                resolvedSecret,
                scoreThreshold);
        return new ProtectionSettings(honeypotEnabled, maxAttempts, windowSeconds, lockoutSeconds,
                captcha);
    }

    /**
     * Populates {@code model} with the attributes the shared CAPTCHA fragment needs.
     */
    static void populate(Model model, ProtectionSettings settings, boolean secretStorable) {
        model.addAttribute("settings", settings);
        model.addAttribute("providers", PROVIDERS);
        // Only a flag is derived from the secret; a blank secret counts as not configured.
        model.addAttribute("captchaSecretConfigured",
                settings.captcha().secretKey() != null && !settings.captcha().secretKey().isBlank());
        model.addAttribute("captchaSecretStorable", secretStorable);
    }

    /**
     * A null or unknown provider falls back to recaptcha-v2. Matching ignores case and surrounding
     * whitespace, e.g. " ReCAPTCHA-V3 " becomes "recaptcha-v3". Locale.ROOT keeps lowercasing
     * independent of the server locale.
     */
    private static String normalizeProvider(String provider) {
        if (provider == null) {
            return "recaptcha-v2";
        }
        String p = provider.strip().toLowerCase(Locale.ROOT);
        return PROVIDERS.contains(p) ? p : "recaptcha-v2";
    }

    private static String trimToEmpty(String value) {
        return value == null ? "" : value.strip();
    }
}
