package ly.img.android.pesdk.ui.widgets

import java.util.concurrent.atomic.AtomicInteger

/**
 * Numbers the loader threads of the image views, so each has a name of its own.
 */
internal object LoaderNames {
    private val counter = AtomicInteger()

    /**
     * Atomic, so threads started together still get distinct suffixes, starting at "1-".
     */
    fun nextSuffix(): String = counter.incrementAndGet().toString() + "-"
}
