package audio

import android.media.MediaCodec

/** A MediaCodec that codes audio. */
class AudioCodec(val mediaCodec: MediaCodec)
