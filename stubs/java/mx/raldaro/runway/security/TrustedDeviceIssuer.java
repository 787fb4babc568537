// Stand-in for the host platform's TrustedDeviceIssuer: remembers devices that may skip the CAPTCHA.
package mx.raldaro.runway.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public interface TrustedDeviceIssuer {

    boolean isTrusted(HttpServletRequest request, ProtectionScope scope);

    void rememberIfRequested(HttpServletRequest request, HttpServletResponse response, ProtectionScope scope);
}
