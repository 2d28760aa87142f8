/*
 * Drives the text tool of a real editor Activity under Robolectric and checks what each panel does
 * to the shared text config. The test launches the Activity from a settings list that loads a
 * small green PNG, waits until the source is known, and then steps through the panels. Three
 * helpers do the stepping: one types and accepts text, one clicks the accept button, and one
 * clicks an item in the topmost panel's list; each helper idles the main looper afterwards. All of
 * them go through the lateinit activity, so that field must be set before any helper or getter is
 * used. A second test round-trips the custom colour item through a Parcel.
 */
package ly.img.android.pesdk

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import editor.EditorType
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.activity.EditorActivity
import ly.img.android.pesdk.ui.adapter.AdapterItem
import ly.img.android.pesdk.ui.adapter.ListAdapter
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.model.state.UiStateText
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.ToolContainer
import ly.img.android.pesdk.ui.widgets.buttons.AcceptButton
import m3.Entity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import panelitem.ColorItem
import panelitem.ColorSizeItem
import panelitem.FontItem
import resources.R
import uires.UiStrings
import java.time.Duration

/** The text tool's panels, opened in the editor Activity (TEXT is not licensed). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextToolTest {
    /**
     * Gives each test a fresh temporary folder for its source PNG, and removes it after the test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Set inside the test; reading menu, layers, textLayers or panel before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: EditorActivity
    private val menu get() = activity.stateHandler[UiStateMenu::class]
    private val layers get() = activity.stateHandler[LayerListSettings::class]
    /**
     * A new filtered snapshot on every read, so after a deletion it is empty rather than stale.
     */
    private val textLayers get() = layers.layerSettingsList.filterIsInstance<TextLayerSettings>()

    /**
     * Advances the main looper's clock by 500 ms and runs the tasks that fall due, so posted panel
     * switches and animations finish before the next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** The view of the panel on top of the tool stack. */
    private val panel: View get() = activity.requireViewById<ToolContainer>(R.id.imgly_tool_container).let { it.getChildAt(it.childCount - 1) }

    /** Types [text] into the text tool and accepts it. */
    private fun commit(text: String) {
        menu.selectTool("imgly_tool_text")
        idle()
        // The input belongs to the panel the text tool just opened, so select and idle must come
        // first.
        panel.requireViewById<EditText>(R.id.imgly_text_input).setText(text)
        accept()
    }

    private fun accept() {
        activity.requireViewById<AcceptButton>(R.id.imgly_accept_button).performClick()
        idle()
    }

    /** Clicks the first item of the panel's list that [matches]. */
    private fun click(matches: (AdapterItem) -> Boolean) {
        val list = panel.requireViewById<HorizontalListView>(R.id.imgly_option_list)
        // indexOfFirst gives -1 when nothing matches; the click below then finds no view holder,
        // and the !! fails the test.
        val position = (list.adapter as ListAdapter).items!!.indexOfFirst(matches)
        // Only positions scrolled into view have a bound holder, and
        // findViewHolderForAdapterPosition returns null for any other position.
        list.scrollToPosition(position)
        idle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    @Test
    fun textIsAddedStyledAndDeleted() {
        // The whole image is one colour, so the pipette touch at the preview's centre must pick
        // Color.GREEN.
        val source = folder.newFile("source.png").also { file ->
            file.outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val list = SettingsList(EditorType.PESDK)
        (list.getSettings(LoadSettings::class.java) as LoadSettings).source = Uri.fromFile(source)
        val intent = Intent(RuntimeEnvironment.getApplication(), EditorActivity::class.java).putExtra(EditorActivity.EXTRA_SETTINGS_LIST, list)
        activity = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
        // Loading runs asynchronously, so the test keeps idling until the source type is no longer
        // UNKNOWN.
        while (activity.stateHandler[LoadState::class].sourceType == LoadState.SourceType.UNKNOWN) idle()
        // The config is shared, so the finally block puts fixed values back and later tests do not
        // inherit these edits.
        val config = TextStickerConfig.NO_CONFIG
        try {
            commit("Hello")
            val text = textLayers.single()
            assertSame(text, layers.selectedLayer)
            assertEquals("imgly_tool_text_options", menu.currentToolData.id)
            // the licence lock shows the layer's config as the shared default config: the panels edit that one
            assertSame(config, text.stickerConfig)

            // The item with id 5 cycles the alignment, and this click has to end on CENTER.
            click { it is Entity && it.id == 5 }
            assertEquals(Paint.Align.CENTER, config.getAlign())
            // refreshed on a layer aligned otherwise, the cycle goes on from that layer's alignment
            config.setAlign(Paint.Align.LEFT)
            // Reopening the options tool re-reads LEFT from the config, so one more click moves it
            // on to CENTER.
            menu.selectTool("imgly_tool_text_options")
            click { it is Entity && it.id == 5 }
            assertEquals(Paint.Align.CENTER, config.getAlign())

            // The item with id 2 opens the font tool.
            click { it is Entity && it.id == 2 }
            assertEquals("imgly_tool_text_font", menu.currentToolData.id)
            click { it is FontItem && it.id == "imgly_font_lobster" }
            // The choice reaches both the config and UiStateText.
            assertEquals("imgly_font_lobster", config.getFont()!!.id)
            assertEquals("imgly_font_lobster", activity.stateHandler[UiStateText::class].getFontId())
            accept()

            // The item with id 3 opens the foreground colour list, and the next click picks the
            // item holding that colour value.
            click { it is Entity && it.id == 3 }
            click { it is ColorItem && it.color.useColor == -1617840 }
            assertEquals(-1617840, config.getForegroundColor())
            // the custom colour turns the pipette on: a touch on the image picks its colour
            click { it is ColorSizeItem }
            val preview = activity.requireViewById<View>(R.id.imgly_editor_preview)
            val time = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // A down and an up at the same spot and time count as a tap at the preview's
                // centre.
                preview.dispatchTouchEvent(MotionEvent.obtain(time, time, action, preview.width / 2f, preview.height / 2f, 0))
            }
            idle()
            assertEquals(Color.GREEN, config.getForegroundColor())
            accept()
            // The item with id 4 opens the background colour list.
            click { it is Entity && it.id == 4 }
            click { it is ColorItem && it.color.useColor == Color.BLACK }
            assertEquals(Color.BLACK, config.getBackgroundColor())
            accept()

            // an empty text deletes the layer it edits, and adds none
            menu.switchTool("imgly_tool_text")
            idle()
            // A single space counts as empty, and accepting it removes the selected layer.
            panel.requireViewById<EditText>(R.id.imgly_text_input).setText(" ")
            accept()
            assertTrue(textLayers.isEmpty())
            // With no layer left to edit, an empty commit adds nothing.
            commit("")
            assertTrue(textLayers.isEmpty())
        } finally {
            config.setText("")
            config.setAlign(Paint.Align.LEFT)
            config.setFont(null)
            config.setForegroundColor(Color.WHITE)
            config.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    @Test
    fun customColourKeepsItsValueThroughAParcel() {
        val custom = ColorSizeItem(UiStrings.customColor).apply { setConfigValue(Color.GREEN) }
        // Rewinding to position 0 makes the read start where the write began.
        val parcel = Parcel.obtain().apply { writeParcelable(custom, 0); setDataPosition(0) }
        // The equality check relies on ColorSizeItem's equals, so the label and the green value
        // must both survive the round trip.
        assertEquals(custom, parcel.readParcelable<ColorSizeItem>(ColorSizeItem::class.java.classLoader))
    }
}
