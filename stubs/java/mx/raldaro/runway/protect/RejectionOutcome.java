// Stand-in for the host platform's RejectionOutcome: a status and kind an edge guard may answer.
package mx.raldaro.runway.protect;

public record RejectionOutcome(int status, String kind) {
}
