package mx.raldaro.protection;

import java.io.IOException;
import java.io.UncheckedIOException;

import mx.raldaro.runway.spi.SiteLoginProtectionControl;

/**
 * Protection-module implementation of the core's {@link SiteLoginProtectionControl} SPI: exposes the
 * per-site login-CAPTCHA flag and its disable switch.
 */
public class ProtectionSiteLoginControl implements SiteLoginProtectionControl {

    private final ProtectionConfigStore store;

    /**
     * @param store the per-site protection store
     */
    public ProtectionSiteLoginControl(ProtectionConfigStore store) {
        this.store = store;
    }

    @Override
    public boolean captchaEnabled(String siteId) {
        // Delegates straight to the store, so each call reflects what the store holds.
        return this.store.siteCaptchaEnabled(siteId);
    }

    @Override
    public void disableCaptcha(String siteId) {
        try {
            this.store.disableSiteCaptcha(siteId);
        } catch (IOException e) {
            // Storage failures are rethrown unchecked with the site id attached, so a failed
            // disable reaches the caller.
            throw new UncheckedIOException("could not disable login CAPTCHA for site '" + siteId + "'", e);
        }
    }
}
