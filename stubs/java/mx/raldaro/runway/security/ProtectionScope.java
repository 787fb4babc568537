// Stand-in for the host platform's ProtectionScope: the application realm, or a tenant site.
package mx.raldaro.runway.security;

import java.util.Optional;

public record ProtectionScope(Realm realm, String siteId) {

    public enum Realm { APPLICATION, TENANT }

    public static ProtectionScope application() {
        return new ProtectionScope(Realm.APPLICATION, null);
    }

    public static ProtectionScope tenant(String siteId) {
        return new ProtectionScope(Realm.TENANT, siteId);
    }

    /** The tenant's site id, when one was resolved. */
    public Optional<String> resolvedSiteId() {
        return Optional.ofNullable(siteId).filter(id -> !id.isBlank());
    }
}
