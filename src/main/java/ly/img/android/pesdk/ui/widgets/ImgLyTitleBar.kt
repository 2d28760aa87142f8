/*
 * A title bar that shows the current UI title as a stack of text views inside a tab container.
 * When the state handler attaches, it adds a blank, invisible placeholder. The first setTitle
 * reuses that placeholder without animation. Each later title adds a new text view and fades and
 * slides the previous one out, upward for reverse titles and downward otherwise. The last entry of
 * tabViews is always the newest view, and setTitle animates from it.
 */
package ly.img.android.pesdk.ui.widgets

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import extensions.themedLayoutInflater
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.views.abstracts.StateAwareContainer
import ly.img.android.pesdk.ui.model.state.UiState
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.utils.CallbackAnimatorListener
import resources.Ids
import resources.Layouts
import resources.Styleables
import styles.ViewStyler

open class ImgLyTitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
  StateAwareContainer(context, attrs, defStyleAttr) {
  /**
   * Lazy, so the state lookup happens at the first title update and not at construction.
   */
  private val uiState by lazy { stateHandler.getStateModel(UiState::class.java) }
  private val menuState by lazy { stateHandler.getStateModel(UiStateMenu::class.java) }
  private val inflater: LayoutInflater
  private val tabViews = mutableListOf<View>()
  /**
   * Set to false by the first setTitle, which uses the placeholder instead of adding a view.
   */
  private var firstTab = true

  enum class Direction {
    TOP_TO_BOTTOM,
    BOTTOM_TO_TOP,
  }

  private val styleResId: Int

  init {
    val inflater = context.themedLayoutInflater(defStyleAttr)
        inflater.inflate(Layouts.titleBar, this)
    this.inflater = inflater
    // Reads the tab content style from the attributes. The TypedArray must be recycled after use.
    val array = context.theme.obtainStyledAttributes(attrs, Styleables.titleBar, defStyleAttr, 0)
    styleResId = array.getResourceId(Styleables.titleBarTabContent, 0)
    array.recycle()
  }

  /**
   * Declared after init, so findViewById searches the layout that has already been inflated.
   */
  private val tabContainer: ViewGroup? = findViewById(Ids.tabContainer)
  private val tabBar: ImgLyTabBar? = findViewById(Ids.tabBar)

  private fun addTabView(last: Boolean): View {
    // Without a container, a detached TextView is returned that is not tracked in tabViews.
    val tabContainer = tabContainer ?: return TextView(context)
    return (inflater.inflate(Layouts.titleText,
            tabContainer, false) as TextView).also { tabTextView ->
      tabContainer.addView(tabTextView, 0)
      tabViews.add(tabTextView)
    }
  }

  private fun animateTabs(oldView: View, newView: View, direction: Direction) {
    // With a height of 100 and TOP_TO_BOTTOM, the old view moves to +50 and the new one from -50
    // to 0, while both fade.
    val travelDistanceY = height.toFloat()

    val set = AnimatorSet()

    when (direction) {
      Direction.TOP_TO_BOTTOM -> {
        set.playTogether(
            ObjectAnimator.ofFloat(oldView, "alpha", oldView.alpha, 0f),
            ObjectAnimator.ofFloat(newView, "alpha", 0f, newView.alpha),
            ObjectAnimator.ofFloat(oldView, "translationY", oldView.translationY, travelDistanceY / 2f),
            ObjectAnimator.ofFloat(newView, "translationY", -travelDistanceY / 2f, 0f))
      }
      Direction.BOTTOM_TO_TOP -> {
        set.playTogether(
            ObjectAnimator.ofFloat(oldView, "alpha", oldView.alpha, 0f),
            ObjectAnimator.ofFloat(newView, "alpha", 0f, newView.alpha),
            ObjectAnimator.ofFloat(oldView, "translationY", oldView.translationY, -travelDistanceY / 2f),
            ObjectAnimator.ofFloat(newView, "translationY", travelDistanceY / 2f, 0f))
      }
    }

    // The animators already took newView.alpha as their end value, so setting 0 now only hides the
    // view until the animation starts.
    newView.alpha = 0f

    // When the animation finishes, the listener removes the old view from tabViews and, for a
    // TextView, from the container.
    set.addListener(CallbackAnimatorListener(null, {
      tabViews.remove(oldView)
      if (oldView is TextView) {
        tabContainer?.removeView(oldView)
      }
    }))

    set.interpolator = AccelerateDecelerateInterpolator()
    set.duration = 500L;
    set.start();
  }

  protected open fun applyTitleFromState() {
    // A null title leaves the bar unchanged.
    uiState.getTitle()?.also { action ->
      setTitle(context.getString(action.title), false, menuState.isRootLevel)
    }
  }

  protected open fun applyTitleFromStateReverse() {
    uiState.getTitle()?.also { action ->
      setTitle(context.getString(action.title), true, menuState.isRootLevel)
    }
  }

  override fun onAttachStateHandler(handler: StateHandler) {
    super.onAttachStateHandler(handler)
    if (styleResId != 0 && tabBar != null) {
      ViewStyler.setStyle(this, styleResId);
      throw RuntimeException("Only ImgLyTabContentHolder is supported for as tabContent.");
    } else {
      val view = this.addTabView(true);
      if (view is TextView) {
        view.setText("");
      }

      // The placeholder tab starts blank and INVISIBLE, so it takes its space but shows
      // nothing until the first title.
      view.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * The isReverse flag picks the slide direction.
   */
  fun setTitle(charSequence: CharSequence?, isReverse: Boolean, isLast: Boolean) {
    if (tabContainer == null) return
    // The newest tracked view, which the new title replaces.
    val previousView = tabViews[tabViews.size - 1]
    val nextView = if (firstTab) {
      firstTab = false
      previousView
    } else {
      addTabView(isLast)
    }
    (nextView as? TextView)?.text = charSequence
    nextView.visibility = View.VISIBLE
    // Identity check: reusing the placeholder needs no animation.
    if (previousView !== nextView) {
      if (isReverse) {
        animateTabs(previousView, nextView, Direction.BOTTOM_TO_TOP)
      } else {
        animateTabs(previousView, nextView, Direction.TOP_TO_BOTTOM)
      }
    }
  }

  companion object
}
