/*
 * Binds the runway.plugin.protection settings into a tree of mutable beans. The top level holds
 * the allowlist and one nested object per area, and each nested class starts from the defaults in
 * its field initialisers, so an unset key keeps that value. Spring Boot's relaxed binding maps
 * kebab-case keys such as rate-limit.auto-block.breach-threshold onto these properties.
 */
package mx.raldaro.protection;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The protection module's settings ({@code runway.plugin.protection.*}): the edge allowlist, the
 * rate limiter and its auto-block escalation, the login protection that seeds a fresh install's
 * app scope, and the remember-device window. Login defaults match {@link ProtectionSettings#defaults()}.
 */
@ConfigurationProperties(prefix = "runway.plugin.protection")
public class ProtectionProperties {

    /** IPs/CIDRs never limited or blocked. */
    private List<String> allowlist = new ArrayList<>();
    /**
     * Nested groups are created eagerly, so a chain such as getRateLimit().getAutoBlock() works
     * with no keys set.
     */
    private RateLimit rateLimit = new RateLimit();
    private Login login = new Login();
    private RememberDevice rememberDevice = new RememberDevice();

    public List<String> getAllowlist() { return this.allowlist; }
    /**
     * Binding replaces the whole list; a configured allowlist does not add to the empty default.
     */
    public void setAllowlist(List<String> allowlist) { this.allowlist = allowlist; }
    public RateLimit getRateLimit() { return this.rateLimit; }
    public void setRateLimit(RateLimit rateLimit) { this.rateLimit = rateLimit; }
    public Login getLogin() { return this.login; }
    public void setLogin(Login login) { this.login = login; }
    public RememberDevice getRememberDevice() { return this.rememberDevice; }
    public void setRememberDevice(RememberDevice rememberDevice) { this.rememberDevice = rememberDevice; }

    /** Per-IP token bucket: burst capacity and sustained refill rate. */
    public static class RateLimit {

        /**
         * Worked example with the defaults: an address may send 100 requests at once, then is held
         * to 20 per second, and an emptied bucket needs 100 / 20 = 5 seconds to fill again.
         */
        private int capacity = 100;
        /**
         * A double, so rates below one per second are possible; 0.001 adds one token every 1000
         * seconds.
         */
        private double refillPerSecond = 20;
        private AutoBlock autoBlock = new AutoBlock();

        public int getCapacity() { return this.capacity; }
        public void setCapacity(int capacity) { this.capacity = capacity; }
        public double getRefillPerSecond() { return this.refillPerSecond; }
        public void setRefillPerSecond(double refillPerSecond) { this.refillPerSecond = refillPerSecond; }
        public AutoBlock getAutoBlock() { return this.autoBlock; }
        public void setAutoBlock(AutoBlock autoBlock) { this.autoBlock = autoBlock; }
    }

    /** Repeated rate-limit breaches within a window turn into a temporary block. */
    public static class AutoBlock {

        /**
         * On by default: with the values below, 20 breaches inside 60 seconds lead to a
         * 600-second, ten-minute block.
         */
        private boolean enabled = true;
        private int breachThreshold = 20;
        /**
         * Both durations are in seconds, held as long.
         */
        private long windowSeconds = 60;
        private long blockSeconds = 600;

        public boolean isEnabled() { return this.enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public int getBreachThreshold() { return this.breachThreshold; }
        public void setBreachThreshold(int breachThreshold) { this.breachThreshold = breachThreshold; }
        public long getWindowSeconds() { return this.windowSeconds; }
        public void setWindowSeconds(long windowSeconds) { this.windowSeconds = windowSeconds; }
        public long getBlockSeconds() { return this.blockSeconds; }
        public void setBlockSeconds(long blockSeconds) { this.blockSeconds = blockSeconds; }
    }

    /** Login protection seeding the app scope of a fresh install. */
    public static class Login {

        /**
         * The honeypot is on by default, unlike the CAPTCHA.
         */
        private boolean honeypotEnabled = true;
        /**
         * These three start from ProtectionSettings' constants, so this seed and
         * ProtectionSettings.defaults() stay aligned when the constants change.
         */
        private int maxAttempts = ProtectionSettings.DEFAULT_MAX_ATTEMPTS;
        private long windowSeconds = ProtectionSettings.DEFAULT_WINDOW_SECONDS;
        private long lockoutSeconds = ProtectionSettings.DEFAULT_LOCKOUT_SECONDS;
        private Captcha captcha = new Captcha();

        public boolean isHoneypotEnabled() { return this.honeypotEnabled; }
        public void setHoneypotEnabled(boolean honeypotEnabled) { this.honeypotEnabled = honeypotEnabled; }
        public int getMaxAttempts() { return this.maxAttempts; }
        public void setMaxAttempts(int maxAttempts) { this.maxAttempts = maxAttempts; }
        public long getWindowSeconds() { return this.windowSeconds; }
        public void setWindowSeconds(long windowSeconds) { this.windowSeconds = windowSeconds; }
        public long getLockoutSeconds() { return this.lockoutSeconds; }
        public void setLockoutSeconds(long lockoutSeconds) { this.lockoutSeconds = lockoutSeconds; }
        public Captcha getCaptcha() { return this.captcha; }
        public void setCaptcha(Captcha captcha) { this.captcha = captcha; }
    }

    /** The login CAPTCHA; the secret key is given encrypted. */
    public static class Captcha {

        /**
         * A primitive boolean, so the CAPTCHA is off unless a key sets it.
         */
        private boolean enabled;
        /**
         * Only the value recaptcha-v3 makes CaptchaVerifier add the site key to the script URL and
         * check the score; any other string is handled as v2.
         */
        private String provider = "recaptcha-v2";
        /**
         * Unset keys are empty strings, not null.
         */
        private String siteKey = "";
        private String secretKey = "";
        /**
         * Compared with >= against the v3 score: with 0.5, a score of 0.5 passes and 0.4 fails; v2
         * verification ignores it.
         */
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
    }

    /** The "remember this device" CAPTCHA bypass. */
    public static class RememberDevice {

        /**
         * Off unless a key sets it.
         */
        private boolean enabled;
        /**
         * Length of the remember-device window in days; 30 unless configured.
         */
        private int days = 30;

        public boolean isEnabled() { return this.enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public int getDays() { return this.days; }
        public void setDays(int days) { this.days = days; }
    }
}
