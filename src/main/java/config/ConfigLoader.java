package config;

import app.state.events.StateHolder;

public abstract class ConfigLoader {
    /**
     * Throws ClassCastException if obj is not a StateHolder.
     */
    public static void registerAll(Object obj) {
        StateHolder stateHolder = (StateHolder) obj;
        // Regular fonts must run before ExtraFontRegistry so they come first in the shared font
        // registry. The tool registries act only on first class load.
        RegularFontRegistry.registerRegularFonts(stateHolder);
        VideoTrimToolRegistry.registerVideoTrimTool(stateHolder);
        SpriteDurationToolRegistry.registerSpriteDurationTool(stateHolder);
        FilterToolRegistry.registerFilterTool(stateHolder);
        OperationRegistry.registerOperations(stateHolder);
        TransformToolRegistry.registerTransformTool(stateHolder);
        EditorConfigRegistry.register(stateHolder);
        ExtraFontRegistry.registerExtraFonts(stateHolder);
        ThemeConfigRegistry.applyTheme(stateHolder);
    }
}
