/*
 * Holds an array of Android view state attribute ids, writes it to and reads it from a Parcel, and
 * selects a matching entry from a list of candidates. Selection uses StateSet.stateSetMatches:
 * positive ids in a spec must appear in the state, negative ids must be absent, and an empty spec
 * matches any state. On first use of the companion, reflection fills stateMap with each
 * android.R.attr field whose name starts with state_, mapping that name to its int id.
 */
package app.media

import android.R
import android.os.Parcel
import android.os.Parcelable
import android.util.StateSet

class DecodeOptions: Parcelable {
    private val states: IntArray

    constructor(parcel: Parcel) {
        // createIntArray returns null when a null array was written, and the !! turns that into a
        // NullPointerException.
        states = parcel.createIntArray()!!
    }

    constructor(vararg array: Int) {
        states = array
    }

    constructor(array: Array<Int>) {
        states = array.toIntArray()
    }

    /**
     * Returns the stored array itself rather than a copy, so writes through it change this object.
     */
    fun getStates(): IntArray {
        return states
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeIntArray(states)
    }

    companion object {
        @JvmStatic
        fun matchState(state: DecodeOptions, available: Array<DecodeOptions>): DecodeOptions? =
            findBestMatch(state.getStates(),available)

        /**
         * Example: given the state [state_pressed, state_enabled], the candidates [state_pressed]
         * and [] both match, and the later one in the array is returned; if nothing matches, the
         * result is null.
         */
        fun findBestMatch(
            state: IntArray,
            available: Array<DecodeOptions>
        ): DecodeOptions? {

            var bestMatch: DecodeOptions? = null

            available.forEach { spec ->
                if (StateSet.stateSetMatches(spec.getStates(), state)) {
                    // Every matching spec replaces the previous one
                    bestMatch = spec
                }
            }
            return bestMatch
        }

        @JvmField
        val CREATOR = object: Parcelable.Creator<DecodeOptions> {
            // Reads exactly the array that writeToParcel wrote, so both sides must keep the same
            // field order.
            override fun createFromParcel(source: Parcel): DecodeOptions {
                return DecodeOptions(source)
            }

            override fun newArray(size: Int): Array<DecodeOptions?> {
                return arrayOfNulls(size)
            }
        }

        @JvmField
        val stateMap = HashMap<String, Int>()

        init {
            val attrClass = R.attr::class.java
            // The attr fields are public static ints, so getInt(null) reads each value without an
            // instance.
            for (field in attrClass.fields) {
                val name = field.name
                if (name.startsWith("state_")) {
                    val intValue = field.getInt(null)
                    stateMap[name] = intValue
                }
            }
        }

    }
}
