package mx.raldaro.protection;

/**
 * The effective protection configuration: honeypot, login lockout and login CAPTCHA. Immutable
 * value object; the persisted shape lives in {@link StoredProtection}.
 *
 * @param honeypotEnabled whether the honeypot guard is installed
 * @param maxAttempts      failed logins per IP before lockout
 * @param windowSeconds    sliding failure window
 * @param lockoutSeconds   lockout duration
 * @param captcha          the login CAPTCHA configuration
 */
public record ProtectionSettings(
        boolean honeypotEnabled,
        int maxAttempts,
        int windowSeconds,
        int lockoutSeconds,
        Captcha captcha
) {

    /** Default failed-login attempts before lockout. */
    public static final int DEFAULT_MAX_ATTEMPTS = 5;
    /** Default sliding failure window in seconds. */
    public static final int DEFAULT_WINDOW_SECONDS = 300;
    /** Default lockout duration in seconds. */
    public static final int DEFAULT_LOCKOUT_SECONDS = 900;

    /**
     * Canonical constructor: normalizes non-positive numeric fields to defaults so a settings
     * record (defaults or persisted) is always within valid ranges.
     */
    public ProtectionSettings {
        // A missing captcha becomes the disabled default, so captcha() is never null.
        if (captcha == null) {
            captcha = Captcha.disabled();
        }
        // Zero or negative limits fall back to the defaults. E.g. (true, 0, -1, 60, null) yields 5
        // attempts, a 300 s window, a 60 s lockout and a disabled captcha.
        if (maxAttempts <= 0) {
            maxAttempts = DEFAULT_MAX_ATTEMPTS;
        }
        if (windowSeconds <= 0) {
            windowSeconds = DEFAULT_WINDOW_SECONDS;
        }
        if (lockoutSeconds <= 0) {
            lockoutSeconds = DEFAULT_LOCKOUT_SECONDS;
        }
    }

    /**
     * Captcha configuration (reCAPTCHA v2/v3) for the operator-facing form.
     *
     * @param enabled        whether CAPTCHA is enforced at login
     * @param provider       provider key (e.g. {@code recaptcha-v2})
     * @param siteKey        public site key
     * @param secretKey      server-side secret (empty = not configured)
     * @param scoreThreshold reCAPTCHA v3 score threshold
     */
    public record Captcha(boolean enabled, String provider, String siteKey,
            String secretKey, double scoreThreshold) {

        /** Returns a disabled captcha configuration with defaults for an empty form. */
        public static Captcha disabled() {
            return new Captcha(false, "recaptcha-v2", "", "", 0.5);
        }

        /** {@code true} when CAPTCHA is enabled and both keys are present. */
        public boolean active() {
            // The enabled flag alone is not enough: a blank site key or secret key leaves CAPTCHA
            // inactive.
            return enabled && siteKey != null && !siteKey.isBlank()
                    && secretKey != null && !secretKey.isBlank();
        }
    }

    /** Returns the default protection configuration. */
    public static ProtectionSettings defaults() {
        // Honeypot on, attempt limits at their defaults, CAPTCHA off.
        return new ProtectionSettings(true, DEFAULT_MAX_ATTEMPTS, DEFAULT_WINDOW_SECONDS,
                DEFAULT_LOCKOUT_SECONDS, Captcha.disabled());
    }
}
