package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import config.ConfigLoader
import editor.EditorType
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.views.EditorPreview
import ly.img.android.pesdk.ui.model.state.UiConfigTheme
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import resources.R

/**
 * The editor: edits the source of the [SettingsList] it is started with (extra [EXTRA_SETTINGS_LIST]),
 * shows the preview, the title bar with accept and cancel, and the panels of the tool stack.
 * Accept and cancel leave the open tool, keeping or reverting its changes; at the main menu, accept
 * saves (the result's data is the exported file) and cancel closes the editor.
 */
open class EditorActivity : Activity(), StateHandler.EventListener {

    lateinit var stateHandler: StateHandler
        private set

    private val preview: EditorPreview by lazy { requireViewById<EditorPreview>(R.id.imgly_editor_preview) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val settingsList = intent.getParcelableExtra(EXTRA_SETTINGS_LIST) ?: SettingsList(EditorType.PESDK)
        stateHandler = StateHandler(this, settingsList)
        // Configs are registered before the theme is read and before the layout is inflated, so
        // both see them.
        ConfigLoader.registerAll(stateHandler)
        // Theme 0 means none is configured and the activity keeps its own. setTheme must come
        // before setContentView.
        stateHandler[UiConfigTheme::class].theme.let { if (it != 0) setTheme(it) }
        stateHandler.registerCallback(
            this,
            UiStateMenu.ACCEPT_CLICKED, UiStateMenu.CANCEL_CLICKED, UiStateMenu.SAVE_CLICKED, UiStateMenu.CLOSE_CLICKED
        )
        setContentView(R.layout.imgly_editor_root)
        // opens the root tool
        stateHandler[UiStateMenu::class]
        // The preview is found by id on first use, so this must follow setContentView. A layout
        // without that id throws here.
        preview.startPreview()
    }

    override fun onResume() {
        super.onResume()
        preview.resumePreview()
    }

    override fun onPause() {
        // The preview is paused before super.onPause.
        preview.pausePreview()
        super.onPause()
    }

    override fun onDestroy() {
        // Without this, events could still reach the activity after it is destroyed.
        stateHandler.unregisterCallback(this)
        super.onDestroy()
    }

    override fun onEvent(event: String, isRedo: Boolean) {
        val menuState = stateHandler[UiStateMenu::class]
        when (event) {
            // false keeps the tool's changes; cancel passes true to revert them.
            UiStateMenu.ACCEPT_CLICKED -> menuState.leaveTool(false)
            UiStateMenu.CANCEL_CLICKED -> menuState.leaveTool(true)
            UiStateMenu.SAVE_CLICKED -> save()
            UiStateMenu.CLOSE_CLICKED -> {
                setResult(RESULT_CANCELED)
                finish()
            }
        }
    }

    private fun save() {
        val saveState = stateHandler[EditorSaveState::class]
        // On an export error the result is cancelled, but the editor stays open.
        saveState.exportTo(this, onError = { setResult(RESULT_CANCELED) }) {
            saveState.exportWithCallback(this) { _, _, outputUri ->
                runOnUiThread {
                    setResult(RESULT_OK, Intent().setData(outputUri))
                    finish()
                }
            }
        }
    }

    companion object {
        /** The extra of the starting intent that holds the editor's [SettingsList]. */
        const val EXTRA_SETTINGS_LIST = "SETTINGS_LIST"
    }
}
