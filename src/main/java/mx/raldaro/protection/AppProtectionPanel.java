package mx.raldaro.protection;

/**
 * The "Protection" panel of the operator console: its title and the app scope's login
 * protection at a glance.
 */
public class AppProtectionPanel {

    private final ProtectionConfigStore configStore;

    public AppProtectionPanel(ProtectionConfigStore configStore) {
        this.configStore = configStore;
    }

    /** The panel's title message key. */
    public String titleKey() {
        return "protection.panel.title";
    }

    /** The app scope's settings in effect now. */
    public ProtectionSettings settings() {
        return configStore.appSettings();
    }
}
