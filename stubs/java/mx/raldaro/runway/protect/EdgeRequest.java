// Stand-in for the host platform's EdgeRequest: what the edge knows of a request.
package mx.raldaro.runway.protect;

public record EdgeRequest(String clientIp) {
}
