/*
 * Registers the sprite duration tool panel and its title with UiState under one tool id, from a
 * static initializer that runs once, when the class is first initialized.
 */
package config;

import app.state.events.StateHolder;

import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanel;

import spriteui.SpriteDurationStrings;

abstract class SpriteDurationToolRegistry {
    static {
        UiState.registerPanel(new tools.ToolData("imgly_tool_sprite_duration",
                SpriteDurationToolPanel.class));
        UiState.registerTitle(new tools.ToolTitleEntry("imgly_tool_sprite_duration", SpriteDurationStrings.toolTitle));
    }

    static void registerSpriteDurationTool(StateHolder stateHolder) {
        // Registration happens in the static initializer when this class is loaded.
    }
}
