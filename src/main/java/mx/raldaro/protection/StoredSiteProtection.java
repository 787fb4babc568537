package mx.raldaro.protection;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.function.UnaryOperator;

/**
 * Persisted model of the <em>per-site</em> protection config — the subset that is overridable
 * per site (the honeypot guard and the login CAPTCHA). The login-attempt limits are not stored
 * here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StoredSiteProtection {

    /** Whether the honeypot guard is installed on this site. */
    private boolean honeypotEnabled = true;

    /**
     * Non-null default, so a document without a captcha section still resolves.
     */
    private StoredProtection.StoredCaptcha captcha = new StoredProtection.StoredCaptcha();

    public StoredSiteProtection() {
    }

    public StoredSiteProtection(boolean honeypotEnabled, StoredProtection.StoredCaptcha captcha) {
        this.honeypotEnabled = honeypotEnabled;
        // A null captcha is replaced, so toSettings sees a section.
        this.captcha = captcha != null ? captcha : new StoredProtection.StoredCaptcha();
    }

    /**
     * Resolves this stored shape into a {@link ProtectionSettings} carrying the per-site fields;
     * the attempt-guard fields are passed as zero and so take the record's defaults.
     *
     * @param decrypt reverses the at-rest encryption of the captcha secret
     * @return the per-site protection settings
     */
    public ProtectionSettings toSettings(UnaryOperator<String> decrypt) {
        // Guards against a null captcha set through setCaptcha or read from storage.
        StoredProtection.StoredCaptcha c = this.captcha != null ? this.captcha : new StoredProtection.StoredCaptcha();
        // Only the secret is decrypted; the other captcha fields pass through as stored.
        ProtectionSettings.Captcha resolved = new ProtectionSettings.Captcha(c.isEnabled(),
                c.getProvider(), c.getSiteKey(), decrypt.apply(c.getSecretKey()),
                c.getScoreThreshold());
        // Attempt-guard fields are not per-site: zeros are normalized to defaults by the record.
        return new ProtectionSettings(this.honeypotEnabled, 0, 0, 0, resolved);
    }

    public boolean isHoneypotEnabled() { return this.honeypotEnabled; }
    public void setHoneypotEnabled(boolean honeypotEnabled) { this.honeypotEnabled = honeypotEnabled; }
    public StoredProtection.StoredCaptcha getCaptcha() { return this.captcha; }
    public void setCaptcha(StoredProtection.StoredCaptcha captcha) { this.captcha = captcha; }
}
