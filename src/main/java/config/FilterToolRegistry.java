package config;

import app.state.events.StateHolder;

import filterui.FilterStrings;

import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.FilterToolPanel;

abstract class FilterToolRegistry {
    static {
        // The panel and its title are registered under the same id string.
        UiState.registerPanel(new tools.ToolData("imgly_tool_filter", FilterToolPanel.class));
        UiState.registerTitle(new tools.ToolTitleEntry("imgly_tool_filter", FilterStrings.toolTitle));
    }

    /**
     * The body is empty because calling a static method initializes the class, which runs the
     * static block once. Later calls register nothing.
     */
    static void registerFilterTool(StateHolder stateHolder) {
        // Registration happens in the static initializer when this class is loaded.
    }
}
