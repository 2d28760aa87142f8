package grapheme

import android.graphics.Paint
import android.text.InputFilter
import android.text.Spanned
import android.text.TextPaint

/**
 * Measures text typed into the text tool: the paint to measure with (set it to the typeface and
 * size of the input) and the height of one line.
 */
class TextMeasurer {
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    fun getPaint(): Paint = paint

    /** The distance from one line to the next in the paint's text size. */
    fun getLineHeight(): Float = paint.fontSpacing

    companion object {
        /**
         * A filter for the text input that keeps out what the text layer can only draw with an
         * outline ([TextDrawer.needsOutline]), for when outlines are off.
         */
        @JvmStatic
        fun getInputFilter(): InputFilter = InputFilter { source: CharSequence, start: Int, end: Int, _: Spanned, _: Int, _: Int ->
            val typed = source.subSequence(start, end).toString()
            // Returning null tells the EditText to keep the typed text as it is, spans included,
            // so plain input costs no copy.
            if (!TextDrawer.needsOutline(typed)) {
                null
            } else {
                val breaks = ArrayList<Int>()
                GraphemeBreaker.splitGraphemes(typed, breaks)
                val kept = StringBuilder()
                var from = 0
                // Each break is the end of a grapheme and the break before it is its start.
                // Testing whole graphemes keeps or drops a joined sequence as one unit.
                for (to in breaks) {
                    val grapheme = typed.substring(from, to)
                    if (!TextDrawer.needsOutline(grapheme)) kept.append(grapheme)
                    from = to
                }
                // The kept text replaces what was typed. An empty builder means nothing is
                // inserted.
                kept
            }
        }
    }
}
