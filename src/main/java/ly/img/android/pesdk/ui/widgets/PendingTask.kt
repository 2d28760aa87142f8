package ly.img.android.pesdk.ui.widgets

/**
 * Work a widget has scheduled and may call off.
 */
fun interface PendingTask {
    /**
     * A fun interface, so a lambda can serve as the task.
     */
    fun cancel()
}
