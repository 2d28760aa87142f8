/*
 * Task that hands a UiStateMenu the current LayerListSettings from the given state accessor. The
 * settings are read when run executes, not when the task is built.
 */
package menu.callbacks;

import events.StateAccessor;

import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

class MenuLayerTask extends ThreadUtils.ThreadTask {
    final UiStateMenu menuState;
    final StateAccessor settings;

    MenuLayerTask(UiStateMenu menuState,
                  StateAccessor settings) {

        this.menuState = menuState;
        this.settings = settings;
    }

    @Override
    public void run() {
        menuState.onLayerSettingsChanged(
                settings.getState(LayerListSettings.class));
    }
}
