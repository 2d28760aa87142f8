/*
 * Gives access to settings models by class or by key, plus the editor configuration and a check
 * for config keys.
 */
package app.state.events;

import config.ConfigKey;
import editor.EditorType;
import keys.SettingsKey;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateModel;

/**
 * The owner of settings models: a {@link ly.img.android.pesdk.backend.model.state.manager.SettingsList}
 * or a {@link ly.img.android.pesdk.backend.model.state.manager.StateHandler}.
 */
public interface StateHolder {
    EditorType getConfig();

    <T extends Settings> T getSettings(Class<T> settingsClass);

    StateModel getSettingsByKey(SettingsKey settingsKey);

    /**
     * resetSettings takes a raw Class, so any class is accepted at compile time. Only getSettings
     * is bound to Settings subtypes.
     */
    void resetSettings(Class settingsClass);

    boolean hasConfigKey(ConfigKey key);
}
