/*
 * Runs the sprite duration tool. On attach it remembers whether playback was running, stops
 * playback and fills the quick option bar from UiConfigSpriteDuration. On detach it restarts
 * playback only if it was running before. The trim slider reference is set in preAttach; until
 * then, option clicks and onPlayStateChanged leave the slider alone. Play/pause toggles VideoState
 * and locks the slider controls while playback runs. Undo and redo step through the local history,
 * which onSettingsChangedEvents saves into.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View

import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.ListAdapter
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.AbstractToolPanel
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.utils.ViewVisibilityListener
import ly.img.android.pesdk_mobile_ui_sprite_duration.model.state.UiConfigSpriteDuration
import ly.img.android.pesdk_mobile_ui_sprite_duration.widgets.TrimSpriteSlider

import m3.Entity
import m3.ToggleEntity

import q3.ThemeKeys

import s3.IdResources
import s3.LayoutResources

/**
 * This is the tool panel of the sprite duration tool.
 */
open class SpriteDurationToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
    companion object {
        /**
         * The [String] tool id of the sprite duration tool.
         */
        const val TOOL_ID = "imgly_tool_sprite_duration"
        private val LAYOUT = LayoutResources.pesdk_sprite_duration_panel

        /**
         * The pressed option id for undo.
         */
        const val OPTION_UNDO = 1

        /**
         * The pressed option id for redo.
         */
        const val OPTION_REDO = 2

        /**
         * The pressed option id for play/pause.
         */
        const val OPTION_PLAY_PAUSE = 0
    }

    /**
     * Shared by onAttached, which fills it, and onMenuChanged, which updates the checked state of
     * its items.
     */
    private var quickListAdapter = ListAdapter()
    override fun getLayoutResource(): Int = LAYOUT
    /**
     * The same level is passed to canUndo and canRedo in onMenuChanged, so both agree on one
     * history level.
     */
    override fun getHistoryLevel(): Int = -2
    override fun getHistorySettings(): Array<Class<*>> = arrayOf(LayerListSettings::class.java)
    private val videoState: VideoState = stateHandler[VideoState::class]
    private val uiConfig: UiConfigSpriteDuration = stateHandler[UiConfigSpriteDuration::class]
    /**
     * Captured before playback is stopped in onAttached. onDetached reads it to decide whether
     * playback should resume.
     */
    var videoWasInitiallyPlayed: Boolean = false
    private var trimView: TrimSpriteSlider? = null

    //region Quick Menu
    protected open fun createQuickOptionList(): ArrayList<Entity> {
        return uiConfig.quickOptionListTrimView
    }

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        // Read before stopPlayback on the next line; in the other order the flag would always be
        // false.
        videoWasInitiallyPlayed = videoState.isPlayable
        videoState.stopPlayback()
        val quickList = panelView.findViewById<HorizontalListView>(IdResources.pesdk_sprite_duration_panel__quickList)
        // If the layout has no quick list, the adapter stays empty and no click handling is
        // installed.
        quickList?.let {
            quickListAdapter.items = createQuickOptionList()
            // An item that is not an Entity maps to -1 and falls through to the no-op branch.
            quickListAdapter.setOnItemClickListener { option ->
                when ((option as? Entity)?.id ?: -1) {
                    OPTION_PLAY_PAUSE -> {
                        if (videoState.isPlayable) {
                            videoState.stopPlayback()
                        } else {
                            videoState.startPlayback()
                        }
                        // The slider controls are enabled only while playback is stopped, so the
                        // trim cannot be dragged during playback.
                        trimView?.setControlsEnabled(!videoState.isPlayable)
                    }
                    OPTION_UNDO -> undoLocalState()
                    OPTION_REDO -> redoLocalState()
                    else -> Unit
                }
            }
            it.adapter = quickListAdapter
        }
    }

    protected open fun onMenuChanged(historyState: HistoryState) {
        // Only ToggleEntity items change. The default list has one toggle, play/pause, which is
        // checked while playback runs.
        quickListAdapter.items?.forEach { item ->
            if (item is ToggleEntity) {
                val isChecked = when (item.id) {
                    OPTION_PLAY_PAUSE -> videoState.isPlayable
                    OPTION_UNDO -> historyState.canUndo(getHistoryLevel())
                    OPTION_REDO -> historyState.canRedo(getHistoryLevel())
                    else -> true
                }
                item.checked = isChecked
                // Invalidates each changed item so the list redraws it with the new checked state.
                quickListAdapter.invalidateItem(item)
            }

        }
    }
    //endregion

    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)
        trimView = view.findViewById<TrimSpriteSlider>(IdResources.pesdk_sprite_duration_panel__trim_slider)?.also {
            // Turns on the zoom-over overwrite theme flag for this slider only.
            it.themeReader[ThemeKeys.TRIM_OVERWRITE_ZOOM_OVER_ENABLED] = true
        }
    }

    override fun onDetachPrevented(revert: Boolean?) {
        super.onDetachPrevented(revert)
        // When the panel refuses to detach, the close action is forwarded to the menu state.
        stateHandler[UiStateMenu::class].onCloseClicked()
    }

    override fun onDetached() {
        if (videoWasInitiallyPlayed) {
            // Resumes playback only if it was running when the panel was attached; a panel opened
            // while paused leaves it paused.
            videoState.startPlayback()
        }
    }

    override fun createShowAnimator(panelView: View): Animator {
        // Fades in while sliding up from one panel height below, e.g. with a 300 px tall panel,
        // translationY goes from 300 to 0.
        return AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
            )
            // ViewVisibilityListener is attached to the panel view for the length of the
            // animation.
            addListener(ViewVisibilityListener(panelView))
            duration = ANIMATION_DURATION
        }
    }

    override fun createExitAnimator(panelView: View): Animator {
        // Mirror of the show animation: fades out and slides down by the panel's height.
        return AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
            )
            addListener(ViewVisibilityListener(panelView))
            duration = ANIMATION_DURATION
        }
    }

    /**
     * Any settings change is saved into the local history that the undo and redo options step
     * through.
     */
    protected fun onSettingsChangedEvents() = saveLocalState()

    fun onPlayStateChanged() {
        // Same enabling rule as the play/pause click, applied when playback state changes from
        // elsewhere.
        trimView?.setControlsEnabled(!videoState.isPlayable)
    }
}
