/*
 * Pairs each export choice with its media category, MIME string and file extension, fixed at
 * construction and read through final getters.
 */
package app.media;

import app.core.MediaType;

public enum ExportFormat {
    /**
     * AUTO carries UNKNOWN and empty strings, so it has to be resolved to a concrete format before
     * its MIME type or extension is used.
     */
    AUTO(MediaType.UNKNOWN, "", ""),
    IMAGE_JPEG(MediaType.IMAGE, "image/jpeg", ".jpg"),
    IMAGE_PNG(MediaType.IMAGE, "image/png", ".png"),
    VIDEO_MP4(MediaType.VIDEO, "video/avc", ".mp4"),
    VIDEO_VP8(MediaType.VIDEO, "video/x-vnd.on2.vp8", ".webm");

    private final String extension;
    private final String mimeType;
    private final MediaType mediaType;

    ExportFormat(MediaType mediaType, String mimeType, String extension) {
        this.mediaType = mediaType;
        this.mimeType = mimeType;
        this.extension = extension;
    }

    public final String getExtension() {
        return extension;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final MediaType getMediaType() {
        return mediaType;
    }
}
