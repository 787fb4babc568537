// Stand-in for the reCAPTCHA service on loopback: /issue hands out a one-use token for a site key
// (with ?score= it is a v3 token), /siteverify checks the secret and the token. It points the
// module's CaptchaVerifier at itself.
package mx.raldaro.runway.example;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import mx.raldaro.protection.CaptchaVerifier;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "host.recaptcha-stub.enabled", havingValue = "true")
public class RecaptchaStub implements DisposableBean {

    private record Issued(String siteKey, Double score) {
    }

    /** Secret → site key. */
    private final Map<String, String> siteKeyBySecret = new HashMap<>();
    private final Map<String, Issued> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    public RecaptchaStub(@Value("${host.recaptcha-stub.port}") int port,
            @Value("${host.recaptcha-stub.keys:}") List<String> keys) throws IOException {
        for (String pair : keys) {
            String[] parts = pair.split(":", 2);
            if (parts.length == 2) {
                siteKeyBySecret.put(parts[1].trim(), parts[0].trim());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/issue", this::issue);
        server.createContext("/siteverify", this::siteverify);
        server.start();
        System.setProperty(CaptchaVerifier.VERIFY_URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/siteverify");
    }

    /** The port it listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    private void issue(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String siteKey = query.get("sitekey");
        if (siteKey == null || !siteKeyBySecret.containsValue(siteKey)) {
            send(exchange, 400, "unknown sitekey");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Issued(siteKey, query.containsKey("score") ? Double.valueOf(query.get("score")) : null));
        send(exchange, 200, token);
    }

    private void siteverify(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String siteKey = siteKeyBySecret.get(form.getOrDefault("secret", ""));
        if (siteKey == null) {
            send(exchange, 200, "{\"success\":false,\"error-codes\":[\"invalid-input-secret\"]}");
            return;
        }
        // Unlike reCAPTCHA, where a token expires after two minutes and a reused one gives
        // timeout-or-duplicate, an unused token here never expires and a reused one gives
        // invalid-input-response.
        Issued issued = tokens.remove(form.getOrDefault("response", ""));
        if (issued == null || !issued.siteKey().equals(siteKey)) {
            send(exchange, 200, "{\"success\":false,\"error-codes\":[\"invalid-input-response\"]}");
            return;
        }
        // Unlike reCAPTCHA's siteverify, a success answer here carries no challenge_ts or
        // hostname, and a v3 answer always reports the action login.
        send(exchange, 200, issued.score() == null ? "{\"success\":true}"
                : "{\"success\":true,\"score\":" + issued.score() + ",\"action\":\"login\"}");
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void destroy() {
        server.stop(0);
    }
}
