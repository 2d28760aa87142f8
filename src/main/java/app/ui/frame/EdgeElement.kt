package app.ui.frame

import ly.img.android.pesdk.utils.TransformedVector

/**
 * An element that can be touched. Subclasses provide the distance from a touch position
 * to the element with [distanceTo].
 */
abstract class EdgeElement : CanvasElement() {

    private var touchable = false
    /**
     * Opaque white as a packed ARGB Int; toInt keeps the bit pattern, which is negative as an Int.
     */
    private var tintColor = 0xFFFFFFFF.toInt()

    /**
     * Get distance in element space from the given [vectorPos] to the element.
     */
    abstract fun distanceTo(vectorPos: TransformedVector): Float

    /**
     * Is the given [vectorPos] touching the element?
     */
    open fun isTouchedBy(vectorPos: TransformedVector): Boolean = touchable && isWithinTouchRadius(vectorPos)

    /**
     * Is the given [vectorPos] inside the touch radius of the element?
     */
    open fun isWithinTouchRadius(vectorPos: TransformedVector): Boolean = TOUCH_RADIUS_IN_DP * density >= getScreenDistance(vectorPos)

    /**
     * The tint color of this element.
     */
    fun getTintColor(): Int = tintColor

    /**
     * Get distance in view space to the given [vectorPos].
     *
     * Will return [Float.MAX_VALUE] if the element is not touchable.
     */
    open fun getScreenDistance(vectorPos: TransformedVector): Float {
        return if (touchable) getInverseMatrix().mapRadius(distanceTo(vectorPos)) else Float.MAX_VALUE
    }

    /**
     * Set the tint color of this element.
     */
    fun setTintColor(tintColor: Int) {
        this.tintColor = tintColor
    }

    /**
     * Set the element to touchable or not.
     */
    fun setTouchable(touchable: Boolean) {
        this.touchable = touchable
    }

    companion object {
        /**
         * Touch radius in dp.
         */
        var TOUCH_RADIUS_IN_DP = 20f
    }
}
