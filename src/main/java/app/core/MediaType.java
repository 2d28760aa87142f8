/*
 * Three kinds of media a value can be: unknown, image or video.
 */
package app.core;

public enum MediaType {
    UNKNOWN,
    IMAGE,
    VIDEO
}
