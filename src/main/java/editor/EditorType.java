package editor;

import android.content.Context;

import config.ConfigKey;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * The editor a settings list belongs to: the photo editor (PESDK) or the video editor (VESDK).
 */
public enum EditorType {
    UNKNOWN,
    PESDK,
    VESDK;

    /**
     * The licence check every feature check ends in. No licence ships with this project, so no key is
     * covered and every feature counts as not licensed.
     *
     * @param key the feature
     * @return true if the licence covers the feature
     */
    public boolean hasKey(ConfigKey key) {
        return false;
    }

    /**
     * The editor of the state handler made with this context, or UNKNOWN outside an editor.
     */
    public static EditorType fromContext(Context context) {
        try {
            return StateHandler.findInContext(context).getConfig();
        } catch (StateHandler.StateHandlerNotFoundException e) {
            return UNKNOWN;
        }
    }
}
