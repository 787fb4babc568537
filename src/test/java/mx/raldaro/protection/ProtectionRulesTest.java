/*
 * Exercises the protection rules through their public calls with clocks held in AtomicLongs, so
 * time moves only when a test sets one and no test sleeps. The blocklist and the login gate read
 * that clock directly. The rate limiter takes a nanosecond clock for refills and a second supplier
 * whose value it stamps on offenders. Settings go through ProtectionConfigStore over a temporary
 * directory, with ProtectionForm.merge building what is saved. The CAPTCHA test starts a loopback
 * RecaptchaStub, fetches tokens from it over HTTP and checks CaptchaVerifier's answers.
 */
package mx.raldaro.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import mx.raldaro.runway.crypto.SecretCipher;
import mx.raldaro.runway.example.RecaptchaStub;
import mx.raldaro.runway.security.ProtectionScope;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.YamlStore;
import mx.raldaro.runway.web.CidrSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on. */
class ProtectionRulesTest {

    /**
     * JUnit gives each test its own fresh directory, so a file saved by one test is never read by
     * another.
     */
    @TempDir
    Path dir;

    @Test
    void blocklistExpiresAndPersistsManualBlocksOnly() {
        AtomicLong now = new AtomicLong(1000);
        Path file = dir.resolve("blocklist.yml");
        IpBlocklist blocklist = new IpBlocklist(file, new YamlStore(), CidrSet.of(List.of("10.9.0.0/16")), now::get);
        assertTrue(blocklist.block("192.0.2.1", 600, "manual", true));
        assertTrue(blocklist.block("192.0.2.2", 600, "auto", false));
        assertTrue(blocklist.block("198.51.100.0/24", 0, "range", true));
        assertTrue(blocklist.block("203.0.113.0/24", 300, "timed range", false));
        assertFalse(blocklist.block("10.9.1.1", 0, "allowlisted", true));
        // ::1 lies outside the allowlist yet is still refused, so loopback is kept off the list on
        // its own.
        assertFalse(blocklist.block("::1", 0, "loopback", true));
        // At now=1000 a block of 600 still has all 600 left, and a single manual address reports
        // the kind blocklist-manual.
        assertEquals(new IpBlocklist.Match("blocklist-manual", 600), blocklist.match("192.0.2.1"));
        // An address inside a blocked range reports the range kind.
        assertEquals("blocklist-cidr", blocklist.blockKind("198.51.100.77"));
        // Reloads the same file with an empty allowlist: only entries blocked with true come back.
        IpBlocklist restarted = new IpBlocklist(file, new YamlStore(), CidrSet.of(List.of()), now::get);
        assertTrue(restarted.isBlocked("192.0.2.1"));
        assertFalse(restarted.isBlocked("192.0.2.2"));
        assertTrue(restarted.isBlocked("198.51.100.1"));
        // Now 600 later: the timed range (1000+300) is long over, and the manual block (1000+600)
        // ends exactly now, so a block ends at start plus duration, not after it.
        now.set(1600);
        assertNull(blocklist.match("203.0.113.9"));
        assertNull(restarted.match("192.0.2.1"));
        // An expired entry moves to recentlyEnded instead of simply vanishing.
        assertEquals("192.0.2.1", restarted.recentlyEnded().get(0).ip());
        // Duration 0 means no expiry, so the range is the only live entry left.
        assertEquals(List.of("198.51.100.0/24"), restarted.list().stream().map(IpBlocklist.Entry::ip).toList());
    }

    @Test
    void tokenBucketRefillsAndEscalatesToAutoBlock() {
        AtomicLong nanos = new AtomicLong();
        // Auto blocks land here; its clock is fixed at 0, so the block starts at 0 and the 30 seen
        // below is its full length.
        IpBlocklist blocklist = new IpBlocklist(dir.resolve("b.yml"), new YamlStore(), null, () -> 0L);
        TokenBucketRateLimiter limiter = new TokenBucketRateLimiter(2, 1, 100, nanos::get, blocklist,
                new TokenBucketRateLimiter.AutoBlock(true, 2, 60, 30), () -> 5000L);
        assertTrue(limiter.tryAcquire("a"));
        assertTrue(limiter.tryAcquire("a"));
        // The two starting tokens are spent, so the third call is the first refusal.
        assertFalse(limiter.tryAcquire("a"));
        // After 1.5 s exactly one more call passes; the next is the second refusal, which reaches
        // AutoBlock's 2 and blocks "a" for 30.
        nanos.set(1_500_000_000L);
        assertTrue(limiter.tryAcquire("a"));
        assertFalse(limiter.tryAcquire("a"));
        assertEquals(new IpBlocklist.Match("blocklist-auto", 30), blocklist.match("a"));
        // Five calls in all, two of them refused, stamped with 5000 from the last supplier.
        assertEquals(new TokenBucketRateLimiter.Offender("a", 5, 2, 5000L), limiter.topOffenders(5).get(0));
    }

    @Test
    void slidingWindowDropsOldFailuresAndReleasesLockout() {
        AtomicLong now = new AtomicLong();
        // Traced below: a failure 11 000 ms old no longer counts, and a lock set at 11 000 is gone
        // by 41 000, which fits 2 attempts, a 10 s window and a 30 s lock.
        ProtectionSettings settings = new ProtectionSettings(true, 2, 10, 30, null);
        SlidingWindowLoginGate gate = new SlidingWindowLoginGate(() -> settings, now::get);
        gate.recordFailure("ip");
        now.set(11_000);
        gate.recordFailure("ip");
        assertFalse(gate.isLocked("ip"));
        gate.recordFailure("ip");
        assertTrue(gate.isLocked("ip"));
        now.set(41_000);
        assertFalse(gate.isLocked("ip"));
        gate.recordFailure("ip");
        // A success clears earlier failures, so the failure after it counts alone.
        gate.recordSuccess("ip");
        gate.recordFailure("ip");
        assertFalse(gate.isLocked("ip"));
    }

    @Test
    void settingsMergeKeepSecretAndSitesOverrideApart() throws Exception {
        // A cipher with key k is available, so a CAPTCHA secret may be stored.
        ProtectionConfigStore store = new ProtectionConfigStore(new ProtectionProperties(),
                new StorageLayout(dir), new YamlStore(), new SecretCipher("k"));
        ProtectionSettings current = store.appSettings();
        // Form values are trimmed and the provider lower-cased; the false turns the honeypot off,
        // as acme.honeypotEnabled() shows.
        store.savePerSite("acme", ProtectionForm.merge(current, false, 0, 0, 0, true, " ReCAPTCHA-V3 ", " sk ", " secret ", 0.7));
        ProtectionSettings acme = store.perSiteSettings("acme");
        assertEquals(new ProtectionSettings.Captcha(true, "recaptcha-v3", "sk", "secret", 0.7), acme.captcha());
        assertFalse(acme.honeypotEnabled());
        // A blank secret in the form keeps the stored one, so re-saving never needs it retyped.
        assertEquals("secret", ProtectionForm.merge(acme, true, 0, 0, 0, true, "x", "sk", "", 0.5).captcha().secretKey());
        // A site with nothing saved, and an id with ../ that does not reach acme's settings, both
        // resolve to defaults; the application scope resolves to the app settings.
        assertEquals(ProtectionSettings.defaults(), store.resolve(ProtectionScope.tenant("beta")));
        assertEquals(ProtectionSettings.defaults(), store.resolve(ProtectionScope.tenant("../acme")));
        assertEquals(current, store.resolve(ProtectionScope.application()));
        // Disabling returns true only when it changed something, and it keeps the stored secret.
        assertTrue(store.disableSiteCaptcha("acme"));
        assertEquals("secret", store.perSiteSettings("acme").captcha().secretKey());
        assertFalse(store.disableSiteCaptcha("acme"));
    }

    @Test
    void secretIsRefusedWithoutCipher() throws Exception {
        ProtectionConfigStore store = new ProtectionConfigStore(new ProtectionProperties(),
                new StorageLayout(dir), new YamlStore(), new SecretCipher(""));
        ProtectionSettings withSecret = ProtectionForm.merge(ProtectionSettings.defaults(), true, 3, 0, 0,
                true, "recaptcha-v2", "sk", "secret", 0.5);
        // Saving a secret without a cipher throws and writes nothing.
        assertThrows(IllegalStateException.class, () -> store.saveApp(withSecret));
        assertEquals(ProtectionSettings.defaults(), store.appSettings());
        // Without a secret the same save succeeds, but the captcha reports not active even though
        // enabled was passed true.
        store.saveApp(ProtectionForm.merge(ProtectionSettings.defaults(), true, 3, 0, 0, true, "recaptcha-v2", "sk", "", 0.5));
        assertEquals(3, store.appSettings().maxAttempts());
        assertFalse(store.appSettings().captcha().active());
    }

    @Test
    void captchaVerifierRefusals() throws Exception {
        // Port 0 lets the system pick a free port; the constructor points CaptchaVerifier's URL
        // property at the stub.
        RecaptchaStub stub = new RecaptchaStub(0, List.of("v2key:v2secret", "v3key:v3secret"));
        try {
            CaptchaVerifier verifier = new CaptchaVerifier();
            ProtectionSettings.Captcha v2 = new ProtectionSettings.Captcha(true, "recaptcha-v2", "v2key", "v2secret", 0.5);
            ProtectionSettings.Captcha v3 = new ProtectionSettings.Captcha(true, "recaptcha-v3", "v3key", "v3secret", 0.5);
            assertFalse(verifier.verify(v2, " ", "1.2.3.4"));
            // Wrong secret: the stub answers invalid-input-secret.
            assertFalse(verifier.verify(new ProtectionSettings.Captcha(true, "recaptcha-v2", "v2key", "wrong", 0.5),
                    issue(stub, "v2key", ""), "1.2.3.4"));
            // Score 0.3 is under the 0.5 threshold and 0.9 over it; a v3 token issued with no
            // score is refused.
            assertFalse(verifier.verify(v3, issue(stub, "v3key", "&score=0.3"), "1.2.3.4"));
            assertTrue(verifier.verify(v3, issue(stub, "v3key", "&score=0.9"), "1.2.3.4"));
            assertFalse(verifier.verify(v3, issue(stub, "v3key", ""), "1.2.3.4"));
            // A null client IP still verifies.
            assertTrue(verifier.verify(v2, issue(stub, "v2key", ""), null));
            // Repointing at loopback port 1 shows that a failed call gives false rather than
            // throwing.
            System.setProperty(CaptchaVerifier.VERIFY_URL_PROPERTY, "http://127.0.0.1:1/siteverify");
            assertFalse(verifier.verify(v2, "token", "1.2.3.4"));
        } finally {
            // Stops the server even when an assertion fails.
            stub.destroy();
        }
    }

    /**
     * Each token from /issue is good for one check, so every verify gets a fresh one; extra adds
     * &score= to make a v3 token.
     */
    private static String issue(RecaptchaStub stub, String siteKey, String extra) throws Exception {
        return java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create("http://127.0.0.1:" + stub.port() + "/issue?sitekey=" + siteKey + extra)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString()).body();
    }
}
