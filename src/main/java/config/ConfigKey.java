package config;

/**
 * The editor features a licence can cover; {@link editor.EditorType#hasKey(ConfigKey)} decides.
 */
public enum ConfigKey {
    TRANSFORM,
    FILTER,
    TRIM,
    COMPOSITION,
    TEXT,
    TEXT_DESIGN,
    AUDIO,
    ADJUSTMENTS,
    FOCUS,
    STICKER,
    OVERLAY,
    FRAME,
    BRUSH
}
