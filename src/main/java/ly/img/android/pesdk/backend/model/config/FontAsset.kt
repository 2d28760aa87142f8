package ly.img.android.pesdk.backend.model.config

import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import context.AppContext

/**
 * A font the text tool offers: a font file in the app's assets ([assetPath], such as
 * "fonts/imgly_font_lobster.otf"). The typeface is read from the file the first time it is needed;
 * a file that is missing or broken gives the default typeface.
 */
class FontAsset : BaseAsset {
    val assetPath: String

    /**
     * Volatile so a typeface stored under the lock is seen by the unlocked read on other threads.
     */
    @Volatile
    private var loadedTypeface: Typeface? = null

    constructor(id: String, assetPath: String) : super(id) {
        this.assetPath = assetPath
    }

    private constructor(parcel: Parcel) : super(parcel) {
        // writeToParcel always writes a non-null path.
        assetPath = parcel.readString()!!
    }

    /** The typeface of the font file; reading it the first time takes a while, so do that off the main thread. */
    fun getTypeface(): Typeface {
        // The cached typeface is returned without taking the lock.
        loadedTypeface?.let { return it }
        synchronized(this) {
            // Checked again under the lock, so threads that raced past the first check don't each
            // read the file.
            loadedTypeface?.let { return it }
            val typeface = try {
                Typeface.createFromAsset(AppContext.context.assets, assetPath)
            } catch (e: RuntimeException) {
                Log.w("FontAsset", "Font $assetPath can't be read, the default font is used", e)
                Typeface.DEFAULT
            }
            loadedTypeface = typeface
            return typeface
        }
    }

    override val configType: Class<*>
        get() = FontAsset::class.java

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(assetPath)
    }

    companion object {
        /** The text the font previews show: the text of the layer whose font is being chosen. */
        @JvmField
        var previewText = "Text"

        @JvmField
        val CREATOR = object : Parcelable.Creator<FontAsset> {
            override fun createFromParcel(source: Parcel) = FontAsset(source)
            override fun newArray(size: Int) = arrayOfNulls<FontAsset>(size)
        }
    }
}
