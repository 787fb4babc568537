/*
 * Mutable persisted shape of the protection settings, filled through its no-arg constructors and
 * setters or through the full constructor. Field defaults mirror ProtectionSettings.defaults() and
 * Captcha.disabled(). toSettings is the bridge to the immutable record: it passes the stored
 * secret through the caller's decrypt function and leaves range checks to the record's canonical
 * constructor. Out-of-range numbers can therefore sit here until they are converted.
 */
package mx.raldaro.protection;

import java.util.function.UnaryOperator;

/**
 * Persisted model of the effective protection config. Kept separate from
 * {@link ProtectionSettings} so the captcha secret can be stored encrypted at rest.
 */
public class StoredProtection {

    /**
     * Defaults equal ProtectionSettings.defaults(): honeypot on, 5 attempts, a 300-second window
     * and a 900-second lockout.
     */
    private boolean honeypotEnabled = true;
    private int maxAttempts = ProtectionSettings.DEFAULT_MAX_ATTEMPTS;
    private int windowSeconds = ProtectionSettings.DEFAULT_WINDOW_SECONDS;
    private int lockoutSeconds = ProtectionSettings.DEFAULT_LOCKOUT_SECONDS;
    private StoredCaptcha captcha = new StoredCaptcha();

    public StoredProtection() {
    }

    public StoredProtection(boolean honeypotEnabled, int maxAttempts, int windowSeconds,
            int lockoutSeconds, StoredCaptcha captcha) {
        this.honeypotEnabled = honeypotEnabled;
        this.maxAttempts = maxAttempts;
        this.windowSeconds = windowSeconds;
        this.lockoutSeconds = lockoutSeconds;
        // A null captcha becomes an empty StoredCaptcha, so after this constructor toSettings and
        // getCaptcha see a value.
        this.captcha = captcha != null ? captcha : new StoredCaptcha();
    }

    /** Resolves this stored shape into an in-memory settings record. */
    public ProtectionSettings toSettings(UnaryOperator<String> decrypt) {
        // setCaptcha can store null, so this falls back to a default StoredCaptcha rather than
        // failing.
        StoredCaptcha c = this.captcha != null ? this.captcha : new StoredCaptcha();
        ProtectionSettings.Captcha resolved = new ProtectionSettings.Captcha(c.isEnabled(),
                c.getProvider(), c.getSiteKey(), decrypt.apply(c.getSecretKey()),
                c.getScoreThreshold());
        // The record replaces non-positive numbers with its defaults: a stored maxAttempts of 0
        // yields 5, and a windowSeconds of -1 yields 300.
        return new ProtectionSettings(this.honeypotEnabled, this.maxAttempts, this.windowSeconds,
                this.lockoutSeconds, resolved);
    }

    public boolean isHoneypotEnabled() { return this.honeypotEnabled; }
    public void setHoneypotEnabled(boolean honeypotEnabled) { this.honeypotEnabled = honeypotEnabled; }
    public int getMaxAttempts() { return this.maxAttempts; }
    public void setMaxAttempts(int maxAttempts) { this.maxAttempts = maxAttempts; }
    public int getWindowSeconds() { return this.windowSeconds; }
    public void setWindowSeconds(int windowSeconds) { this.windowSeconds = windowSeconds; }
    public int getLockoutSeconds() { return this.lockoutSeconds; }
    public void setLockoutSeconds(int lockoutSeconds) { this.lockoutSeconds = lockoutSeconds; }
    /**
     * Returns the held object itself, so changes made through it alter this model; it may be null
     * after setCaptcha(null).
     */
    public StoredCaptcha getCaptcha() { return this.captcha; }
    public void setCaptcha(StoredCaptcha captcha) { this.captcha = captcha; }

    /** Stored CAPTCHA shape (secret key encrypted at rest). */
    public static class StoredCaptcha {

        /**
         * Defaults equal Captcha.disabled(): off, provider recaptcha-v2, empty keys and a score
         * threshold of 0.5.
         */
        private boolean enabled;
        private String provider = "recaptcha-v2";
        private String siteKey = "";
        /** Encrypted at rest; empty = not configured. */
        private String secretKey = "";
        private double scoreThreshold = 0.5;

        public boolean isEnabled() { return this.enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public String getProvider() { return this.provider; }
        public void setProvider(String provider) { this.provider = provider; }
        public String getSiteKey() { return this.siteKey; }
        public void setSiteKey(String siteKey) { this.siteKey = siteKey; }
        public String getSecretKey() { return this.secretKey; }
        public void setSecretKey(String secretKey) { this.secretKey = secretKey; }
        public double getScoreThreshold() { return this.scoreThreshold; }
        public void setScoreThreshold(double scoreThreshold) { this.scoreThreshold = scoreThreshold; }

        public StoredCaptcha() {
        }

        /**
         * Values are stored as given; no null replacement, trimming or provider check happens
         * here.
         */
        public StoredCaptcha(boolean enabled, String provider, String siteKey, String secretKey,
                double scoreThreshold) {
            this.enabled = enabled;
            this.provider = provider;
            this.siteKey = siteKey;
            this.secretKey = secretKey;
            this.scoreThreshold = scoreThreshold;
        }
    }
}
