/*
 * Holds the selected audio track, its start offset in nanoseconds and an audio level, each as a
 * Property delegate tagged with its own event name. The level is kept private behind setAudioLevel
 * and getAudioLevel, so writes through this class pass the clamp. On revert all three go back to
 * their defaults, but only when allowsEditing returns true. CREATOR rebuilds instances from a
 * Parcel through the parcel constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.MathUtils

/** Stores the selected audio overlay, its start time and its audio level */
@Suppress("unused")
open class AudioOverlaySettings : ImglySettings {

    /**
     * The audio overlay asset
     */
    var audioOverlay: AudioTrackAsset? by Property<AudioTrackAsset?>(
            null,
            AudioTrackAsset::class.java,
            RevertStrategy.NONE,
            true,
            arrayOf(AUDIO_OVERLAY_SELECTED),
            null, null, null, null, null
    )

    /**
     * The start time in nanoseconds
     */
    var startInNanoseconds: Long by Property<Long>(
            0L,
            Long::class.javaObjectType,
            RevertStrategy.NONE,
            true,
            arrayOf(START_TIME),
            null, null, null, null, null
    )

    /**
     * Private backing value with no range check of its own; setAudioLevel stores 1.7 as 1.0 and -3
     * as -1.0.
     */
    private var audioLevelValue: Float by Property<Float>(
            0f,
            Float::class.javaObjectType,
            RevertStrategy.NONE,
            true,
            arrayOf(AUDIO_LEVEL),
            null, null, null, null, null
    )

    @Suppress("MemberVisibilityCanBePrivate")
    @JvmOverloads
    constructor(parcel: Parcel? = null) : super(parcel)

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any = super.clone()

    /**
     * The base revert runs first. The resets run after it and only while editing is allowed;
     * otherwise the values stay as the base revert leaves them.
     */
    override fun onReverted() {
        super.onReverted()
        if (allowsEditing()) {
            startInNanoseconds = 0
            audioOverlay = null
            // Goes through the setter rather than the backing field, so the reset value also
            // passes the clamp.
            setAudioLevel(0f)
        }
    }

    /**
     * Set audio level, clamped to the range -1.0 to +1.0
     */
    fun setAudioLevel(audioLevel: Float) {
        audioLevelValue = MathUtils.clamp(audioLevel, -1f, 1f)
    }

    /**
     * Get audio level, in the range -1.0 to +1.0
     */
    fun getAudioLevel() = audioLevelValue

    /**
     * These constants are the event names attached to the three Property delegates above.
     */
    companion object {

        private const val AUDIO_OVERLAY_SELECTED = "AudioOverlaySettings.AUDIO_OVERLAY_SELECTED"
        private const val START_TIME = "AudioOverlaySettings.START_TIME"
        private const val AUDIO_LEVEL = "AudioOverlaySettings.AUDIO_LEVEL"

        @JvmField
        val CREATOR = object : Parcelable.Creator<AudioOverlaySettings> {
            override fun createFromParcel(source: Parcel) = AudioOverlaySettings(source)
            override fun newArray(size: Int) = arrayOfNulls<AudioOverlaySettings>(size)
        }
    }
}
