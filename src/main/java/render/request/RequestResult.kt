/*
 * Holds one render output that can be read as an image result or as a bitmap, converting lazily
 * between the two and caching the converted form. Outputs arrive through setResult or copyFrom,
 * and instances are pooled through RequestResultPool, with onRecycled clearing the outputs and the
 * kind.
 */
package render.request

import android.graphics.Bitmap
import app.geometry.ObjectPool
import app.geometry.Recyclable
import texture.BitmapResult
import texture.ImageResult
import texture.TextureResult

class RequestResult private constructor() : Recyclable, ResultBuilder, RenderResult {
    override var isEnabled = true
    private var result: ImageResult? = null
    private var target: Recyclable? = null
    override var resultKind = RenderResult.ResultKind.None
        private set
    private var bitmap: Bitmap? = null

    /**
     * onRecycled does not reset this flag, so it keeps its last value across pool reuse.
     */
    var isCacheable: Boolean = true
    /**
     * Hashes only the bitmap, which equals also compares, so equal results keep equal hashes.
     */
    override fun hashCode(): Int {
        return 31 * (bitmap?.hashCode() ?: 0)
    }

    /**
     * Reads a bitmap from the result, first drawing a non-bitmap result into a new BitmapResult of
     * the same size; throws when neither a bitmap nor a result is set.
     */
    override fun toBitmap(): Bitmap {
        var b = bitmap
        if (b == null) {
            val res = this.result ?: throw RuntimeException("No result available")
            val result = if (res is BitmapResult)
                res
            else {
                val bitmapResult = BitmapResult(res.getWidth(), res.getHeight())
                bitmapResult.drawTexture(res)
                bitmapResult
            }
            b = result.readBitmap()
            bitmap = b
        }
        return b
    }

    /**
     * Wraps the cached bitmap in a TextureResult when no result is held; resultKind is left
     * unchanged.
     */
    override fun getResult(): ImageResult {
        var r = result
        if (r == null) {
            r = TextureResult().also {
                val b = bitmap ?: throw RuntimeException("No result available")
                it.setBitmap(b)
            }
            result = r
        }
        return r
    }

    override fun setResult(result: ImageResult): ResultBuilder {
        this.result = result
        resultKind = RenderResult.ResultKind.GlTexture
        return this
    }

    override fun asResult(): RenderResult {
        return this
    }

    override fun onRecycled() {
        resultKind = RenderResult.ResultKind.None
        // The bitmap is only dropped, not recycled: copyFrom shares it with another holder, and
        // toBitmap hands it to its caller.
        bitmap = null
        result = null
        isEnabled = true
    }

    override fun getParent(): Recyclable? {
        return target
    }

    fun isEmpty(): Boolean {
        return resultKind == RenderResult.ResultKind.None
    }

    override fun setParent(target: Recyclable?) {
        this.target = target
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as RequestResult
        if (result != other.result) return false
        if (bitmap != other.bitmap) return false
        if (resultKind != other.resultKind) return false
        return true
    }

    /**
     * Copies references, so both objects share the same result and bitmap afterwards.
     */
    fun copyFrom(other: RequestResult) {
        isEnabled = other.isEnabled
        isCacheable = other.isCacheable
        resultKind = other.resultKind
        result = other.result
        bitmap = other.bitmap
    }

    protected fun finalize() {
        RequestResultPool.onFinalized(this)
    }

    override fun recycle() {
        RequestResultPool.recycle(this)
    }

    companion object RequestResultPool :
        ObjectPool<RequestResult>(30, { RequestResult() })
}
