package ly.img.android.opengl.canvas

/** How a [GlRect] covers its target. */
enum class GlDrawMode {
    /**
     * The only mode, and GlRect's default.
     */
    FULL_RECT
}
