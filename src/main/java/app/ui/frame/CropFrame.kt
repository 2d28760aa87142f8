/*
 * Adds two short vertical handle lines to a corner frame, centred on its left and right sides, and
 * raises the minimum height by their length.
 */
package app.ui.frame

class CropFrame : CornerFrame() {
    private val handles: List<EdgeLine> = addElements(List(2) {
        EdgeLine(
                color = CornerEdge.COLOR,
                width = lineWidth * 2f
        ).also { line ->
            line.setWidth(DEFAULT_SIZE_IN_DP * density)
            line.setTouchable(true)
            line.setVisible(true)
            // pivot of this frame, not of the line
            pivot[0] = 0.5f
            pivot[1] = 0.5f
            line.setRotation(90f)
        }
    }, elementSettings())

    override fun layoutCorners(width: Float, height: Float) {
        super.layoutCorners(width, height)
        handles[0].also {
            it.setX(lineWidth / 2f)
            // Starting the quarter-turned line half its length above mid-height centres it: with
            // height 300 and a 56 px line, it spans y 122 to 178.
            it.setY(height / 2f - it.getWidth() / 2f)
        }
        handles[1].also {
            it.setX(lineWidth / 2f + width)
            it.setY(height / 2f - it.getWidth() / 2f)
        }
    }

    init {
        setMinHeight(getMinHeight() + DEFAULT_SIZE_IN_DP * density)
        handles[0].setTintColor(HANDLE_COLOR)
        handles[1].setTintColor(HANDLE_COLOR)
    }

    companion object {
        var DEFAULT_SIZE_IN_DP = 28f
        val HANDLE_COLOR = FrameBase.handleColor()
    }
}
