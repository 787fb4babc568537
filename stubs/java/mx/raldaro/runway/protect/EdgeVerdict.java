// Stand-in for the host platform's EdgeVerdict: pass, or reject with a status, a retry hint and a kind.
package mx.raldaro.runway.protect;

public record EdgeVerdict(boolean rejected, int status, int retryAfterSeconds, String kind) {

    public static EdgeVerdict pass() {
        return new EdgeVerdict(false, 0, 0, null);
    }

    public static EdgeVerdict reject(int status, String kind) {
        return new EdgeVerdict(true, status, 0, kind);
    }

    public static EdgeVerdict reject(int status, int retryAfterSeconds, String kind) {
        return new EdgeVerdict(true, status, retryAfterSeconds, kind);
    }
}
