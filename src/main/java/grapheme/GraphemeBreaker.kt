/*
 * Finds user-perceived character boundaries with the platform character BreakIterator, then drops
 * boundaries that would split emoji joined by a zero-width joiner or followed by skin tone or tag
 * code points. The iterator is one shared instance, so calls must not overlap; breaks is cleared
 * and refilled with end offsets, and the text length is kept unfiltered.
 */
package grapheme

import java.text.BreakIterator

object GraphemeBreaker {

    private val regionalIndicators = IntRange(0x1F1E6, 0x1F1FF)
    private val skinToneModifiers = IntRange(
        0x01F3FB,
        0x01F3FF
    )
    private val tagSequence = IntRange(0xE0020, 0xE007F)
    private val characterBreakIterator = BreakIterator.getCharacterInstance()

    // Skips breaks next to a zero-width joiner and before skin tone modifiers or tag characters.
    @JvmStatic
    fun splitGraphemes(text: String, breaks: ArrayList<Int>) {
        characterBreakIterator.setText(text)
        breaks.clear()
        var i = -1
        while (characterBreakIterator.next().also { i = it } != -1) {
            if (i == text.length) {
                breaks.add(i)
                continue
            }

            // i is above zero here, since next() starts past offset 0, so text[i - 1] stays in
            // range.
            if (text[i - 1] == '\u200D') continue
            if (text.getOrNull(i) == '\u200D') continue
            if (skinToneModifiers.contains(Character.codePointAt(text, i))) continue
            if (tagSequence.contains(Character.codePointAt(text, i))) continue
            breaks.add(i)
        }
    }
}
