// Stand-in for the host platform's StorageLayout: where plugin settings, site plugin config files
// and the blocklist live, under one root folder.
package mx.raldaro.runway.storage;

import java.nio.file.Path;
import java.util.regex.Pattern;

public class StorageLayout {

    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_-]*");

    private final Path root;

    public StorageLayout(Path root) {
        this.root = root;
    }

    public Path pluginSettings() {
        return root.resolve("plugins");
    }

    public Path blocklistFile() {
        return pluginSettings().resolve("blocklist.yml");
    }

    /** A site's config file for one plugin; a site id that could leave the sites folder throws. */
    public Path sitePluginConfigFile(String siteId, String plugin) {
        if (siteId == null || !SAFE_ID.matcher(siteId).matches()) {
            throw new IllegalArgumentException("unsafe site id: " + siteId);
        }
        return root.resolve("sites").resolve(siteId).resolve("plugins").resolve(plugin + ".yml");
    }
}
