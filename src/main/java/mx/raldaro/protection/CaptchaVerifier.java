package mx.raldaro.protection;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies a login CAPTCHA token against the provider's siteverify endpoint (reCAPTCHA v2/v3).
 * The endpoint is read from the {@value #VERIFY_URL_PROPERTY} system property on each call,
 * defaulting to the provider's public endpoint.
 */
public class CaptchaVerifier {

    private static final Logger log = LoggerFactory.getLogger(CaptchaVerifier.class);

    /** System property naming the siteverify URL. */
    public static final String VERIFY_URL_PROPERTY = "runway.plugin.protection.captcha.verify-url";

    static final String DEFAULT_VERIFY_URL = "https://www.google.com/recaptcha/api/siteverify";

    private static final String SCRIPT_URL = "https://www.google.com/recaptcha/api.js";

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();

    private final ObjectMapper json = new ObjectMapper();

    /** The form parameter carrying the provider's token; both reCAPTCHA versions post the same one. */
    public static String tokenParam(String provider) {
        return "g-recaptcha-response";
    }

    /** The provider script the login view loads; v3 renders with the site key. */
    public String scriptUrl(ProtectionSettings.Captcha captcha) {
        return isV3(captcha.provider())
                ? SCRIPT_URL + "?render=" + URLEncoder.encode(captcha.siteKey(), StandardCharsets.UTF_8)
                : SCRIPT_URL;
    }

    /**
     * {@code true} when the provider accepts {@code token} for this secret; for v3 its score must
     * also reach the threshold. A blank token, a failed call or a refusal answer {@code false}.
     */
    public boolean verify(ProtectionSettings.Captcha captcha, String token, String clientIp) {
        if (token == null || token.isBlank()) {
            return false;
        }
        String form = "secret=" + encode(captcha.secretKey()) + "&response=" + encode(token)
                + (clientIp == null ? "" : "&remoteip=" + encode(clientIp));
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(verifyUrl()))
                    .timeout(Duration.ofSeconds(5))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form)).build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                log.warn("captcha verify answered HTTP {}", response.statusCode());
                return false;
            }
            JsonNode body = json.readTree(response.body());
            if (!body.path("success").asBoolean(false)) {
                return false;
            }
            return !isV3(captcha.provider())
                    || (body.has("score") && body.get("score").asDouble() >= captcha.scoreThreshold());
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.warn("captcha verify failed: {}", e.toString());
            return false;
        }
    }

    private static boolean isV3(String provider) {
        return "recaptcha-v3".equals(provider);
    }

    private static String verifyUrl() {
        return System.getProperty(VERIFY_URL_PROPERTY, DEFAULT_VERIFY_URL);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
