// Stand-in for the host platform's LoginFormGuard: a verdict on a submitted login form.
package mx.raldaro.runway.security;

import jakarta.servlet.http.HttpServletRequest;

public interface LoginFormGuard {

    LoginFormVerdict check(HttpServletRequest request, ProtectionScope scope);
}
