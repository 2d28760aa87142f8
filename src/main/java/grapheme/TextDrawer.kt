package grapheme

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import app.geometry.MultiRect
import kotlin.math.ceil

/**
 * Lays out and draws a text of several lines: the text, the paint (typeface, alignment; the size is
 * [FONT_SIZE] text units) and the width in text units the lines wrap at. Changes take effect on
 * [update]. [workerSafe] hands out the state of the last [update], to be measured and drawn on
 * another thread while this drawer goes on changing.
 */
class TextDrawer {
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = FONT_SIZE }
    private var text = ""
    private var autoSize = false
    private var width = DEFAULT_WIDTH
    private var current = TextBlock(paint, paint.textAlign, text, width, autoSize)

    @Volatile
    private var snapshot = WorkerSafe(current)

    /** The paint the text is drawn with; a change takes effect on [update]. */
    fun textPaint(): TextPaint = paint

    fun text(): String = text

    fun fontSize(): Float = paint.textSize

    /** Takes over [text], the auto size setting and (unless it is [textPaint] itself) [paint]. */
    fun setup(text: String, autoSize: Boolean, paint: Paint) {
        if (paint !== this.paint) {
            this.paint.set(paint)
        }
        setText(text, autoSize)
    }

    /** With [autoSize] the text is as wide as its longest line, at most the width of [setWidth]. */
    fun setText(text: String, autoSize: Boolean) {
        this.text = text
        this.autoSize = autoSize
    }

    fun setAutoSize(autoSize: Boolean) {
        this.autoSize = autoSize
    }

    /** The width in text units the lines wrap at. */
    fun setWidth(width: Int) {
        this.width = width.coerceAtLeast(1)
    }

    /** Lays the text out again with the current text, paint and width. */
    fun update() {
        current = TextBlock(paint, paint.textAlign, text, width, autoSize)
        snapshot = WorkerSafe(current)
    }

    /** The width of the longest line when the lines wrap at [maxWidth] text units. */
    fun measureSize(maxWidth: Int): Float = TextBlock(paint, paint.textAlign, text, maxWidth.coerceAtLeast(1), true).blockWidth.toFloat()

    /** Sets [rect] to the bounds of the text as of the last [update], from (0, 0). */
    fun obtainBounds(rect: MultiRect): MultiRect = current.fillBounds(rect)

    /** The state of the last [update], safe to use on any thread. */
    fun workerSafe(): WorkerSafe = snapshot

    class WorkerSafe internal constructor(private val block: TextBlock) {
        /** A drawer of its own, with a paint of its own. */
        fun obtainDrawer(): WorkerSafeDrawer = WorkerSafeDrawer(block.copy())

        fun obtainBounds(rect: MultiRect): MultiRect = block.fillBounds(rect)
    }

    class WorkerSafeDrawer internal constructor(private val block: TextBlock) {
        /** The paint the text is drawn with; changes to it show in the next [draw]. */
        fun paint(): TextPaint = block.paint

        /** The bounds of the text with a margin of a fifth of the font size around them, from a pool. */
        fun obtainRealRectWithBounds(): MultiRect {
            val rect = block.fillBounds(MultiRect.obtain())
            rect.expandBy(block.paint.textSize / 5f)
            return rect
        }

        /**
         * Draws the text with its top left corner at (0, 0). An [outline] is the text drawn with a
         * thick stroke (a tenth of the font size), which reaches beyond the letters into the margin.
         */
        fun draw(canvas: Canvas, outline: Boolean) {
            val paint = block.paint
            if (outline) {
                val style = paint.style
                val strokeWidth = paint.strokeWidth
                val strokeJoin = paint.strokeJoin
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = paint.textSize / 10f
                paint.strokeJoin = Paint.Join.ROUND
                try {
                    block.layout.draw(canvas)
                } finally {
                    paint.style = style
                    paint.strokeWidth = strokeWidth
                    paint.strokeJoin = strokeJoin
                }
            } else {
                block.layout.draw(canvas)
            }
        }
    }

    /**
     * One laid out text. Its paint is a copy that is aligned left, since the layout does the
     * alignment; the layout draws with that paint.
     */
    internal class TextBlock(
        source: TextPaint,
        private val align: Paint.Align,
        private val text: String,
        private val width: Int,
        private val autoSize: Boolean
    ) {
        val paint = TextPaint(source).apply { textAlign = Paint.Align.LEFT }
        private val alignment = when (align) {
            Paint.Align.CENTER -> Layout.Alignment.ALIGN_CENTER
            Paint.Align.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }

        /** The width of the text: the wrap width, or with auto size the longest line within it. */
        val blockWidth: Int by lazy {
            if (autoSize) {
                val wrapped = build(width)
                var longest = 0f
                for (line in 0 until wrapped.lineCount) {
                    longest = maxOf(longest, wrapped.getLineWidth(line))
                }
                ceil(longest).toInt().coerceIn(1, width)
            } else {
                width
            }
        }

        val layout: StaticLayout by lazy { build(blockWidth) }

        private fun build(wrapWidth: Int): StaticLayout =
            StaticLayout.Builder.obtain(text, 0, text.length, paint, wrapWidth)
                .setAlignment(alignment)
                .setIncludePad(false)
                .build()

        fun fillBounds(rect: MultiRect): MultiRect {
            rect.set(0f, 0f, blockWidth.toFloat(), layout.height.toFloat())
            return rect
        }

        /** The same text with a paint of its own. */
        fun copy() = TextBlock(paint, align, text, width, autoSize)
    }

    companion object {
        /** The font size in text units. */
        const val FONT_SIZE = 1000f

        private const val DEFAULT_WIDTH = 10000

        /**
         * True if the text holds an emoji, which gets an outline to stand out from the image.
         */
        @JvmStatic
        fun needsOutline(text: String): Boolean {
            val breaks = ArrayList<Int>()
            GraphemeBreaker.splitGraphemes(text, breaks)
            var start = 0
            for (end in breaks) {
                if (isEmoji(text.substring(start, end))) return true
                start = end
            }
            return false
        }

        private fun isEmoji(grapheme: String): Boolean {
            if (grapheme.contains('\uFE0F') || grapheme.contains('\u200D')) return true
            val codePoint = grapheme.codePointAt(0)
            return codePoint in 0x1F000..0x1FAFF || codePoint in 0x2600..0x27BF || codePoint in 0x2B00..0x2BFF
        }
    }
}
