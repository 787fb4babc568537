// Stand-in for the host platform's permission check: the permissions granted by a setting.
package mx.raldaro.runway.example;

import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("authz")
public class HostAuthz {

    private final Set<String> granted;

    public HostAuthz(@Value("${host.granted-permissions:}") Set<String> granted) {
        this.granted = granted;
    }

    public boolean may(String permission) {
        return granted.contains(permission);
    }
}
