// Stand-in for the host platform's LoginAttemptGate: failed-login tracking per client IP.
package mx.raldaro.runway.security;

public interface LoginAttemptGate {

    boolean isLocked(String clientIp);

    void recordFailure(String clientIp);

    void recordSuccess(String clientIp);
}
