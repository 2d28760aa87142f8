package q3

/**
 * The switches ([ThemeKeys]) a view reads to decide how it is drawn; a key not set is off.
 */
class ThemeReader {
    private val values = HashMap<String, Boolean>()

    /**
     * A key that was never set reads false, so every switch starts off.
     */
    operator fun get(key: String): Boolean = values[key] ?: false

    operator fun set(key: String, value: Boolean) {
        values[key] = value
    }

    fun setAll(vararg pairs: Pair<String, Boolean>) {
        values.putAll(pairs)
    }
}
