package mx.raldaro.protection;

import java.util.List;

import mx.raldaro.runway.web.CspHostContributor;

/** The hosts the reCAPTCHA widget loads its script and challenge frame from. */
public class CaptchaCspContributor implements CspHostContributor {

    @Override
    public List<String> scriptHosts() {
        return List.of("https://www.google.com/recaptcha/", "https://www.gstatic.com/recaptcha/");
    }

    @Override
    public List<String> frameHosts() {
        return List.of("https://www.google.com/recaptcha/", "https://recaptcha.google.com/recaptcha/");
    }
}
