// Stand-in for the host platform's SiteLoginProtectionControl SPI: a site's login CAPTCHA flag and off switch.
package mx.raldaro.runway.spi;

public interface SiteLoginProtectionControl {

    boolean captchaEnabled(String siteId);

    void disableCaptcha(String siteId);
}
