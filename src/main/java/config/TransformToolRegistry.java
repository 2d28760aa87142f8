/*
 * Registers the transform tool panel and its title under one id from a static initializer, which
 * runs once, triggered by ConfigLoader's call to the empty registerTransformTool.
 */
package config;

import app.state.events.StateHolder;

import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.TransformToolPanel;

import transformui.TransformStrings;

abstract class TransformToolRegistry {
    static {
        UiState.registerPanel(new tools.ToolData("imgly_tool_transform", TransformToolPanel.class));
        UiState.registerTitle(new tools.ToolTitleEntry("imgly_tool_transform", TransformStrings.toolTitle));
    }

    static void registerTransformTool(StateHolder stateHolder) {
        // Registration happens in the static initializer when this class is loaded.
    }
}
