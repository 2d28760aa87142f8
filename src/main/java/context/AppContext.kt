package context

import android.content.Context
import android.content.res.Resources

/**
 * The context of the application the editor runs in, for code that has no context of its own.
 */
object AppContext {
    @JvmStatic
    val context: Context
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

    @JvmStatic
    val resources: Resources
        get() = context.resources
}
