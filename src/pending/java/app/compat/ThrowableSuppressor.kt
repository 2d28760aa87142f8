package app.compat

import i2.a_2

/**
 * Uses [Throwable.addSuppressed] directly when the reported SDK level is at least 19
 * or cannot be determined, and defers to the superclass otherwise.
 */
open class ThrowableSuppressor : a_2() {

    override fun a(cause: Throwable, exception: Throwable) {
        // An SDK level that cannot be read counts as new enough, so addSuppressed is tried
        // whenever the runtime level is unknown.
        if (sdkIs(19)) {
            cause.addSuppressed(exception)
        } else {
            super.a(cause, exception)
        }
    }

    private object SdkVersion {
        // Evaluated once; null if `android.os.Build.VERSION.SDK_INT` cannot be read
        // or is not a positive number.
        val sdkInt: Int? = run {
            val value = try {
                // Read by reflection so this class also loads where android.os.Build is absent; a
                // non-Int value becomes null through the safe cast.
                Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
            } catch (t: Throwable) {
                null
            }
            value
        }.let { sdkInt ->
            if (sdkInt == null || sdkInt <= 0) null else sdkInt
        }
    }

    /**
     * Null maps to true, so only a readable level below the requested one takes the superclass
     * path.
     */
    private fun sdkIs(level: Int): Boolean = SdkVersion.sdkInt?.let { it >= level } ?: true
}
