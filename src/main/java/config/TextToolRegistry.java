/*
 * Registers five text-related tool panels with UiState, each paired with a title under the same
 * id. The work runs in a static initializer, once, when ConfigLoader's call to registerTextTools
 * first initializes the class.
 */
package config;

import app.state.events.StateHolder;

import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.ColorOptionTextBackgroundToolPanel;
import ly.img.android.pesdk.ui.panels.ColorOptionTextForegroundToolPanel;
import ly.img.android.pesdk.ui.panels.TextFontOptionToolPanel;
import ly.img.android.pesdk.ui.panels.TextOptionToolPanel;
import ly.img.android.pesdk.ui.panels.TextToolPanel;

import textui.TextStrings;

abstract class TextToolRegistry {
    static {
        // The background and foreground color tools both use TextStrings.colorToolTitle, so they
        // share one title, while the font, options and text tools each have their own.
        UiState.registerPanel(new tools.ToolData("imgly_tool_text_background_color", ColorOptionTextBackgroundToolPanel.class));
        UiState.registerTitle(new tools.ToolTitleEntry("imgly_tool_text_background_color", TextStrings.colorToolTitle));

        UiState.registerPanel(new tools.ToolData("imgly_tool_text_foreground_color", ColorOptionTextForegroundToolPanel.class));
        UiState.registerTitle(new tools.ToolTitleEntry("imgly_tool_text_foreground_color", TextStrings.colorToolTitle));

        UiState.registerPanel(new tools.ToolData("imgly_tool_text_font", TextFontOptionToolPanel.class));
        UiState.registerTitle(new tools.ToolTitleEntry("imgly_tool_text_font", TextStrings.fontToolTitle));

        UiState.registerPanel(new tools.ToolData("imgly_tool_text_options", TextOptionToolPanel.class));
        UiState.registerTitle(new tools.ToolTitleEntry("imgly_tool_text_options", TextStrings.optionsToolTitle));

        // Each tool id appears in two calls, registerPanel and registerTitle, so changing one
        // string without the other leaves panel and title under different ids.
        UiState.registerPanel(new tools.ToolData("imgly_tool_text", TextToolPanel.class));
        UiState.registerTitle(new tools.ToolTitleEntry("imgly_tool_text", TextStrings.textToolTitle));
    }

    static void registerTextTools(StateHolder stateHolder) {
        // Registration happens in the static initializer when this class is loaded.
    }
}
