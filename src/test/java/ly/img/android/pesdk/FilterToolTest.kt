/*
 * Opens the filter tool in a started EditorActivity and checks the option list, the choice of a
 * preset, the preview colours, a preset thumbnail and the intensity slider. start() writes a red
 * and blue image, launches the Activity, waits for the load and selects the filter tool. The
 * property getters look the views up again on every access, since the list's items change as
 * categories open. desert() computes expected duotone colours, and near() compares them per RGB
 * channel.
 */
package ly.img.android.pesdk

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.filter.FilterAsset
import app.filter.presets.DesertDuotoneFilter
import editor.EditorType
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.views.EditorPreview
import ly.img.android.pesdk.ui.activity.EditorActivity
import ly.img.android.pesdk.ui.adapter.ListAdapter
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.FilterPreviewView
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.SeekSlider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import resources.R
import java.time.Duration
import kotlin.math.abs

/** The filter tool, opened directly in the editor Activity (no feature is licensed). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilterToolTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Set by start(), which each test calls first.
     */
    private lateinit var activity: EditorActivity

    private fun start() {
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        for (y in 0 until 200) for (x in 0 until 300) bitmap.setPixel(x, y, if (x < 150) Color.RED else Color.BLUE)
        val source = folder.newFile("source.png").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val list = SettingsList(EditorType.PESDK)
        (list.getSettings(LoadSettings::class.java) as LoadSettings).source = Uri.fromFile(source)
        val intent = Intent(RuntimeEnvironment.getApplication(), EditorActivity::class.java)
            .putExtra(EditorActivity.EXTRA_SETTINGS_LIST, list)
        activity = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
        waitFor { activity.stateHandler[LoadState::class].sourceType != LoadState.SourceType.UNKNOWN }
        activity.stateHandler[UiStateMenu::class].selectTool("imgly_tool_filter")
        idle()
    }

    /**
     * Advances 500 ms of looper time so that posted UI and render work can run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        // The condition is checked before any idling. If it already holds, only the final idle()
        // runs, and there is no real-time sleep between steps.
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            assertTrue("timed out", System.currentTimeMillis() < deadline)
        }
        idle()
    }

    private val filterSettings get() = activity.stateHandler[FilterSettings::class]
    private val slider get() = activity.requireViewById<SeekSlider>(filterresources.R.id.imgly_filter_intensity_slider)
    /**
     * The option list is looked up inside the slider's parent, so it is the list that sits beside
     * the slider.
     */
    private val list get() = (slider.parent as View).requireViewById<HorizontalListView>(R.id.imgly_option_list)
    /**
     * Each adapter item must be an AbstractIdItem, or the cast throws. The ids reflect whatever
     * the adapter holds at the moment.
     */
    private val ids get() = (list.adapter as ListAdapter).items!!.map { (it as AbstractIdItem).id }

    private fun click(id: String) {
        // If the id is missing, indexOf gives -1, and the !! below then fails.
        val position = ids.indexOf(id)
        // The list is scrolled first so that a view holder is bound at that position. Otherwise
        // findViewHolderForAdapterPosition can return null.
        list.scrollToPosition(position)
        idle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun View.pixelAt(fx: Float, fy: Float) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        .also { draw(Canvas(it)) }.getPixel((width * fx).toInt(), (height * fy).toInt())

    private fun previewPixels(): Pair<Int, Int> {
        val preview = activity.requireViewById<EditorPreview>(R.id.imgly_editor_preview)
        return preview.pixelAt(0.3f, 0.5f) to preview.pixelAt(0.7f, 0.5f)
    }

    /** [colour] through the desert duotone: its luminance between the dark (cb2129) and the light (e1de9a) colour. */
    private fun desert(colour: Int): Int {
        // Rec. 709 luma weights on channels scaled to 0..1. Pure red gives 0.2126.
        val luminance = 0.2126f * Color.red(colour) / 255f + 0.7152f * Color.green(colour) / 255f + 0.0722f * Color.blue(colour) / 255f
        // Each channel is interpolated and then truncated. For red: 203 + 22 * 0.2126 gives 207,
        // 33 + 189 * 0.2126 gives 73, and 41 + 113 * 0.2126 gives 65, so desert(RED) is rgb(207,
        // 73, 65).
        fun mix(dark: Int, light: Int) = (dark + (light - dark) * luminance).toInt()
        return Color.rgb(mix(0xcb, 0xe1), mix(0x21, 0xde), mix(0x29, 0x9a))
    }

    /**
     * Alpha is ignored, and each of red, green and blue may differ by at most 3.
     */
    private fun near(expected: Int, actual: Int) = listOf(Color::red, Color::green, Color::blue).all { abs(it(expected) - it(actual)) <= 3 }

    @Test
    fun categoryOpensAndPresetFiltersThePreviewUntilNone() {
        start()
        // The top level has "none" first, then the seven categories in this order.
        assertEquals(
            listOf("imgly_filter_none") + listOf("duotone", "bw", "vintage", "smooth", "cold", "warm", "legacy").map { "imgly_filter_category_$it" },
            ids
        )
        click("imgly_filter_category_duotone")
        // Opening the duotone category replaces the list with 16 entries, and the desert preset
        // sits at index 2.
        assertEquals(16, ids.size)
        assertEquals("imgly_duotone_desert", ids[2])

        click("imgly_duotone_desert")
        assertTrue(filterSettings.filter is DesertDuotoneFilter)
        // Rendering runs apart from the click, so the test waits until the preview shows the
        // duotone colour.
        waitFor { near(desert(Color.RED), previewPixels().first) }
        assertTrue(near(desert(Color.BLUE), previewPixels().second))
        // the preset's thumbnail shows the loaded image through the preset
        val thumbnail = list.findViewHolderForAdapterPosition(2)!!.itemView
            .requireViewById<FilterPreviewView>(filterresources.R.id.imgly_filter_preview)
        // 0.2 of the thumbnail's width falls in the red half of the loaded image.
        assertTrue(near(desert(Color.RED), thumbnail.pixelAt(0.2f, 0.5f)))

        click("imgly_filter_none")
        assertEquals(FilterAsset.NONE, filterSettings.filter)
        // Pair equality needs exact red and blue, with no tolerance, once "none" is chosen again.
        waitFor { previewPixels() == Color.RED to Color.BLUE }
    }

    @Test
    fun sliderSetsTheIntensityWithinZeroToOne() {
        start()
        // A tap at the middle sets 0.5. A tap 50 px past either end is clamped to 1 or to 0.
        for ((x, expected) in listOf(slider.width / 2f to 0.5f, slider.width + 50f to 1f, -50f to 0f)) {
            tap(slider, x)
            assertEquals(expected, filterSettings.filterIntensity, 0.05f)
        }
        // The slider changed the intensity, yet the settings stay disabled, since no feature is
        // licensed.
        assertFalse(filterSettings.isEnabled)
    }

    private fun tap(view: View, x: Float) {
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up both go at the same x, halfway up the view, with the same time.
            val event = MotionEvent.obtain(time, time, action, x, view.height / 2f, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        idle()
    }
}
