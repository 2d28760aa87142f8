/*
 * Builds per-channel sample pickers over a buffer that holds one sample per channel.
 * ChannelSelector picks a mapper family by channel count, and `mapper` turns a setting into a
 * function from output index to sample. Each lambda keeps a reference to the same `channelBuffer`
 * and reads it only when called, so refilling the array changes what existing lambdas return.
 * Mixing goes through `ShortOps.mix` and is narrowed back with `toShort()`. Output indexes with no
 * case return 0 (silence).
 */
package audio.channel

import mixing.ShortOps

// Picks and mixes channels
class ChannelSelector(channelBuffer: ShortArray, channelCount: Int) {

    companion object

    // setting -> (output index -> sample)
    val mapper: (Int) -> (Int) -> Short = when (channelCount) {
        // For example, channelCount 2 selects stereoMapper; any count not in 1..5, including 0 or
        // negatives, falls to multiMapper.
        1 -> monoMapper(channelBuffer)
        2 -> stereoMapper(channelBuffer)
        3 -> triMapper(channelBuffer)
        4 -> quadMapper(channelBuffer)
        5 -> quintMapper(channelBuffer)
        else -> multiMapper(channelBuffer, channelCount)
    }
}


/**
 * The output index is ignored, so every output slot repeats channel 0.
 */
private fun monoSample(channel: ShortArray): (Int) -> Short = { channel[0] }

/**
 * The setting is ignored as well, so mono gives the same picker for every setting.
 */
private fun monoMapper(channel: ShortArray) = { setting: Int -> monoSample(channel) }

/**
 * `reduce` folds left: for two channels this is mix(ch0, ch1), and it throws on an empty buffer.
 */
private fun stereoMixAllSample(channel: ShortArray): (Int) -> Short =
    { channel.reduce { acc, ch -> ShortOps.mix(acc, ch).toShort() } }

/**
 * Indexes 3 and 4 repeat left and right; index 2 and anything above 4 are silent.
 */
private fun stereoPairSample(channel: ShortArray): (Int) -> Short =
    {
        when (it) {
            0, 1 -> channel[it]
            3 -> channel[0]
            4 -> channel[1]
            else -> 0
        }
    }

/**
 * Index 2 carries the fold of all channels, so it changes if the buffer holds more than two
 * samples.
 */
private fun stereoMixSample(channel: ShortArray): (Int) -> Short =
    {
        when (it) {
            0 -> channel[0]
            1 -> channel[1]
            2 -> channel.reduce { acc, ch -> ShortOps.mix(acc, ch).toShort() }
            else -> 0
        }
    }

/**
 * Indexes 2, 3 and 6 all carry the same all-channel mix.
 */
private fun stereoSwitchSample(channel: ShortArray): (Int) -> Short =
    {
        when (it) {
            0, 1 -> channel[it]
            2, 3 -> channel.reduce { acc, ch -> ShortOps.mix(acc, ch).toShort() }
            4 -> channel[0]
            5 -> channel[1]
            6 -> channel.reduce { acc, ch -> ShortOps.mix(acc, ch).toShort() }
            else -> 0
        }
    }

/**
 * Settings 2 and 4 share one picker; every other value, including 0, falls to the switch layout.
 */
private fun stereoMapper(channel: ShortArray) = { setting: Int ->
    when (setting) {
        1 -> stereoMixAllSample(channel)
        2, 4 -> stereoPairSample(channel)
        3 -> stereoMixSample(channel)
        else -> stereoSwitchSample(channel)
    }
}

private fun triMixAllSample(channel: ShortArray): (Int) -> Short =
    { channel.reduce { acc, ch -> ShortOps.mix(acc, ch).toShort() } }

/**
 * Channel 2 is mixed into both outputs: index 0 is mix(ch0, ch2) and index 1 is mix(ch1, ch2).
 */
private fun triMixPairSample(channel: ShortArray): (Int) -> Short =
    {
        when (it) {
            0 -> ShortOps.mix(channel[0], channel[2]).toShort()
            1 -> ShortOps.mix(channel[1], channel[2]).toShort()
            else -> 0
        }
    }

private fun triDirectSample(channel: ShortArray): (Int) -> Short = { channel[it] }

/**
 * Indexes 0 and 1 match triMixPairSample; 3 and 4 add the unmixed channels 0 and 1.
 */
private fun triPairSample(channel: ShortArray): (Int) -> Short =
    {
        when (it) {
            0 -> ShortOps.mix(channel[0], channel[2]).toShort()
            1 -> ShortOps.mix(channel[1], channel[2]).toShort()
            3 -> channel[0]
            4 -> channel[1]
            else -> 0
        }
    }

/**
 * Index 3 folds all channels, e.g. mix(mix(ch0, ch1), ch2) for three samples.
 */
private fun triSwitchSample(channel: ShortArray): (Int) -> Short =
    {
        when (it) {
            0, 1, 2 -> channel[it]
            3 -> channel.reduce { acc, ch -> ShortOps.mix(acc, ch).toShort() }
            4 -> channel[0]
            5 -> channel[1]
            6 -> channel[2]
            else -> 0
        }
    }

private fun triMapper(channel: ShortArray) = { setting: Int ->
    when (setting) {
        1 -> triMixAllSample(channel)
        2 -> triMixPairSample(channel)
        3 -> triDirectSample(channel)
        4 -> triPairSample(channel)
        else -> triSwitchSample(channel)
    }
}

/**
 * For four channels the fold is mix(mix(mix(ch0, ch1), ch2), ch3).
 */
private fun quadMixAllSample(channel: ShortArray): (Int) -> Short =
    { channel.reduce { acc, ch -> ShortOps.mix(acc, ch).toShort() } }

/**
 * Channels are paired 0 with 2 and 1 with 3.
 */
private fun quadPairSample(channel: ShortArray): (Int) -> Short =
    {
        when(it) {
            0 -> ShortOps.mix(channel[0], channel[2]).toShort()
            1 -> ShortOps.mix(channel[1], channel[3]).toShort()
            else -> 0
        }
    }

private fun quadMixSample(channel: ShortArray): (Int) -> Short =
    {
        when (it){
            0 -> ShortOps.mix(channel[0], channel[2]).toShort()
            1 -> ShortOps.mix(channel[1], channel[3]).toShort()
            // Index 2 mixes the two pair results, so it equals mix(mix(ch0, ch2), mix(ch1, ch3)),
            // not the left fold.
            2 -> ShortOps.mix(ShortOps.mix(channel[0], channel[2]).toShort(), ShortOps.mix(channel[1], channel[3]).toShort()).toShort()
            else -> 0
        }
    }

private fun quadDirectSample(channel: ShortArray): (Int) -> Short = { channel[it] }

/**
 * Indexes 2 and 6 mix the 0–1 and 2–3 pairs; index 3 folds every channel.
 */
private fun quadSwitchSample(channel: ShortArray): (Int) -> Short =
    {
        when (it) {
            0 -> channel[0]
            1 -> channel[1]
            2 -> ShortOps.mix(channel[0], channel[1]).toShort()
            3 -> channel.reduce { acc, ch -> ShortOps.mix(acc, ch).toShort() }
            4 -> channel[2]
            5 -> channel[3]
            6 -> ShortOps.mix(channel[2], channel[3]).toShort()
            else -> 0
        }
    }

/**
 * Setting 0 and unknown settings both give the switch layout.
 */
private fun quadMapper(channel: ShortArray) = { setting: Int ->
    when (setting) {
        0 -> quadSwitchSample(channel)
        1 -> quadMixAllSample(channel)
        2 -> quadPairSample(channel)
        3 -> quadMixSample(channel)
        4 -> quadDirectSample(channel)
        else -> quadSwitchSample(channel)
    }
}

private fun quintMixAllSample(channel: ShortArray): (Int) -> Short =
    { channel.reduce { acc, ch -> ShortOps.mix(acc, ch).toShort() } }

/**
 * Channels are paired 0 with 3 and 1 with 4; channel 2 is left out.
 */
private fun quintPairSample(channel: ShortArray): (Int) -> Short =
    {
        when (it) {
            0 -> ShortOps.mix(channel[0], channel[3]).toShort()
            1 -> ShortOps.mix(channel[1], channel[4]).toShort()
            else -> 0
        }
    }

private fun quintMixSample(channel: ShortArray): (Int) -> Short =
    {
        when (it) {
            0 -> ShortOps.mix(channel[0], channel[3]).toShort()
            1 -> ShortOps.mix(channel[1], channel[4]).toShort()
            2 -> ShortOps.mix(ShortOps.mix(channel[0], channel[3]).toShort(), ShortOps.mix(channel[1], channel[4]).toShort()).toShort()
            else -> 0
        }
    }

/**
 * Only indexes 0, 1, 3 and 5 carry sound; index 5 reads channel 4.
 */
private fun quintSwitchSample(channel: ShortArray): (Int) -> Short =
    {
        when (it) {
            0 -> channel[0]
            1 -> channel[1]
            3 -> channel[3]
            5 -> channel[4]
            else -> 0
        }
    }

/**
 * The range check keeps out-of-range indexes silent instead of reading past channel 4.
 */
private fun quintDirectSample(channel: ShortArray): (Int) -> Short =
    { if (it in 0..4) channel[it] else 0 }

/**
 * Unlike the stereo, tri and quad mappers, setting 0 and unknown settings here give the direct
 * picker.
 */
private fun quintMapper(channel: ShortArray) = { setting: Int ->
    when (setting) {
        1 -> quintMixAllSample(channel)
        2 -> quintPairSample(channel)
        3 -> quintMixSample(channel)
        4 -> quintSwitchSample(channel)
        else -> quintDirectSample(channel)
    }
}

private fun multiMixAllSample(channel: ShortArray): (Int) -> Short =
    { channel.reduce { acc, ch -> ShortOps.mix(acc, ch).toShort() } }

/**
 * Channels are paired 0 with 4 and 1 with 5, so the buffer must hold at least six samples.
 */
private fun multiPairSample(channel: ShortArray): (Int) -> Short =
    {
        when (it) {
            0 -> ShortOps.mix(channel[0], channel[4]).toShort()
            1 -> ShortOps.mix(channel[1], channel[5]).toShort()
            else -> 0
        }
    }

private fun multiMixSample(channel: ShortArray): (Int) -> Short =
    {
        when (it) {
            0 -> ShortOps.mix(channel[0], channel[4]).toShort()
            1 -> ShortOps.mix(channel[1], channel[5]).toShort()
            2 -> ShortOps.mix(ShortOps.mix(channel[0], channel[4]).toShort(), ShortOps.mix(channel[1], channel[5]).toShort()).toShort()
            else -> 0
        }
    }

/**
 * Index 3 reads channel 4 and index 5 reads channel 5.
 */
private fun multiSwitchSample(channel: ShortArray): (Int) -> Short =
    {
        when (it) {
            0 -> channel[0]
            1 -> channel[1]
            3 -> channel[4]
            5 -> channel[5]
            else -> 0
        }
    }

/**
 * Indexes 0..5 read the buffer with no count check, so they need six samples.
 */
private fun multiDirectSample(channel: ShortArray, channelCount: Int): (Int) -> Short =
    {
        when (it) {
            in 0..5 -> channel[it]
            // Channel 6 is read only when at least seven channels were declared; otherwise the
            // slot is silent.
            6 -> if (channelCount >= 7) channel[6] else 0
            else -> 0
        }
    }

/**
 * Settings 1–4 match the quint layout's order; everything else gives the direct picker.
 */
private fun multiMapper(channel: ShortArray, channelCount: Int) = { setting: Int ->
    when (setting) {
        1 -> multiMixAllSample(channel)
        2 -> multiPairSample(channel)
        3 -> multiMixSample(channel)
        4 -> multiSwitchSample(channel)
        else -> multiDirectSample(channel, channelCount)
    }

}
