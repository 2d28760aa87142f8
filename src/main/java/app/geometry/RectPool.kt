/*
 * Shares one pool of up to 80 Rect objects. Both obtain methods overwrite all four coordinates, so
 * a reused Rect never keeps old values, and recycleRect returns a Rect to the same pool.
 */
package app.geometry

import android.graphics.Rect

object RectPool {

    private val rectPool = ObjectPool(80) {
        Rect()
    }

    @JvmStatic
    fun obtain() = rectPool.obtain().also {
        it.set(0, 0, 0, 0)
    }

    @JvmStatic
    fun obtainRect(left: Int, top: Int, right: Int, bottom: Int) = rectPool.obtain().also {
        it.set(left, top, right, bottom)
    }

    @JvmStatic
    @Synchronized
    fun recycleItem(rect: MultiRect) {
        rect.recycle()
    }

    @JvmStatic
    @Synchronized
    fun recycleRect(rect: Rect) {
        rectPool.recycle(rect)
    }
}
