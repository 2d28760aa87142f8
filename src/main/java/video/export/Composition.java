package video.export;

import texture.ImageResult;

/**
 * Makes the video file of an export: from frames rendered into it, or, when it needs none, on its
 * own while its time is read.
 */
public interface Composition {
    /** Encodes a frame, at [presentationUs] (nanoseconds from the start), or the next frame's time if negative. */
    void renderFrame(ImageResult texture, long presentationUs);

    /**
     * Renders at the composition's own next frame time.
     */
    default void renderFrame(ImageResult texture) {
        renderFrame(texture, -1);
    }

    /** True when no more frames are needed. */
    boolean isFinished();

    /** The time reached by a composition that works on its own, one step further each read; negative when it is done. */
    long getCurrentTimeUs();

    long getDuration();

    /** Ends the file. */
    void stop();

    /** Makes frames rendered from now on go into the video. */
    void resume();

    /** Lets the render thread draw elsewhere until [resume]. */
    void pause();
}
