/*
 * Lays out a rectangular frame from four L-shaped corner handles and four thin lines joining them.
 * Corner positions are set first in layoutCorners; then each line reads the pooled bounds of the
 * two corners it joins and stops a fixed inset short of them. The reported size is padded by 8 dp
 * on every side.
 */
package app.ui.frame

/**
 * A frame with an edge element on each corner and an edge line between neighbouring corners.
 */
abstract class CornerFrame : FrameBase() {
    /**
     * Adds PADDING_IN_DP on both sides to the size from the superclass; at density 2 that is 32 px
     * more.
     */
    override val worldHeight: Float
        get() = super.worldHeight + PADDING_IN_DP * density * 2f

    override val worldWidth: Float
        get() = super.worldWidth + PADDING_IN_DP * density * 2f

    private val topLeft: EdgeElement = addElement(CornerEdge(CornerEdge.Corner.TOP_LEFT).apply {
        setTintColor(TOP_LEFT_COLOR)
    }, elementSettings())
    private val topRight: EdgeElement = addElement(CornerEdge(CornerEdge.Corner.TOP_RIGHT).apply {
        setTintColor(TOP_RIGHT_COLOR)
    }, elementSettings())
    private val bottomLeft: EdgeElement = addElement(CornerEdge(CornerEdge.Corner.BOTTOM_LEFT).apply {
        setTintColor(BOTTOM_LEFT_COLOR)
    }, elementSettings())
    private val bottomRight: EdgeElement = addElement(CornerEdge(CornerEdge.Corner.BOTTOM_RIGHT).apply {
        setTintColor(BOTTOM_RIGHT_COLOR)
    }, elementSettings())
    private val edges: List<EdgeLine> = addElements(List(4) { EdgeLine(width = LINE_WIDTH_IN_DP) }, elementSettings())

    init {
        // With the default sizes each axis needs 2 × 14 + 2 × 5 = 38 dp, room for both corners and
        // their insets.
        setMinWorldWidth((CornerEdge.LENGTH_IN_DP * 2 + CORNER_INSET_IN_DP * 2) * density)
        setMinWorldHeight((CornerEdge.HEIGHT_IN_DP * 2 + CORNER_INSET_IN_DP * 2) * density)
        pivot[0] = 0.5f
        pivot[1] = 0.5f
    }

    /**
     * Moves the corners to the given size and places the edge lines between them,
     * inset from the corners.
     */
    override fun layoutCorners(width: Float, height: Float) {
        // topLeft is not moved here and keeps its own position, so these positions must be set
        // before any bounds are read below.
        topRight.setX(width)
        topRight.setY(0f)
        bottomRight.setX(width)
        bottomRight.setY(height)
        bottomLeft.setX(0f)
        bottomLeft.setY(height)

        val anchor = EdgeLine.Anchor.TOP
        // Inset is in dp and scaled at each use: at density 2 each line ends 10 px short of the
        // neighbouring corner's bounds.
        val inset: Float = CORNER_INSET_IN_DP

        edges[0].also { edge ->
            val topLeftBounds = topLeft.bounds
            val topRightBounds = topRight.bounds
            edge.placeLine(topLeftBounds.right + inset * density, topLeftBounds.top, topRightBounds.left - inset * density, topRightBounds.top, anchor)
            // Bounds come from a pool, so each pair is recycled once its line is placed.
            topLeftBounds.recycle()
            topRightBounds.recycle()
        }
        edges[1].also { edge ->
            val bottomLeftBounds = bottomLeft.bounds
            val bottomRightBounds = bottomRight.bounds
            edge.placeLine(bottomLeftBounds.right + inset * density, bottomLeftBounds.bottom, bottomRightBounds.left - inset * density, bottomRightBounds.bottom, anchor)
            bottomLeftBounds.recycle()
            bottomRightBounds.recycle()
        }
        edges[2].also { edge ->
            val topLeftBounds = topLeft.bounds
            val bottomLeftBounds = bottomLeft.bounds
            edge.placeLine(topLeftBounds.left, topLeftBounds.bottom + inset * density, bottomLeftBounds.left, bottomLeftBounds.top - inset * density, anchor)
            topLeftBounds.recycle()
            bottomLeftBounds.recycle()
        }
        edges[3].also { edge ->
            val topRightBounds = topRight.bounds
            val bottomRightBounds = bottomRight.bounds
            // The right line is passed from bottom to top, the opposite order to the left line;
            // placeLine starts at the first point and takes its rotation from the point order.
            edge.placeLine(bottomRightBounds.right, bottomRightBounds.top - inset * density, topRightBounds.right, topRightBounds.bottom + inset * density, anchor)
            topRightBounds.recycle()
            bottomRightBounds.recycle()
        }
    }

    companion object {
        private val PADDING_IN_DP = 8f
        private val CORNER_INSET_IN_DP = 5f
        private val LINE_WIDTH_IN_DP = 2f
        val lineWidth: Float
            get() = LINE_WIDTH_IN_DP

        private val TOP_LEFT_COLOR = FrameBase.handleColor()
        private val TOP_RIGHT_COLOR = FrameBase.handleColor()
        private val BOTTOM_LEFT_COLOR = FrameBase.handleColor()
        private val BOTTOM_RIGHT_COLOR = FrameBase.handleColor()
    }
}
