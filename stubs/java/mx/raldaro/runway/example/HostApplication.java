// Stand-in for the host platform: the shortest Spring Boot application that loads the protection
// module through ProtectionConfig and provides the host beans it takes.
package mx.raldaro.runway.example;

import java.nio.file.Path;

import mx.raldaro.protection.ProtectionConfig;
import mx.raldaro.runway.console.AssetVersion;
import mx.raldaro.runway.crypto.SecretCipher;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.YamlStore;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.SecurityFilterChain;

@SpringBootApplication
@Import(ProtectionConfig.class)
@EnableMethodSecurity
public class HostApplication {

    public static void main(String[] args) {
        SpringApplication.run(HostApplication.class, args);
    }

    @Bean
    StorageLayout storageLayout(@Value("${host.state-dir}") Path stateDir) {
        return new StorageLayout(stateDir);
    }

    @Bean
    YamlStore yamlStore() {
        return new YamlStore();
    }

    @Bean
    SecretCipher secretCipher(@Value("${runway.security.secret-key:}") String key) {
        return new SecretCipher(key);
    }

    @Bean
    AssetVersion assetVersion(@Value("${host.asset-version:1}") String version) {
        return new AssetVersion(version);
    }

    /** The module's bundle, under both the name the module asks for and the one views read. */
    @Bean(name = {"messageSource", "operatorAwareMessageSource"})
    MessageSource operatorAwareMessageSource() {
        ResourceBundleMessageSource source = new ResourceBundleMessageSource();
        source.setBasenames("protection/messages");
        source.setDefaultEncoding("UTF-8");
        return source;
    }

    /** Sign-in is not rebuilt here: every request passes, and the screens' @authz gates decide. */
    @Bean
    SecurityFilterChain hostSecurity(HttpSecurity http) throws Exception {
        return http.authorizeHttpRequests(a -> a.anyRequest().permitAll())
                .csrf(AbstractHttpConfigurer::disable)
                .build();
    }
}
