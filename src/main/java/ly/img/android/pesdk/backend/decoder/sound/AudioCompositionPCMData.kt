/*
 * Produces mixed 16-bit PCM audio for a video composition by reading each composition part's
 * decoded audio plus an optional overlay track into the caller's buffer. Settings are obtained
 * lazily from the state handler. Part decoders are cached per part in a map guarded by a fair
 * lock, while the overlay decoder sits in a resettable lazy that is checked against the overlay's
 * current audio source. Both readData and getBufferFillRate hold the composition's part-list read
 * lock for the whole pass and release it in finally. release tears down the scratch buffer, the
 * overlay decoder and all part decoders.
 */
package ly.img.android.pesdk.backend.decoder.sound

import android.util.Log

import audio.ShortOps

import composition.Part as VideoTrack

import app.state.events.StateBindable

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.PcmAudioSource
import ly.img.android.pesdk.utils.BufferCache
import ly.img.android.pesdk.utils.PcmAudioData
import ly.img.android.pesdk.utils.ResettableLazy

open class AudioCompositionPCMData(override var stateHandler: StateHandler,
                              autoPreBuffer: Boolean = false ) :
    PcmAudioSource, StateBindable {

    // Settings shortcuts
    val videoCompositionSettings by lazy {
        stateHandler.obtainSettings(VideoCompositionSettings::class.java)
    }
    val audioOverlaySettings by lazy {
        stateHandler.obtainSettings(AudioOverlaySettings::class.java)
    }
    val trimSettings by lazy {
        stateHandler.obtainSettings(TrimSettings::class.java)
    }

    /**
     * One decoder per composition part, keyed by the part object; getPcm fills it on demand and it
     * is only emptied by clearUnusedPcmCache or release.
     */
    private val pcmCaches = HashMap<Any, PcmAudioData>()
    /**
     * Fair lock, so waiting getPcm callers acquire it roughly in arrival order.
     */
    private val cachesLock = ReentrantLock(true)

    /**
     * Overlay audio part
     */
    private val audioOverlayPcm = ResettableLazy(
        isInvalid = { it?.audioSource != audioOverlay?.audioSource },
        destroy = { it: PcmAudioData? -> it?.release() },
        initializer = { audioOverlay?.audioSource?.let { PcmAudioData(it, autoPreBuffer) } }
    )

    /**
     * Scratch buffer reused across readData calls; provide is asked for the output buffer's size
     * on each call.
     */
    private var mixBufferCache = BufferCache()

    /**
     * A audio overlay to be used.
     */
    val audioOverlay: AudioTrackAsset? get() = audioOverlaySettings.audioOverlay

    /**
     * Releases every cached part decoder, not just stale ones, so later reads recreate them
     * through getPcm.
     */
    protected fun clearUnusedPcmCache() {
        cachesLock.withLock {
            pcmCaches.forEach { it.value.release() }
            pcmCaches.clear()
        }
    }

    /**
     * These three helpers convert a part's trim start, timeline start and trim end into sample
     * indices at the given rate.
     */
    private fun firstIndex(videoTrack: VideoTrack, sampleRate: Int) = PcmAudioData.toSamples(videoTrack.trimStart, sampleRate)
    private fun indexShiftOf(videoTrack: VideoTrack, sampleRate: Int) = PcmAudioData.toSamples(videoTrack.start, sampleRate)
    private fun lastIndex(videoTrack: VideoTrack, sampleRate: Int) = PcmAudioData.toSamples(videoTrack.trimEnd, sampleRate)


    /**
     * Returns the lowest fill rate among the decoders needed at time, starting from 1.0, so with
     * no parts and no overlay the result is 1.0. Parts whose trim end is at or before the source
     * sample are skipped. The source sample is clamped up to the trim start, so a time before a
     * part begins queries its first sample.
     */
    override fun getBufferFillRate(position: Long, time: Long, sampleRate: Int): Float {
        videoCompositionSettings.acquirePartListReadLock()
        var bufferFillRate = 1.0f
        try {
            val parts = videoCompositionSettings.parts
            val destTime = PcmAudioData.toSamples(time, sampleRate)
            for (videoTrack in parts) {
                val srcTime = destTime - indexShiftOf(videoTrack, sampleRate)
                val firstSampleIndex = firstIndex(videoTrack, sampleRate)
                if (srcTime >= lastIndex(videoTrack, sampleRate)) continue
                bufferFillRate = bufferFillRate.coerceAtMost(
                    getPcm(videoTrack).getFillRate(position, srcTime.coerceAtLeast(firstSampleIndex), sampleRate)
                )
                // todo: handle the Samples passed the last one
            }
            // The overlay has its own timeline offset; times before it are clamped to overlay
            // sample 0.
            val overlayOffset = PcmAudioData.toSamples(audioOverlaySettings.startInNanoseconds, sampleRate)

            audioOverlayPcm.value?.also {
                val srcTimeForOverlay = destTime - overlayOffset
                bufferFillRate = bufferFillRate.coerceAtMost(it.getFillRate(position, srcTimeForOverlay.coerceAtLeast(0L), sampleRate))
            }
        } finally {
            videoCompositionSettings.releasePartListReadLock()
        }
        return bufferFillRate
    }

    /**
     * Looks up the part's decoder or creates and stores a new one, all under cachesLock, so two
     * threads cannot each create a decoder for the same part.
     */
    private fun getPcm(videoTrack: VideoTrack) = cachesLock.withLock {
        pcmCaches[videoTrack] ?: run {
            Log.i("audio", "create PCM fetch this ${videoTrack.audioSource.fetchMetadata().title}")
            PcmAudioData(videoTrack.audioSource).also{ pcm -> pcmCaches[videoTrack] = pcm }
        }
    }

    /**
     * Fills buffer for the samples at position and returns the position after it. The overlay
     * level selects the path. Below 1, part audio is mixed first, then the overlay is mixed at
     * that level unless the level is below -1. At 1 or above, only the overlay is read, straight
     * into buffer.
     */
    override fun readData(buffer: ShortArray, position: Long, sampleRate: Int, channels: Int): Long {
        val audioLevelValue = audioOverlaySettings.getAudioLevel()
        val trimStartTime = trimSettings.getClampedStartTime()

        videoCompositionSettings.acquirePartListReadLock()
        try {
            val parts = videoCompositionSettings.parts
            if (audioLevelValue < 1.0f) {
                val mixBuffer = mixBufferCache.provide(buffer.size)
                for (videoTrack in parts) {
                    val firstSampleIndex = firstIndex(videoTrack, sampleRate)
                    val lastSampleIndex = lastIndex(videoTrack, sampleRate)
                    // Maps output position onto the part's source. For example, position 1000,
                    // part start 400 samples and trim start 200 give source sample 800. That
                    // sample is read only if it lies between 200 and the trim end.
                    val srcPosition = position - indexShiftOf(videoTrack, sampleRate) + firstSampleIndex
                    if (srcPosition < firstSampleIndex || srcPosition > lastSampleIndex) continue
                    getPcm(videoTrack).readData(mixBuffer, srcPosition, sampleRate, channels)
                    ShortOps.mix(buffer, mixBuffer)
                }

                if (audioLevelValue >= -1f) {
                    audioOverlayPcm.value?.also { overlay ->
                        val overlayOffset = PcmAudioData.toSamples(audioOverlaySettings.startInNanoseconds - trimStartTime, sampleRate)
                        overlay.readData(mixBuffer, position + overlayOffset, sampleRate, channels)
                        ShortOps.mix(buffer, mixBuffer, audioLevelValue)
                    }
                }
            } else {
                audioOverlayPcm.value?.also { overlay ->
                    val overlayOffset = PcmAudioData.toSamples(audioOverlaySettings.startInNanoseconds - trimStartTime, sampleRate)
                    overlay.readData(buffer, position + overlayOffset, sampleRate, channels)
                }
            }
        } finally {
            videoCompositionSettings.releasePartListReadLock()
        }

        // Advances by frames, not shorts: a 4096-short stereo buffer moves position by 2048.
        return position + buffer.size / channels
    }

    /**
     * Frees the scratch buffer, then resets the overlay lazy (whose destroy callback releases its
     * decoder), then releases every part decoder.
     */
    override fun release() {
        mixBufferCache.release()
        audioOverlayPcm.reset()

        pcmCaches.forEach { it.value.release() }
        pcmCaches.clear()
    }
}
