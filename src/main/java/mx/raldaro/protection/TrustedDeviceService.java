package mx.raldaro.protection;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Duration;

import mx.raldaro.runway.crypto.SecretCipher;
import mx.raldaro.runway.security.ProtectionScope;
import mx.raldaro.runway.security.TrustedDeviceIssuer;

import org.springframework.http.ResponseCookie;

/**
 * Issues and validates the scoped "remember this device" cookie that
 * lets a device skip CAPTCHA for the <em>same</em> scope for 1..365 days.
 * Implements {@link TrustedDeviceIssuer} so CAPTCHA enforcement can honour
 * (and offer) bypass without depending on this module.
 *
 * <p>The cookie payload is encrypted with {@link SecretCipher} and carries an
 * embedded expiry, so a tampered or forged value fails decryption. It is bound
 * to a {@code realm|siteId} fingerprint so it cannot be replayed across realms
 * or tenant sites. Cookies are {@code HttpOnly}, {@code SameSite=Lax},
 * {@code Secure} on secure requests, with a {@code Max-Age} of the configured days.
 */
public final class TrustedDeviceService implements TrustedDeviceIssuer {

    /** Submit param a challenge form posts (consent checkbox) to request trust. */
    static final String REMEMBER_PARAM = "remember-device";

    private static final String COOKIE_PREFIX = "runway_td_";
    private static final int MIN_DAYS = 1;
    private static final int MAX_DAYS = 365;

    private final ProtectionProperties properties;
    private final ProtectionConfigStore configStore;
    private final SecretCipher cipher;

    public TrustedDeviceService(ProtectionProperties properties, ProtectionConfigStore configStore,
                                SecretCipher cipher) {
        this.properties = properties;
        this.configStore = configStore;
        this.cipher = cipher;
    }

    /** {@code true} when trusted devices can be offered/honoured (enabled + cipher available). */
    public boolean isEnabled() {
        return properties.getRememberDevice().isEnabled() && cipher.isAvailable();
    }

    /**
     * {@return remember-device window in whole days, clamped to [1,365]}
     */
    public int rememberDays() {
        int days = properties.getRememberDevice().getDays();
        return Math.max(MIN_DAYS, Math.min(MAX_DAYS, days));
    }

    /**
     * Issues the trusted-device cookie for {@code scope} when remember-device is
     * enabled, the user ticked the consent checkbox ({@link #REMEMBER_PARAM}) and
     * the scope has an active CAPTCHA config (no CAPTCHA, no trust). No-op for
     * the unscoped tenant realm or when not opted in.
     */
    public void rememberIfRequested(HttpServletRequest request, HttpServletResponse response,
                                    ProtectionScope scope) {
        if (!isEnabled() || unscopedTenant(scope)) {
            return;
        }
        if (request.getParameter(REMEMBER_PARAM) == null) {
            return;
        }
        if (!configStore.resolve(scope).captcha().active()) {
            return;
        }
        long expiresAt = System.currentTimeMillis() + (long) rememberDays() * 86_400_000L;
        String payload;
        try {
            payload = cipher.encrypt(scope.realm().name() + '|' + siteIdOf(scope) + '|' + expiresAt);
        } catch (RuntimeException ex) {
            return; // fail-closed: no trust cookie
        }
        ResponseCookie cookie = ResponseCookie.from(cookieName(scope), payload)
                .path("/")
                .httpOnly(true)
                .secure(request.isSecure())
                .sameSite("Lax")
                .maxAge(Duration.ofDays(rememberDays()))
                .build();
        response.addHeader("Set-Cookie", cookie.toString());
    }

    /**
     * {@inheritDoc}
     * <p>True when a valid cookie is present, decrypts, is bound (via the payload
     * fingerprint) to exactly {@code scope}, and has not expired.</p>
     */
    @Override
    public boolean isTrusted(HttpServletRequest request, ProtectionScope scope) {
        if (!isEnabled() || unscopedTenant(scope)) {
            return false;
        }
        String raw = readCookie(request, cookieName(scope));
        if (raw == null || !cipher.isEncrypted(raw)) {
            return false;
        }
        String payload;
        try {
            payload = cipher.decrypt(raw);
        } catch (RuntimeException ex) {
            return false; // tampered or undecryptable value
        }
        String[] parts = payload.split("\\|", 3);
        if (parts.length != 3
                || !parts[0].equals(scope.realm().name())
                || !parts[1].equals(siteIdOf(scope))) {
            return false;
        }
        try {
            return Long.parseLong(parts[2]) > System.currentTimeMillis();
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * A tenant request without a resolved site carries no site yet, so no
     * site-bound trust cookie can be issued or honoured for it.
     */
    private static boolean unscopedTenant(ProtectionScope scope) {
        return scope.realm() == ProtectionScope.Realm.TENANT && scope.resolvedSiteId().isEmpty();
    }

    private static String siteIdOf(ProtectionScope scope) {
        return scope.siteId() == null ? "" : scope.siteId();
    }

    /** Cookie name per scope: one for the application realm, one per tenant site. */
    private static String cookieName(ProtectionScope scope) {
        return COOKIE_PREFIX + (scope.realm() == ProtectionScope.Realm.APPLICATION
                ? "app" : "site_" + scope.siteId());
    }

    private static String readCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            if (name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }
}
