package ly.img.android.pesdk.backend.model.config

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable

/**
 * What a text layer shows: the text, its alignment, its font and its colours (the text's and the
 * background's behind it). A changed config is announced by the text layer settings that hold it.
 */
class TextStickerConfig : Parcelable {
    private var text: String
    private var align: Paint.Align
    private var font: FontAsset?
    private var foregroundColor: Int
    private var backgroundColor: Int

    constructor(text: String, align: Paint.Align, font: FontAsset?, foregroundColor: Int, backgroundColor: Int) {
        this.text = text
        this.align = align
        this.font = font
        this.foregroundColor = foregroundColor
        this.backgroundColor = backgroundColor
    }

    private constructor(parcel: Parcel) {
        text = parcel.readString()!!
        // The alignment travels by enum name; valueOf throws on an unknown name.
        align = Paint.Align.valueOf(parcel.readString()!!)
        // font may be null; writeParcelable and readParcelable carry null through.
        font = parcel.readParcelable(FontAsset::class.java.classLoader)
        foregroundColor = parcel.readInt()
        backgroundColor = parcel.readInt()
    }

    fun getText(): String = text

    fun setText(text: String) {
        this.text = text
    }

    fun getAlign(): Paint.Align = align

    fun setAlign(align: Paint.Align) {
        this.align = align
    }

    fun getFont(): FontAsset? = font

    fun setFont(font: FontAsset?) {
        this.font = font
    }

    /** The typeface of the font; the first call reads the font file. */
    fun getTypeface(): Typeface = font?.getTypeface() ?: Typeface.DEFAULT

    fun getForegroundColor(): Int = foregroundColor

    fun setForegroundColor(color: Int) {
        foregroundColor = color
    }

    fun getBackgroundColor(): Int = backgroundColor

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
    }

    /**
     * All five fields take part. The fields are mutable, so a config changed while it is a key in
     * a hash set or map no longer matches its hash.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TextStickerConfig) return false
        return text == other.text && align == other.align && font == other.font &&
            foregroundColor == other.foregroundColor && backgroundColor == other.backgroundColor
    }

    /**
     * Uses the same fields as equals, with a null font counting as 0.
     */
    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + align.hashCode()
        result = 31 * result + (font?.hashCode() ?: 0)
        result = 31 * result + foregroundColor
        result = 31 * result + backgroundColor
        return result
    }

    override fun describeContents() = 0

    /**
     * This order must match the parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
        dest.writeString(align.name)
        dest.writeParcelable(font, flags)
        dest.writeInt(foregroundColor)
        dest.writeInt(backgroundColor)
    }

    /**
     * NO_CONFIG is one shared instance; its setters change it for every holder.
     */
    companion object {
        /** The config of a text layer that was given none: no text, white on transparent. */
        @JvmField
        val NO_CONFIG = TextStickerConfig("", Paint.Align.LEFT, null, Color.WHITE, Color.TRANSPARENT)

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextStickerConfig> {
            override fun createFromParcel(source: Parcel) = TextStickerConfig(source)
            override fun newArray(size: Int) = arrayOfNulls<TextStickerConfig>(size)
        }
    }
}
