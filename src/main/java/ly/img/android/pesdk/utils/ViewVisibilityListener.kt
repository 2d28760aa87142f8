package ly.img.android.pesdk.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/**
 * An animator listener for the show and exit animations of views: the views are made visible when
 * the animation starts, and those it has faded out (alpha 0) are made invisible when it ends.
 */
class ViewVisibilityListener(private vararg val views: View) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        views.forEach { it.visibility = View.VISIBLE }
    }

    override fun onAnimationEnd(animation: Animator) {
        // Views that are still partly visible stay visible. INVISIBLE keeps their layout space,
        // unlike GONE.
        views.forEach { if (it.alpha == 0f) it.visibility = View.INVISIBLE }
    }
}
