package app.ui.frame

import android.graphics.Canvas
import androidx.core.content.res.ResourcesCompat
import context.AppContext
import resources.R

/**
 * A frame drawn around a sprite: an element that holds other elements (corners, sides, handles),
 * places them along its edges ([layoutCorners]) and finds the one a touch is on ([findElementAt]).
 * The elements are given in the frame's own coordinates, from (0, 0) to its world size.
 */
abstract class FrameBase : CanvasElement() {

    /** How the frame treats one of its elements. */
    class ElementSettings(
        /** Drawn with the frame. */
        val isDrawn: Boolean = true,
        /** Found by [findElementAt] (if it is touchable itself). */
        val isHitTested: Boolean = true
    )

    /**
     * Kept in the order added. draw paints them in that order, so later elements sit on top.
     */
    private val elements = ArrayList<Pair<CanvasElement, ElementSettings>>()

    /** The settings an element gets by default: drawn and hit tested. */
    protected fun elementSettings() = ElementSettings()

    /**
     * Returns the element so that a subclass can add it and keep a reference in one expression.
     */
    protected fun <T : CanvasElement> addElement(element: T, settings: ElementSettings): T {
        elements += element to settings
        return element
    }

    /**
     * Every element in the list gets the same settings.
     */
    protected fun <T : CanvasElement> addElements(elements: List<T>, settings: ElementSettings): List<T> {
        elements.forEach { addElement(it, settings) }
        return elements
    }

    /** Places the elements for a frame of [width] x [height]. */
    protected abstract fun layoutCorners(width: Float, height: Float)

    override fun draw(canvas: Canvas) {
        // Laid out before each draw, so the elements follow the frame's current world size.
        layoutCorners(worldWidth, worldHeight)
        elements.forEach { (element, settings) ->
            if (settings.isDrawn) element.drawWithTransform(canvas)
        }
    }

    /**
     * The touchable element nearest to [position] (in the coordinates the frame's transformation
     * maps to, like a screen touch) within its touch radius, or null.
     */
    fun findElementAt(position: FloatArray): EdgeElement? {
        // Laid out here too, since a touch may come before any draw or after a resize.
        layoutCorners(worldWidth, worldHeight)
        val vector = touchVector
        vector.setDestinationWithRotation(position[0], position[1])
        var nearest: EdgeElement? = null
        var nearestDistance = Float.MAX_VALUE
        elements.forEach { (element, settings) ->
            if (settings.isHitTested && element is EdgeElement && element.isTouchedBy(vector)) {
                val distance = element.getScreenDistance(vector)
                // Strictly less, so among elements at the same distance the one added first wins.
                if (distance < nearestDistance) {
                    nearestDistance = distance
                    nearest = element
                }
            }
        }
        // The vector is recycled before returning and must not be used after this.
        vector.recycle()
        return nearest
    }

    companion object {
        /** The colour of the frame's handles. */
        @JvmStatic
        fun handleColor(): Int =
            ResourcesCompat.getColor(AppContext.resources, R.color.imgly_frame_handle_color, AppContext.context.theme)
    }
}
