package config;

import app.state.events.StateHolder;

import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.VideoTrimToolPanel;

import trim.TrimStrings;

abstract class VideoTrimToolRegistry {
    static {
        // The panel and its title share the id "imgly_tool_trim".
        UiState.registerPanel(new tools.ToolData("imgly_tool_trim", VideoTrimToolPanel.class));
        UiState.registerTitle(new tools.ToolTitleEntry("imgly_tool_trim", TrimStrings.toolTitle));
    }

    /**
     * Registration runs once, when this call first initializes the class.
     */
    static void registerVideoTrimTool(StateHolder stateHolder) {
        // Registration happens in the static initializer when this class is loaded.
    }
}
