package video.export

/** A codec that writes one track into a [Muxer]; the muxer starts once each has added its track. */
internal interface Encoder
