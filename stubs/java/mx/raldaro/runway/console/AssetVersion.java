// Stand-in for the host platform's AssetVersion: appends the build's version to a static asset path.
package mx.raldaro.runway.console;

public class AssetVersion {

    private final String version;

    public AssetVersion(String version) {
        this.version = version;
    }

    public String versioned(String path) {
        return path + "?v=" + version;
    }
}
