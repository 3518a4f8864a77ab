package unnamed;

/**
 * Settings handed in by the caller of IntKeyStore.buildHeader.
 */
public interface SettingsNode {
    Config getConfig();
}
