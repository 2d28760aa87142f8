/*
 * Holds one context and tells listeners about it: setContext notifies every registered listener, a
 * listener added while a context is set is told at once, and clearContext notifies nobody.
 */
package app.context

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

class ContextNotifier {
    @Volatile
    private var context: Context? = null
    private val listeners = CopyOnWriteArraySet<ContextListener>()

    fun setContext(context: Context) {
        this.context = context
        for (listener in listeners)
            listener.onContextAvailable(context)
    }

    fun addListener(listener: ContextListener) {
        listeners.add(listener)
        val ctx = context
        if (ctx != null)
            listener.onContextAvailable(ctx)
    }

    fun clearContext() {
        context = null
    }
}
