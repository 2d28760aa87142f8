/*
 * Three export destinations as plain constants with no attached behavior.
 */
package app.media;

public enum ExportTarget {
    TEMP,
    USER_URI,
    GALLERY_URI,
}
