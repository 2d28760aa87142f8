package ly.img.android.pesdk.ui.model.state

import android.graphics.Color
import android.graphics.Paint
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * The choices of the text tool that a new text takes: its font, alignment and colours. The option
 * panels set them as the user picks them; until then they are the text tool's defaults (centred,
 * white on no colour, the default font).
 */
class UiStateText : ImglyState() {

    private var fontId: String? = null
    private var alignment = Paint.Align.CENTER
    private var foregroundColor = Color.WHITE
    private var backgroundColor = Color.TRANSPARENT

    /** The id of the font asset, or null for the default font. */
    fun getFontId(): String? = fontId

    fun setFontId(fontId: String?) {
        this.fontId = fontId
    }

    fun getAlignment(): Paint.Align = alignment

    fun setAlignment(alignment: Paint.Align) {
        this.alignment = alignment
    }

    fun getForegroundColor(): Int = foregroundColor

    fun setForegroundColor(color: Int) {
        foregroundColor = color
    }

    fun getBackgroundColor(): Int = backgroundColor

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
    }
}
