package flags

/** A boolean that threads share. */
class BooleanFlag(@Volatile var value: Boolean) {
    fun set(value: Boolean) {
        this.value = value
    }
}
