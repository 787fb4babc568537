package mx.raldaro.protection;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import mx.raldaro.runway.crypto.SecretCipher;
import mx.raldaro.runway.security.ProtectionScope;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.YamlStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The protection settings store: the app-default scope (seeded from
 * {@link ProtectionProperties}, persisted under the plugin settings
 * directory) and the per-site override scope (under the site plugin config
 * files). Both scopes store the captcha secret encrypted — supplied
 * plaintext here, ciphertext on disk.
 */
public class ProtectionConfigStore {

    private static final Logger log = LoggerFactory.getLogger(ProtectionConfigStore.class);

    /** File name under the plugin settings directory. */
    static final String APP_CONFIG_FILE = "protection-app.yml";

    private final ProtectionProperties appProperties;
    private final StorageLayout layout;
    private final YamlStore yaml;
    private final SecretCipher cipher;

    /** Cached app scope, replaced atomically on save. */
    private final AtomicReference<ProtectionSettings> appSnapshot = new AtomicReference<>();

    public ProtectionConfigStore(ProtectionProperties appProperties,
                                 StorageLayout layout,
                                 YamlStore yaml,
                                 SecretCipher cipher) {
        this.appProperties = appProperties;
        this.layout = layout;
        this.yaml = yaml;
        this.cipher = cipher;
        // The app scope is read from disk once, here. Later edits to the file are not seen until
        // saveApp replaces the snapshot.
        this.appSnapshot.set(seedAppSettings());
    }

    // ---------------------------------------------------------------- reads

    /**
     * The effective settings for {@code scope}: the app scope for the
     * application realm; for a tenant, the resolved site's override, or the
     * defaults when no site is resolved. A {@code null} scope yields the
     * defaults.
     */
    public ProtectionSettings resolve(ProtectionScope scope) {
        if (scope == null) {
            // A null scope gets the defaults, not the app scope.
            return ProtectionSettings.defaults();
        }
        return switch (scope.realm()) {
            case APPLICATION -> appSettings();
            // A tenant request with no resolved site falls back to the defaults, not to the app
            // settings.
            case TENANT -> scope.resolvedSiteId()
                    .map(this::perSiteSettings)
                    .orElseGet(ProtectionSettings::defaults);
        };
    }

    /** The app-default settings (cached; replaced atomically on save). */
    public ProtectionSettings appSettings() {
        ProtectionSettings current = appSnapshot.get();
        // Falls back to the defaults if the snapshot was never set.
        return current != null ? current : ProtectionSettings.defaults();
    }

    /** Persist app-default settings (encrypting a supplied plaintext
     *  secret); the in-memory snapshot is then replaced atomically. */
    public void saveApp(ProtectionSettings settings) throws IOException {
        // Runs before any write: if a secret is supplied but cannot be encrypted, this throws, and
        // both the file and the snapshot stay unchanged.
        StoredProtection stored = toStored(settings);
        // The write comes first. An IOException here leaves the old snapshot in effect.
        yaml.write(appConfigFile(), stored);
        // The snapshot is rebuilt from the stored, encrypted form, so memory holds what a restart
        // would load.
        appSnapshot.set(stored.toSettings(this::decryptQuietly));
        log.info("saved app protection config ({} captcha secret)",
                stored.getCaptcha().getSecretKey().isBlank() ? "no" : "encrypted");
    }

    /** The per-site override for {@code siteId}. A missing or unreadable
     *  file yields the defaults. */
    public ProtectionSettings perSiteSettings(String siteId) {
        // The file is read on every call with no cache, so a saved override applies on the next
        // request.
        StoredSiteProtection stored = readPerSite(siteId).orElse(null);
        if (stored == null) {
            return ProtectionSettings.defaults();
        }
        return stored.toSettings(this::decryptQuietly);
    }

    /**
     * Persist a site's protection override in the site's plugin config
     * file. A supplied captcha secret is encrypted; a host without an
     * encryption key refuses here rather than persisting plaintext.
     *
     * @param siteId the site id
     * @param settings the new override (its captcha {@code secretKey}
     *        plaintext, or blank to store none)
     */
    public void savePerSite(String siteId, ProtectionSettings settings) throws IOException {
        // Only the honeypot flag and the captcha are stored per site. Attempts, window and lockout
        // are not.
        StoredSiteProtection stored = toStoredSite(settings);
        Path file = layout.sitePluginConfigFile(siteId, "protection");
        yaml.write(file, stored);
        log.info("saved per-site protection config for site '{}' ({} captcha secret)",
                siteId, stored.getCaptcha().getSecretKey().isBlank() ? "no" : "encrypted");
    }

    /** Whether {@code siteId}'s stored override has the login CAPTCHA
     *  enabled. */
    public boolean siteCaptchaEnabled(String siteId) {
        // A missing, unreadable or captcha-less override counts as not enabled.
        return readPerSite(siteId)
                .map(s -> s.getCaptcha() != null && s.getCaptcha().isEnabled())
                .orElse(false);
    }

    /**
     * Disable the site's login CAPTCHA. Only the enabled flag flips: the
     * provider, keys and score threshold are kept, so it can be re-enabled
     * later. Returns {@code false} when the site has no stored
     * captcha-enabled override to disable.
     */
    public boolean disableSiteCaptcha(String siteId) throws IOException {
        StoredSiteProtection stored = readPerSite(siteId).orElse(null);
        if (stored == null || stored.getCaptcha() == null
                || !stored.getCaptcha().isEnabled()) {
            return false;
        }
        StoredProtection.StoredCaptcha c = stored.getCaptcha();
        // The stored ciphertext is copied as-is, so disabling needs no encryption key.
        stored.setCaptcha(new StoredProtection.StoredCaptcha(
                false, c.getProvider(), c.getSiteKey(), c.getSecretKey(),
                c.getScoreThreshold()));
        // The whole override is rewritten, including the honeypot flag just read.
        yaml.write(layout.sitePluginConfigFile(siteId, "protection"), stored);
        log.info("app operator disabled login CAPTCHA for site '{}' (keys preserved)", siteId);
        return true;
    }

    /** {@code true} when a supplied captcha secret can actually be stored
     *  (the cipher holds a key). */
    public boolean secretStorable() {
        return cipher.isAvailable();
    }

    // ------------------------------------------------------------- internals

    private StoredProtection toStored(ProtectionSettings settings) {
        return new StoredProtection(
                settings.honeypotEnabled(),
                settings.maxAttempts(),
                settings.windowSeconds(),
                settings.lockoutSeconds(),
                toStoredCaptcha(settings.captcha()));
    }

    private StoredSiteProtection toStoredSite(ProtectionSettings settings) {
        return new StoredSiteProtection(
                settings.honeypotEnabled(),
                toStoredCaptcha(settings.captcha()));
    }

    /** The captcha secret to persist: ciphertext for a supplied plaintext,
     *  blank when none is supplied, and a refusal when a secret is supplied
     *  but the host cannot encrypt it. */
    private StoredProtection.StoredCaptcha toStoredCaptcha(ProtectionSettings.Captcha captcha) {
        String storedSecret;
        // A blank supplied secret stores "", and any previously stored secret is not carried over.
        if (captcha.secretKey() == null || captcha.secretKey().isBlank()) {
            storedSecret = "";
        } else if (!cipher.isAvailable()) {
            throw new IllegalStateException(
                    "cannot store a captcha secret: no encryption key is configured"
                  + " (runway.security.secret-key)");
        } else {
            storedSecret = cipher.encrypt(captcha.secretKey());
        }
        return new StoredProtection.StoredCaptcha(captcha.enabled(), captcha.provider(),
                captcha.siteKey(), storedSecret, captcha.scoreThreshold());
    }

    private ProtectionSettings seedAppSettings() {
        try {
            // A saved file replaces the properties entirely; they only seed an install with no
            // file.
            Optional<StoredProtection> saved = yaml.read(appConfigFile(), StoredProtection.class);
            if (saved.isPresent()) {
                warnIfLoginPropertiesAreIgnored();
                return saved.get().toSettings(this::decryptQuietly);
            }
        } catch (IOException | RuntimeException e) {
            log.warn("could not read app protection config {} — seeding from properties: {}",
                    APP_CONFIG_FILE, e.toString());
        }
        return appSettingsFromProperties();
    }

    /** A saved app config wins over {@code runway.plugin.protection.login.*},
     *  which only seeds a fresh install; warn when those properties differ
     *  from their defaults and are therefore ignored. */
    private void warnIfLoginPropertiesAreIgnored() {
        try {
            // Compares against a fresh ProtectionProperties, so the warning depends on
            // ProtectionSettings equality and fires only when some login property differs from its
            // default.
            if (!appSettingsFromProperties(appProperties)
                    .equals(appSettingsFromProperties(new ProtectionProperties()))) {
                log.warn("runway.plugin.protection.login.* is set, but {} (saved from the"
                        + " console's login-protection panel) applies: those properties only"
                        + " seed a fresh install. Change the values on the panel, or remove"
                        + " the properties.", APP_CONFIG_FILE);
            }
        } catch (RuntimeException e) {
            log.debug("could not compare the login properties with their defaults: {}",
                    e.toString());
        }
    }

    /** Seed the app scope from the properties, decrypting any captcha secret
     *  configured there (blank when it cannot be decrypted). */
    private ProtectionSettings appSettingsFromProperties() {
        return appSettingsFromProperties(appProperties);
    }

    /** As {@link #appSettingsFromProperties()}, but over any instance; falls
     *  back to the defaults on failure. */
    private ProtectionSettings appSettingsFromProperties(ProtectionProperties properties) {
        try {
            ProtectionProperties.Login login = properties.getLogin();
            ProtectionProperties.Captcha captchaProps = login.getCaptcha();
            // The secret in the properties goes through decryption. A value that does not decrypt
            // becomes blank.
            String secret = decryptQuietly(captchaProps.getSecretKey());
            ProtectionSettings.Captcha captcha = new ProtectionSettings.Captcha(
                    captchaProps.isEnabled(),
                    captchaProps.getProvider(),
                    captchaProps.getSiteKey(),
                    secret,
                    captchaProps.getScoreThreshold());
            return new ProtectionSettings(
                    login.isHoneypotEnabled(),
                    login.getMaxAttempts(),
                    (int) login.getWindowSeconds(),
                    (int) login.getLockoutSeconds(),
                    captcha);
        } catch (RuntimeException e) {
            log.warn("could not derive app protection settings from properties"
                            + " — using defaults: {}", e.toString());
            return ProtectionSettings.defaults();
        }
    }

    private Path appConfigFile() {
        return layout.pluginSettings().resolve(APP_CONFIG_FILE);
    }

    private Optional<StoredSiteProtection> readPerSite(String siteId) {
        Path file;
        try {
            // A site id the layout rejects throws here, and it is treated as having no override.
            file = layout.sitePluginConfigFile(siteId, "protection");
        } catch (RuntimeException unsafeId) {
            log.warn("unsafe site id for protection config, using defaults: {}",
                    unsafeId.toString());
            return Optional.empty();
        }
        try {
            return yaml.read(file, StoredSiteProtection.class);
        } catch (IOException | RuntimeException e) {
            log.warn("could not read per-site protection config {} — using defaults: {}",
                    file, e.toString());
            return Optional.empty();
        }
    }

    /** Decrypt a stored secret; a blank value, or one that cannot be
     *  decrypted, yields an empty secret (captcha effectively unconfigured). */
    private String decryptQuietly(String value) {
        // Null, blank or undecryptable values all become "", which leaves the captcha without a
        // secret.
        if (value == null || value.isBlank()) {
            return "";
        }
        try {
            return cipher.decrypt(value);
        } catch (RuntimeException e) {
            log.warn("could not decrypt a stored protection secret"
                            + " — treating captcha as unconfigured: {}", e.toString());
            return "";
        }
    }
}
