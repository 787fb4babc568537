// Stand-in for the host platform's EdgeGuard: a verdict on each request at the transport edge.
package mx.raldaro.runway.protect;

import java.util.Set;

public interface EdgeGuard {

    EdgeVerdict check(EdgeRequest request);

    /** The status and kind pairs this guard may answer with. */
    Set<RejectionOutcome> declaredOutcomes();
}
