package ly.img.android.pesdk.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/**
 * Makes the [views] visible when their animation starts, and hides those it faded out when it ends.
 */
class ViewVisibilityListener(private vararg val views: View) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        views.forEach { it.visibility = View.VISIBLE }
    }

    override fun onAnimationEnd(animation: Animator) {
        views.forEach { if (it.alpha == 0f) it.visibility = View.INVISIBLE }
    }
}
