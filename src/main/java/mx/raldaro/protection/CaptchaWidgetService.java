package mx.raldaro.protection;

import mx.raldaro.runway.console.AssetVersion;
import mx.raldaro.runway.security.ProtectionScope;

/** What a login view needs to render the CAPTCHA widget for a scope. */
public class CaptchaWidgetService {

    /** The module's widget helper script (runs the v3 challenge). */
    static final String HELPER_SCRIPT = "/__plugin__/protection/captcha.js";

    /**
     * The widget render state.
     *
     * @param provider     provider key
     * @param siteKey      public site key
     * @param scriptUrl    the provider's script
     * @param helperScript the module's helper script
     * @param tokenParam   the form field carrying the token
     */
    public record Widget(String provider, String siteKey, String scriptUrl, String helperScript,
            String tokenParam) {
    }

    private final ProtectionConfigStore configStore;
    private final CaptchaVerifier captchaVerifier;
    /** May be null: the helper script is then linked unversioned. */
    private final AssetVersion assetVersion;

    public CaptchaWidgetService(ProtectionConfigStore configStore, CaptchaVerifier captchaVerifier,
            AssetVersion assetVersion) {
        this.configStore = configStore;
        this.captchaVerifier = captchaVerifier;
        this.assetVersion = assetVersion;
    }

    /** The widget for {@code scope}, or {@code null} when its CAPTCHA is not active. */
    public Widget widget(ProtectionScope scope) {
        ProtectionSettings.Captcha captcha = configStore.resolve(scope).captcha();
        if (!captcha.active()) {
            return null;
        }
        return new Widget(captcha.provider(), captcha.siteKey(), captchaVerifier.scriptUrl(captcha),
                assetVersion != null ? assetVersion.versioned(HELPER_SCRIPT) : HELPER_SCRIPT,
                CaptchaVerifier.tokenParam(captcha.provider()));
    }
}
