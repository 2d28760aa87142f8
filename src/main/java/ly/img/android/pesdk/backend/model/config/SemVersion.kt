/*
 * Holds a three-part version number, parses it from text, orders versions part by part and prints
 * them back as "major.minor.patch". The companion's parse helpers create a zero instance and call
 * set on it, which overwrites the mutable fields in place. equals and hashCode use the same three
 * fields as compareTo, so versions that are equal under equals also compare as 0.
 */
package ly.img.android.pesdk.backend.model.config

import java.text.ParseException

/**
 * Helper class to compare version numbers
 */
open class SemVersion(
        var major: Int = 0,
        var minor: Int = 0,
        var patch: Int = 0
) : Comparable<SemVersion> {
    companion object {
        /**
         * Only the first number is required, because the dots and the later groups may match
         * empty. find also matches anywhere in the text, so "v1.2" yields 1, 2 and an empty patch
         * group.
         */
        private val REGEX = "([0-9]+)[.]?([0-9]*)[.]?([0-9]*)".toRegex()

        @Throws(ParseException::class)
        fun parseVersion(version: String) = SemVersion().apply { set(version) }
        @JvmStatic
        @Throws(ParseException::class)
        fun parse(value: String) = parseVersion(value)
    }

    /**
     * Checks major first, then minor, then patch, and stops at the first difference; for example
     * 1.10.0 against 1.9.5 returns 1 because minor 10 is greater than 9.
     */
    override fun compareTo(other: SemVersion): Int = when {
        major < other.major -> {
            -1
        }
        major > other.major -> {
            1
        }
        minor < other.minor -> {
            -1
        }
        minor > other.minor -> {
            1
        }
        patch < other.patch -> {
            -1
        }
        patch > other.patch -> {
            1
        }
        else -> {
            0
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Because of the class check, a subclass instance is never equal to a plain SemVersion
        // with the same numbers, although compareTo returns 0 for the pair.
        if (javaClass != other?.javaClass) return false

        other as SemVersion

        if (major != other.major) return false
        if (minor != other.minor) return false
        if (patch != other.patch) return false

        return true
    }

    override fun hashCode(): Int {
        var result = major
        result = 31 * result + minor
        result = 31 * result + patch
        return result
    }

    /**
     * Sets the version to a String representation like '1.2.3'
     * Missing numbers will be interpreted as zero
     */
    @Throws(ParseException::class)
    fun set(version: String) {
        // An empty group, such as minor in "3", gives null from toIntOrNull and so 0. Digits too
        // large for an Int also become 0.
        REGEX.find(version)?.groupValues?.apply {
            major = this[1].toIntOrNull() ?: 0
            minor = this[2].toIntOrNull() ?: 0
            patch = this[3].toIntOrNull() ?: 0
            // Leaves set here, so the throw below runs only when no digit was found at all.
            return
        }
        throw ParseException("Version string \"$version\" is not in SemVersion Format", 0)
    }

    override fun toString(): String {
        return "$major.$minor.$patch"
    }
}
