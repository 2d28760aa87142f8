package config;

import app.state.events.StateHolder;

import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.MainMenuToolPanel;

abstract class EditorConfigRegistry {
    static {
        // The root tool that UiStateMenu opens when no single tool is configured.
        UiState.registerPanel(new tools.ToolData("imgly_tool_mainmenu", MainMenuToolPanel.class));
    }

    /**
     * Registration runs once, when this call first initializes the class.
     */
    static void register(StateHolder stateHolder) {
        // Registration happens in the static initializer when this class is loaded.
    }
}
