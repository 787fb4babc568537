// Stand-in for the host platform's ClientIp: the client address of a request.
package mx.raldaro.runway.web;

import java.net.InetAddress;

import jakarta.servlet.http.HttpServletRequest;

public final class ClientIp {

    private ClientIp() {
    }

    /** The first X-Forwarded-For entry when the peer is a loopback proxy, else the remote address. */
    public static String of(HttpServletRequest request) {
        String peer = request.getRemoteAddr();
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.isBlank() && isLoopback(peer)) {
            return forwarded.split(",")[0].trim();
        }
        return peer;
    }

    private static boolean isLoopback(String ip) {
        try {
            return ip != null && InetAddress.ofLiteral(ip).isLoopbackAddress();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
