/*
 * Holds one Paint.Align value and picks the drawable shown for it. It carries the value through a
 * Parcel after the fields TextOptionEntity writes, so the parcel constructor must read in the same
 * order that writeToParcel writes.
 */
package m3

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import uiresources.R

/** The text option that shows the alignment of the text and changes it. */
open class AlignmentEntity : TextOptionEntity {
    private var alignment: Paint.Align

    constructor(id: Int, alignment: Paint.Align) : super(id) {
        this.alignment = alignment
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        // Reads the ordinal that writeToParcel wrote after the superclass fields; for example,
        // ordinal 1 gives CENTER.
        alignment = Paint.Align.values()[parcel.readInt()]
    }

    fun getAlignment() = alignment

    fun setAlignment(alignment: Paint.Align) {
        this.alignment = alignment
    }

    /**
     * The when covers all three Paint.Align values, so every alignment gets an icon.
     */
    override fun getIcon() = when (alignment) {
        Paint.Align.LEFT -> R.drawable.imgly_icon_align_left
        Paint.Align.CENTER -> R.drawable.imgly_icon_align_center
        Paint.Align.RIGHT -> R.drawable.imgly_icon_align_right
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(alignment.ordinal)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AlignmentEntity> {
            override fun createFromParcel(source: Parcel) = AlignmentEntity(source)
            override fun newArray(size: Int) = arrayOfNulls<AlignmentEntity>(size)
        }
    }
}
