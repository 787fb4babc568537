// Stand-in for the host platform's CspHostContributor: hosts a module adds to the Content-Security-Policy.
package mx.raldaro.runway.web;

import java.util.List;

public interface CspHostContributor {

    /** Hosts allowed in script-src. */
    List<String> scriptHosts();

    /** Hosts allowed in frame-src. */
    List<String> frameHosts();
}
