/*
 * Runs the video trim panel. On attach it finds the start and end time labels, the trim slider and
 * a play toggle, and wires the toggle to start or stop playback on the shared VideoState. The
 * update methods read VideoState and TrimSettings, both fetched once at construction, and write
 * their results into the views. The view fields are nullable, so updates made before attach leave
 * the views untouched. Show and exit transitions fade and slide the whole panel, and the show
 * transition runs with zero duration while the trim tool is the current tool.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton
import config.ConfigKey
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.utils.ViewVisibilityListener
import trim.TrimIds
import trim.TrimLayouts
import trim.TrimStrings
import kotlin.math.floor

open class VideoTrimToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
    /** @inheritDoc
     */

    final override fun feature(): ConfigKey? {
        // Ties the panel to the TRIM config key; declared final, so subclasses cannot change it.
        return ConfigKey.TRIM
    }

    /** @inheritDoc
     */

    override fun getLayoutResource(): Int {
        return layoutResId
    }

    private val videoState: VideoState
    private val trimSettings: TrimSettings
    private var startTextView: TextView? = null
    private var endTextView: TextView? = null
    private var playToggle: ToggleButton? = null
    private var trimSlider: TrimSlider? = null

    init {
        // Both state objects are fetched once here and shared by every later update and by the
        // playback toggle.
        videoState = stateHandler[VideoState::class.java]
        trimSettings = stateHandler[TrimSettings::class.java]
    }

    /** @inheritDoc
     */

    override fun onAttached(context: Context, layoutView: View) {
        super.onAttached(context, layoutView)
        endTextView = layoutView.findViewById(TrimIds.endTimeLabel)
        startTextView = layoutView.findViewById(TrimIds.startTimeLabel)
        trimSlider = layoutView.findViewById(TrimIds.trimSlider)
        playToggle = layoutView.findViewById(TrimIds.playToggle)
        // A click stops playback when VideoState reports isPlayable, and starts it otherwise.
        playToggle?.setOnClickListener(View.OnClickListener { v: View? -> togglePlayback(this, v) })
    }

    /** @inheritDoc
     */

    override fun onDetached() {
    }

    /** @inheritDoc
     */

    override fun getHistorySettings(): Array<Class<*>> {
        // History records TrimSettings for this panel.
        return arrayOf(TrimSettings::class.java)
    }

    open fun resetSlider() {
        if (trimSlider != null) {
            trimSlider?.reset()
        }
    }

    open fun updateTimeLabels() {
        val start: Long = videoState.presentationTime.coerceAtLeast(0L)
        // Duration is the clamped end minus the clamped start. The video's full duration stands in
        // when the clamped end is negative, and both start and duration are floored at zero.
        // Example: end -1, full duration 90 s and start 30 s, all in nanoseconds, give 60 s.
        val duration: Long = ((if (trimSettings.getClampedEndTime() < 0) videoState.durationInNano else trimSettings.getClampedEndTime()) - trimSettings.getClampedStartTime())
                .coerceAtLeast(0L)
        startTextView?.let { tv ->
            val seconds = (start / 1000000000.0).toLong().toFloat()
            val minutes = floor((seconds / 60).toDouble()).toLong()

            tv.text = tv.resources.getString(
                    TrimStrings.startTimeFormat,
                    minutes,
                    (seconds - minutes * 60).toLong()
            )
        }
        endTextView?.let { tv ->
            val seconds = (duration / 1000000000.0).toLong().toFloat()
            val minutes = floor((seconds / 60).toDouble()).toLong()

            tv.text = tv.resources.getString(
                    TrimStrings.endTimeFormat,
                    minutes,
                    (seconds - minutes * 60).toLong()
            )
        }
    }

    open fun updatePlaybackToggle() {
        if (playToggle != null) {
            // The toggle is checked exactly when VideoState reports the video as not playable.
            playToggle?.isChecked = !videoState.isPlayable
        }
    }

    companion object {
        private val layoutResId: Int
            get() = TrimLayouts.panel
    }

    private fun togglePlayback(panel: VideoTrimToolPanel, view: View?) {
        if (panel.videoState.isPlayable) {
            panel.videoState.stopPlayback()
        } else {
            panel.videoState.startPlayback()
        }
    }

    /** @inheritDoc
     */

    override fun createExitAnimator(panelView: View): Animator {
        val set = AnimatorSet()
        // The exit transition fades the panel out while sliding it down by its own height.
        set.playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 1.0f, 0.0f),
                ObjectAnimator.ofFloat(panelView, "translationY", 0.0f, panelView.height.toFloat())
        )
        set.addListener(ViewVisibilityListener(panelView))
        set.duration = ANIMATION_DURATION
        return set
    }

    /** @inheritDoc
     */

    override fun createShowAnimator(panelView: View): Animator {
        val set = AnimatorSet()
        set.playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 0.0f, 1.0f),
                ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0.0f)
        )
        set.addListener(ViewVisibilityListener(panelView))
        // Zero duration while the trim tool is the current tool, so the panel appears without
        // animation; otherwise it uses the standard duration.
        set.duration = if (stateHandler[UiStateMenu::class].currentToolData.id == "imgly_tool_trim") 0L else ANIMATION_DURATION
        return set
    }
}
