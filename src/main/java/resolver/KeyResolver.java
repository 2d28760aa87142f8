/*
 * Finds a settings key's state class by name. A missing class raises IllegalArgumentException
 * carrying the name and cause.
 */
package resolver;

import keys.SettingsKey;

public final class KeyResolver {
    private KeyResolver() {
    }

    public static Class toStateClass(SettingsKey settingsKey) {
        try {
            return Class.forName(settingsKey.getStateClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No settings class " + settingsKey.getStateClassName(), e);
        }
    }
}
