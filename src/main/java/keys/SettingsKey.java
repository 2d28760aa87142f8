package keys;

/**
 * Names a settings class by its class name, for code that can't refer to the class itself.
 */
public interface SettingsKey {
    /**
     * Must name the class exactly, because it is looked up by this string rather than by
     * reference.
     */
    String getStateClassName();
}
