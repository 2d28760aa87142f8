/*
 * Sets the editor's UiConfigTheme settings to ThemeStyles.editorTheme; ConfigLoader calls this
 * last.
 */
package config;

import app.state.events.StateHolder;

import ly.img.android.pesdk.ui.model.state.UiConfigTheme;

import theme.ThemeStyles;

abstract class ThemeConfigRegistry
{
	static void applyTheme(StateHolder stateHolder)
	{
		stateHolder.getSettings(UiConfigTheme.class).setTheme(ThemeStyles.editorTheme);
	}
}
