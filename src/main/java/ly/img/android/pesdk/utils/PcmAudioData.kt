package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.decoder.AudioSource

/**
 * The PCM samples of an audio source.
 */
class PcmAudioData(val audioSource: AudioSource)
