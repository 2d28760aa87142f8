/*
 * Three export modes as plain constants with no attached behavior.
 */
package app.media;

public enum ExportMode {
    EXPORT_ALWAYS,
    EXPORT_IF_NECESSARY,
    EXPORT_ONLY_SETTINGS_LIST,
}
