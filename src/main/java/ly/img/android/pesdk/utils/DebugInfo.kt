/*
 * Returns the current call stack as text and writes debug-level log messages.
 */
package ly.img.android.pesdk.utils

import android.util.Log

object DebugInfo {
    @JvmStatic
    fun getStackTraceString(): String = Log.getStackTraceString(Throwable())

    @JvmStatic
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
