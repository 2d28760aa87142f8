package ly.img.android.pesdk.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * An animator listener that calls [onStart] when the animation starts and [onEnd] when it ends or
 * is cancelled.
 */
class CallbackAnimatorListener(
    private val onStart: (() -> Unit)?,
    private val onEnd: (() -> Unit)?
) : AnimatorListenerAdapter() {
    private var ended = false

    override fun onAnimationStart(animation: Animator) {
        // Re-armed on each start so the listener works again for the next run.
        ended = false
        onStart?.invoke()
    }

    /**
     * A cancel counts as an end; the ended flag keeps onEnd to one call when an end is reported
     * again after it.
     */
    override fun onAnimationCancel(animation: Animator) = onAnimationEnd(animation)

    override fun onAnimationEnd(animation: Animator) {
        if (!ended) {
            ended = true
            onEnd?.invoke()
        }
    }
}
