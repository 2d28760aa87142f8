package composition

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource

/**
 * One clip of a video composition: a video source, the part of it that is used ([trimStart] to
 * [trimEnd], in nanoseconds of the source) and its place in the composition, after [previous].
 */
interface Part {
    val source: VideoSource
    val audioSource: AudioSource
    var trimStart: Long
    var trimEnd: Long
    val previous: Part?
    val next: Part?
    val isFirst: Boolean

    /** Where this part starts in the composition. */
    val start: Long

    /** Where this part ends in the composition. */
    val end: Long
    val isTrimmed: Boolean
    val duration: Long
    val sourceDuration: Long

    /** True if the source has a video track, so frames have to be decoded. */
    val isVideo: Boolean
        get() = source.fetchFormatInfo() != null

    fun setPrevious(part: Part?)
    fun setNext(part: Part?)

    /** The composition time of [time] in the source. */
    fun toGlobalTime(time: Long): Long

    /** The source time of the composition [time], kept inside the trim range when [clamped]. */
    fun toLocalTime(time: Long, clamped: Boolean): Long

    fun addListener(listener: PartListener)
    fun removeListener(listener: PartListener)

    companion object {
        /** The time in the source of [part] that is shown at the composition [time]. */
        @JvmStatic
        fun toClipTime(part: Part, time: Long): Long = part.toLocalTime(time, true)
    }
}

/** Told when the trim of a part changes. */
fun interface PartListener {
    fun onPartChanged(part: Part)
}

/** What a part is made of: its source and trim; a [trimEnd] of zero or less means the source end. */
class PartData @JvmOverloads constructor(val source: VideoSource, val trimStart: Long = 0L, val trimEnd: Long = -1L) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(source, flags)
        dest.writeLong(trimStart)
        dest.writeLong(trimEnd)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PartData> {
            override fun createFromParcel(source: Parcel) = PartData(
                source.readParcelable(VideoSource::class.java.classLoader)!!, source.readLong(), source.readLong()
            )

            override fun newArray(size: Int) = arrayOfNulls<PartData>(size)
        }
    }
}
