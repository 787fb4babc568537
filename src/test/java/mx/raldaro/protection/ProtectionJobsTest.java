package mx.raldaro.protection;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import jakarta.servlet.http.Cookie;

import mx.raldaro.runway.example.HostApplication;
import mx.raldaro.runway.example.RecaptchaStub;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Each job through ProtectionConfig as the host example wires it. */
@SpringBootTest(classes = HostApplication.class, properties = {
        "host.recaptcha-stub.port=0",
        "runway.plugin.protection.allowlist=198.18.0.0/16",
        "runway.plugin.protection.rate-limit.capacity=3",
        "runway.plugin.protection.rate-limit.refill-per-second=0.001",
        "runway.plugin.protection.rate-limit.auto-block.breach-threshold=2"})
@AutoConfigureMockMvc
class ProtectionJobsTest {

    // Static so the single class-level directory exists before the Spring context starts and the
    // property source below can read it.
    @TempDir
    static Path stateDir;

    @DynamicPropertySource
    static void state(DynamicPropertyRegistry registry) {
        // Points the host's state at the temporary directory, which JUnit removes after the class.
        registry.add("host.state-dir", stateDir::toString);
    }

    @Autowired
    MockMvc mvc;

    @Autowired
    RecaptchaStub recaptcha;

    private static MockHttpServletRequestBuilder as(MockHttpServletRequestBuilder request, String ip) {
        // The host takes the client address from this header, which lets one test act as many
        // addresses; 198.18.x.x values fall inside the allowlist and skip the edge limiter.
        return request.header("X-Forwarded-For", ip);
    }

    private String token(String siteKey) throws Exception {
        // A token the stub issues for the given site key, fetched on the port the stub reports;
        // the login posts below carry it as g-recaptcha-response.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://127.0.0.1:" + recaptcha.port() + "/issue?sitekey=" + siteKey)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private void enableSiteCaptcha(String site, String siteKey, String secret) throws Exception {
        // Saves a site's settings through the site admin screen; the Host header selects the site,
        // the address is allowlisted, and the flash rather than an error shows the save passed.
        mvc.perform(as(post("/__admin/protection"), "198.18.0.1").header("Host", site + ".localhost")
                .param("honeypotEnabled", "true").param("captchaEnabled", "true")
                .param("siteKey", siteKey).param("secretKey", secret))
                .andExpect(flash().attributeExists("flash"));
    }

    @Test
    void edgeGuardLimitsBlocksAndExempts() throws Exception {
        // With capacity 3 and a refill of one token per 1000 seconds, the first three requests
        // pass and no token returns during the test.
        for (int i = 0; i < 3; i++) {
            mvc.perform(as(get("/login"), "10.1.0.1")).andExpect(status().isOk())
                    .andExpect(header().string("Content-Security-Policy", containsString("https://www.gstatic.com/recaptcha/")));
        }
        // The fourth request is the first breach: 429 with Retry-After 1 and a body naming the
        // rate limiter.
        mvc.perform(as(get("/login"), "10.1.0.1")).andExpect(status().isTooManyRequests())
                .andExpect(header().string("Retry-After", "1")).andExpect(content().string("rate-limit"));
        // the second breach raises an auto-block that answers with its remaining time
        mvc.perform(as(get("/login"), "10.1.0.1")).andExpect(status().isTooManyRequests());
        // With the breach threshold at 2, the block now answers instead of the limiter, so
        // Retry-After carries the block's remaining seconds and not 1.
        mvc.perform(as(get("/login"), "10.1.0.1")).andExpect(status().isTooManyRequests())
                .andExpect(header().string("Retry-After", not("1"))).andExpect(content().string("blocklist-auto"));
        for (int i = 0; i < 5; i++) {
            // Five requests exceed the capacity of 3, yet the allowlisted address is never
            // limited.
            mvc.perform(as(get("/login"), "198.18.3.4")).andExpect(status().isOk());
        }
    }

    @Test
    void dosConsoleBlocksListsAndUnblocks() throws Exception {
        // A 600-second block of a whole /24 range, sent from an allowlisted operator address.
        mvc.perform(as(post("/app/admin/dos/block"), "198.18.2.1").param("ip", "192.0.2.0/24")
                .param("seconds", "600").param("reason", "scan")).andExpect(flash().attributeExists("flash"));
        mvc.perform(as(get("/"), "192.0.2.9")).andExpect(status().isForbidden())
                .andExpect(content().string("blocklist-cidr"));
        mvc.perform(as(get("/app/admin/dos"), "198.18.2.1"))
                .andExpect(content().string(containsString("<td class=\"block\">192.0.2.0/24</td>")));
        // Loopback is refused, so the controller flashes its error text instead of the
        // confirmation.
        mvc.perform(as(post("/app/admin/dos/block"), "198.18.2.1").param("ip", "127.0.0.1"))
                .andExpect(flash().attribute("error", containsString("cannot be blocked")));
        mvc.perform(as(post("/app/admin/dos/unblock"), "198.18.2.1").param("ip", "192.0.2.0/24"));
        // After the unblock, four requests from the same address exceed the capacity of 3 once;
        // one breach stays below the threshold of 2, so the address shows as an offender without
        // being blocked again.
        for (int i = 0; i < 4; i++) {
            mvc.perform(as(get("/"), "192.0.2.9"));
        }
        // The range now appears among the recently ended blocks and no longer among the active
        // ones.
        mvc.perform(as(get("/app/admin/dos"), "198.18.2.1"))
                .andExpect(content().string(containsString("<td class=\"ended\">192.0.2.0/24</td>")))
                .andExpect(content().string(containsString("<td class=\"offender\">192.0.2.9</td>")))
                .andExpect(content().string(not(containsString("<td class=\"block\">192.0.2.0/24"))));
    }

    @Test
    void appScreenShowsAndSavesSettings() throws Exception {
        mvc.perform(as(get("/app/admin/protection"), "198.18.3.1")).andExpect(status().isOk())
                .andExpect(content().string(containsString("<h1>App protection</h1>")));
        // The expected flash is the fallback text of protection.screen.saved; no captchaEnabled
        // parameter is sent, so the controller receives false.
        mvc.perform(as(post("/app/admin/protection"), "198.18.3.1").param("honeypotEnabled", "true")
                .param("maxAttempts", "4").param("windowSeconds", "120").param("lockoutSeconds", "60"))
                .andExpect(flash().attribute("flash", "Protection settings saved."));
        // The saved maxAttempts of 4 comes back as the field's value on the next GET.
        mvc.perform(as(get("/app/admin/protection"), "198.18.3.1"))
                .andExpect(content().string(containsString("name=\"maxAttempts\" min=\"1\" value=\"4\"")));
    }

    @Test
    void siteScreenSavesPerSiteAndNeedsASite() throws Exception {
        enableSiteCaptcha("beta", "site-key-2", "secret-2");
        // The stored secret is not echoed; the page only states that one is configured.
        mvc.perform(as(get("/__admin/protection"), "198.18.4.1").header("Host", "beta.localhost"))
                .andExpect(content().string(containsString("value=\"site-key-2\"")))
                .andExpect(content().string(containsString("Configured; leave blank to keep it")));
        // Without a Host naming a site, the site screen answers 400.
        mvc.perform(as(get("/__admin/protection"), "198.18.4.1")).andExpect(status().isBadRequest());
    }

    @Test
    void loginLocksOutAfterRepeatedFailures() throws Exception {
        // Five failed logins from one allowlisted address: the lockout applies even where the edge
        // limiter is skipped.
        for (int i = 0; i < 5; i++) {
            mvc.perform(as(post("/app/login"), "198.18.5.1").param("username", "admin").param("password", "bad"));
        }
        // The correct password is still answered with 429 while the lockout lasts.
        mvc.perform(as(post("/app/login"), "198.18.5.1").param("username", "admin")
                .param("password", "admin-password")).andExpect(status().isTooManyRequests());
        // A second address logs in with the same account, so the lockout here follows the address.
        mvc.perform(as(post("/app/login"), "198.18.5.2").param("username", "admin")
                .param("password", "admin-password")).andExpect(status().isOk());
    }

    @Test
    void honeypotAndCaptchaDecideTheLoginForm() throws Exception {
        enableSiteCaptcha("acme", "site-key-1", "secret-1");
        // Filling the hidden website field trips the honeypot before any CAPTCHA check.
        mvc.perform(as(post("/login"), "198.18.6.1").header("Host", "acme.localhost").param("website", "x"))
                .andExpect(content().string(containsString("Rejected: honeypot")));
        // With no token, the CAPTCHA check rejects the post.
        mvc.perform(as(post("/login"), "198.18.6.1").header("Host", "acme.localhost"))
                .andExpect(content().string(containsString("Rejected: captcha")));
        String token = token("site-key-1");
        mvc.perform(as(post("/login"), "198.18.6.1").header("Host", "acme.localhost")
                .param("g-recaptcha-response", token).param("username", "admin").param("password", "admin-password"))
                .andExpect(status().isOk());
        // Posting the same token a second time is refused with 403.
        mvc.perform(as(post("/login"), "198.18.6.1").header("Host", "acme.localhost")
                .param("g-recaptcha-response", token)).andExpect(status().isForbidden());
    }

    @Test
    void widgetShowsOnLoginViewUntilTheDeviceIsTrusted() throws Exception {
        enableSiteCaptcha("acme", "site-key-1", "secret-1");
        enableSiteCaptcha("beta", "site-key-2", "secret-2");
        // The forgot-password view also renders the widget with the site's key.
        mvc.perform(as(get("/forgot-password"), "198.18.7.1").header("Host", "acme.localhost"))
                .andExpect(content().string(containsString("class=\"g-recaptcha\" data-sitekey=\"site-key-1\"")));
        // Ticking remember-device on a login that passed the CAPTCHA sets a trust cookie named
        // after the site.
        Cookie trust = mvc.perform(as(post("/login"), "198.18.7.1").header("Host", "acme.localhost")
                .param("g-recaptcha-response", token("site-key-1")).param("remember-device", "1")
                .param("username", "admin").param("password", "admin-password"))
                .andReturn().getResponse().getCookie("runway_td_site_acme");
        // With the cookie, the login view no longer renders the widget.
        mvc.perform(as(get("/login"), "198.18.7.1").header("Host", "acme.localhost").cookie(trust))
                .andExpect(content().string(not(containsString("g-recaptcha"))));
        // The login post is then accepted without a token.
        mvc.perform(as(post("/login"), "198.18.7.1").header("Host", "acme.localhost").cookie(trust)
                .param("username", "admin").param("password", "admin-password")).andExpect(status().isOk());
        // the cookie is bound to its site
        mvc.perform(as(post("/login"), "198.18.7.1").header("Host", "beta.localhost").cookie(trust)
                .param("username", "admin").param("password", "admin-password")).andExpect(status().isForbidden());
    }

    @Test
    void siteControlReadsAndDisablesTheCaptcha() throws Exception {
        enableSiteCaptcha("acme", "site-key-1", "secret-1");
        // The control endpoint reports the flag as plain text.
        mvc.perform(as(get("/app/sites/acme/login-captcha"), "198.18.8.1")).andExpect(content().string("captchaEnabled=true"));
        mvc.perform(as(post("/app/sites/acme/login-captcha/disable"), "198.18.8.1"))
                .andExpect(content().string("captchaEnabled=false"));
        // With the CAPTCHA disabled, the site's login view no longer contains the widget.
        mvc.perform(as(get("/login"), "198.18.8.1").header("Host", "acme.localhost"))
                .andExpect(content().string(not(containsString("g-recaptcha"))));
    }
}
