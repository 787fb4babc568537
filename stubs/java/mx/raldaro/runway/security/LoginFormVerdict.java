// Stand-in for the host platform's LoginFormVerdict: accepted, or rejected with a reason.
package mx.raldaro.runway.security;

public record LoginFormVerdict(boolean accepted, String reason) {

    public static LoginFormVerdict ok() {
        return new LoginFormVerdict(true, null);
    }

    public static LoginFormVerdict reject(String reason) {
        return new LoginFormVerdict(false, reason);
    }
}
