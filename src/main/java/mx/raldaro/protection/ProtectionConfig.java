package mx.raldaro.protection;

import mx.raldaro.runway.console.AssetVersion;
import mx.raldaro.runway.crypto.SecretCipher;
import mx.raldaro.runway.protect.EdgeGuard;
import mx.raldaro.runway.security.LoginAttemptGate;
import mx.raldaro.runway.security.LoginFormGuard;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.spi.SiteLoginProtectionControl;
import mx.raldaro.runway.spi.service.RequestContext;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.YamlStore;
import mx.raldaro.runway.web.CidrSet;
import mx.raldaro.runway.web.CspHostContributor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Configuration of the protection module: the {@link EdgeGuard}
 * (allowlist → blocklist → rate-limiter), the login protection beans and
 * the protection console controllers.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(ProtectionProperties.class)
public class ProtectionConfig {

    /**
     * The manual/auto IP blocklist, persisted via the shared
     * {@link YamlStore} under the {@link StorageLayout}, exempting the
     * configured {@code allowlist} CIDRs.
     */
    @Bean
    public IpBlocklist protectionIpBlocklist(ProtectionProperties properties,
                                             StorageLayout layout,
                                             YamlStore yamlStore) {
        // The same allowlist property also builds the edge guard's set, so the blocklist's
        // exemption and the guard's exemption always agree.
        return new IpBlocklist(layout, yamlStore, CidrSet.of(properties.getAllowlist()));
    }

    /** The in-memory token-bucket rate limiter, escalating to auto-blocks. */
    @Bean
    public TokenBucketRateLimiter protectionRateLimiter(ProtectionProperties properties,
                                                        IpBlocklist blocklist) {
        ProtectionProperties.RateLimit rl = properties.getRateLimit();
        ProtectionProperties.AutoBlock ab = rl.getAutoBlock();
        // The limiter receives two clocks: System.nanoTime is monotonic and suited to measuring
        // intervals, while currentTimeMillis is wall-clock time. The blocklist is passed in so
        // that repeated breaches can raise auto-blocks.
        return new TokenBucketRateLimiter(
                rl.getCapacity(), rl.getRefillPerSecond(),
                100000,
                System::nanoTime,
                blocklist,
                new TokenBucketRateLimiter.AutoBlock(
                        ab.isEnabled(), ab.getBreachThreshold(),
                        ab.getWindowSeconds(), ab.getBlockSeconds()),
                System::currentTimeMillis);
    }

    /**
     * The {@link EdgeGuard} chain, made {@link Primary} so it is preferred
     * over any other edge-guard bean.
     */
    @Bean
    @Primary
    public EdgeGuard protectionEdgeGuard(ProtectionProperties properties,
                                         IpBlocklist blocklist,
                                         TokenBucketRateLimiter rateLimiter) {
        // With proxyBeanMethods=false, calling another @Bean method here would build a second
        // instance. The blocklist and limiter must therefore arrive as parameters, so that the
        // guard, the limiter and the console all share one blocklist.
        return new RateLimitEdgeGuard(CidrSet.of(properties.getAllowlist()), blocklist,
                rateLimiter);
    }

    // ----------------------------------------------- protection settings store

    /**
     * The app + per-site protection settings store; seeds the app scope from
     * {@link ProtectionProperties}.
     */
    @Bean
    public ProtectionConfigStore protectionConfigStore(ProtectionProperties properties,
                                                       StorageLayout layout,
                                                       YamlStore yamlStore,
                                                       SecretCipher secretCipher) {
        return new ProtectionConfigStore(properties, layout, yamlStore, secretCipher);
    }

    /**
     * The sliding-window brute-force {@link LoginAttemptGate}, driven by
     * the app scope's settings.
     */
    @Bean
    @Primary
    public LoginAttemptGate protectionLoginGate(ProtectionConfigStore configStore) {
        // A method reference rather than a value: the gate reads the app settings on each call, so
        // a saved change applies without a restart.
        return new SlidingWindowLoginGate(
                configStore::appSettings, System::currentTimeMillis);
    }

    // ------------------------------------------------------------- captcha

    /** The captcha verifier. */
    @Bean
    public CaptchaVerifier protectionCaptchaVerifier() {
        return new CaptchaVerifier();
    }

    /** The captcha provider hosts for the content security policy. */
    @Bean
    public CspHostContributor protectionCaptchaCspContributor() {
        return new CaptchaCspContributor();
    }

    /**
     * The captcha widget render state, built from the scope's policy and
     * the {@link AssetVersion} when one is available.
     */
    @Bean
    @Primary
    public CaptchaWidgetService protectionCaptchaWidgetService(ProtectionConfigStore configStore,
                                                               CaptchaVerifier captchaVerifier,
                                                               ObjectProvider<AssetVersion> assetVersion) {
        // getIfAvailable gives null when no AssetVersion bean exists, and the widget service is
        // built with that null.
        return new CaptchaWidgetService(configStore, captchaVerifier,
                assetVersion.getIfAvailable());
    }

    // ------------------------------------------------------------------ trusted devices

    /** Decides which devices are trusted and skip the login captcha. */
    @Bean
    @Primary
    public TrustedDeviceService protectionTrustedDeviceService(ProtectionProperties properties,
                                                                ProtectionConfigStore configStore,
                                                                SecretCipher secretCipher) {
        // One bean is shared by the login guard and the captcha view contributor, so the challenge
        // decision and the widget rendering agree.
        return new TrustedDeviceService(properties, configStore, secretCipher);
    }

    // ----------------------------------------------------------------- login verdict

    /**
     * The login-form verdict: the honeypot trap-field check plus the
     * captcha check.
     */
    @Bean
    @Primary
    public LoginFormGuard protectionLoginFormGuard(ProtectionConfigStore configStore,
                                                   CaptchaVerifier captchaVerifier,
                                                   TrustedDeviceService trustedDeviceService) {
        return new LoginFormPolicyGuard(configStore, captchaVerifier, trustedDeviceService);
    }

    // ----------------------------------------------------------------- control seam

    /** The per-site login protection control, backed by the settings store. */
    @Bean
    @Primary
    public SiteLoginProtectionControl protectionSiteLoginControl(ProtectionConfigStore configStore) {
        return new ProtectionSiteLoginControl(configStore);
    }

    // ------------------------------------------------------------- captcha view

    /**
     * The login-view captcha injection, registered as an interceptor
     * covering the login and forgot-password paths only.
     */
    @Bean
    public WebMvcConfigurer protectionCaptchaViewConfigurer(ProtectionConfigStore configStore,
                                                            SiteResolver siteResolver,
                                                            TrustedDeviceService trustedDeviceService) {
        // The contributor is not a bean of its own. It lives only inside this interceptor
        // registration.
        CaptchaLoginViewContributor contributor = new CaptchaLoginViewContributor(
                configStore, siteResolver, trustedDeviceService);
        return new WebMvcConfigurer() {
            @Override
            public void addInterceptors(InterceptorRegistry registry) {
                // These are exact paths, not wildcards. The forgot-password pages get the
                // contributor too, while the guard's trusted-device skip covers only the two login
                // paths.
                registry.addInterceptor(contributor).addPathPatterns(
                        "/app/login", "/login",
                        "/app/forgot-password", "/forgot-password");
            }
        };
    }

    /** The app-scope protection console controller. */
    @Bean
    public AppProtectionController appProtectionController(ProtectionConfigStore configStore,
                                                           @Qualifier("operatorAwareMessageSource")
                                                           MessageSource messages) {
        // The message source is selected by bean name. Without the qualifier, another
        // MessageSource could be injected.
        return new AppProtectionController(configStore, messages);
    }

    /** The "Protection" panel, bound to the shared {@link ProtectionConfigStore}. */
    @Bean
    public AppProtectionPanel appProtectionPanel(ProtectionConfigStore configStore) {
        return new AppProtectionPanel(configStore);
    }

    /** The per-site protection console controller. */
    @Bean
    public SiteProtectionController siteProtectionController(RequestContext requestContext,
                                                             ProtectionConfigStore configStore,
                                                             @Qualifier("operatorAwareMessageSource")
                                                             MessageSource messages) {
        return new SiteProtectionController(requestContext, configStore, messages);
    }

    /** The anti-DoS console: rate limiter and blocklist management. */
    @Bean
    public DosController dosController(TokenBucketRateLimiter rateLimiter,
                                       IpBlocklist blocklist,
                                       @Qualifier("operatorAwareMessageSource")
                                       MessageSource messages) {
        // The console works on the same limiter and blocklist singletons, so its changes affect
        // live request checks.
        return new DosController(rateLimiter, blocklist, messages);
    }
}
