/*
 * Drives the transform tool of the editor Activity under Robolectric on a 300 x 200 PNG, and
 * checks the TransformSettings that its buttons, aspect list and angle slider produce. openTool
 * builds and loads the Activity on its first call in a test, reselects the tool on later calls,
 * and returns the panel view. choose, click and slide act on that panel and then advance the main
 * looper with idle, so posted work runs before the assertions read the settings. The menu and
 * transform getters read the state handler of the Activity in the lateinit field, so they can be
 * used only after openTool.
 */
package ly.img.android.pesdk

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import editor.EditorType
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.activity.EditorActivity
import ly.img.android.pesdk.ui.adapter.ListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigAspect
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.widgets.AdjustSlider
import ly.img.android.pesdk.ui.widgets.HorizontalListView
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

/** The transform tool's panel in the editor Activity, opened directly behind the licence check. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransformToolTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * JUnit makes a new test instance for each test method, so each test builds its own Activity.
     * Within one test the Activity is kept across openTool calls, which lets the
     * accept-then-cancel test see its first change persist.
     */
    private lateinit var activity: EditorActivity

    private val menu get() = activity.stateHandler[UiStateMenu::class]

    private val transform get() = activity.stateHandler[TransformSettings::class]

    /** Starts the editor on a 300 x 200 image and opens the transform tool; returns the panel's view. */
    private fun openTool(): View {
        // Only the first call loads the editor. A later call just switches back to the transform
        // tool on the same Activity and settings.
        if (!::activity.isInitialized) {
            val source = folder.newFile("source.png")
            // The crop assertions below follow from this 300 x 200 size: the 1:1 crop is bounded
            // by the 200 px height, and reset gives back 0, 0, 300, 200.
            source.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            val list = SettingsList(EditorType.PESDK)
            (list.getSettings(LoadSettings::class.java) as LoadSettings).source = Uri.fromFile(source)
            val intent = Intent(RuntimeEnvironment.getApplication(), EditorActivity::class.java)
                .putExtra(EditorActivity.EXTRA_SETTINGS_LIST, list)
            activity = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
            // Loading continues after setup returns. The loop advances the looper 500 ms at a time
            // until the source type is known, and fails once 30 s of wall-clock time have passed.
            val deadline = System.currentTimeMillis() + 30_000
            while (activity.stateHandler[LoadState::class].sourceType == LoadState.SourceType.UNKNOWN) {
                idle()
                assertTrue("timed out", System.currentTimeMillis() < deadline)
            }
        }
        menu.selectTool("imgly_tool_transform")
        idle()
        assertEquals("imgly_tool_transform", menu.currentToolData.id)
        val container = activity.requireViewById<ViewGroup>(R.id.imgly_tool_container)
        // The panel is taken as the container's last child, so this relies on the newly opened
        // tool's view being added after any earlier one.
        return container.getChildAt(container.childCount - 1)
    }

    /**
     * idleFor moves Robolectric's paused main-looper clock forward 500 ms and runs every task that
     * falls due in that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun click(view: View) {
        view.performClick()
        idle()
    }

    /** Clicks the item of the panel's aspect list with this id. */
    private fun choose(panel: View, id: String) {
        val list = panel.requireViewById<HorizontalListView>(R.id.imgly_option_list)
        // The adapter position is found through the aspect entity that UiConfigAspect holds under
        // this id. findViewHolderForAdapterPosition gives null for an item that is not laid out,
        // and the !! then throws.
        val index = (list.adapter as ListAdapter).indexOf(activity.stateHandler[UiConfigAspect::class].aspectList.findById(id))
        click(list.findViewHolderForAdapterPosition(index)!!.itemView)
    }

    private fun slide(slider: AdjustSlider, fraction: Float) {
        val time = SystemClock.uptimeMillis()
        // A down and an up at the same point and time make a tap at the given fraction of the
        // slider's width, with y fixed at 10 px.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            slider.dispatchTouchEvent(MotionEvent.obtain(time, time, action, slider.width * fraction, 10f, 0))
        }
        idle()
    }

    @Test
    fun aspectRotateFlipSliderAndResetChangeTheSettings() {
        val panel = openTool()
        choose(panel, "imgly_crop_1_1")
        val square = transform.getCropRect()
        // 1:1 on a 300 x 200 image gives the largest square, 200 x 200.
        assertEquals(200f, square.width())
        assertEquals(200f, square.height())

        click(panel.requireViewById(R.id.imgly_transform_rotate_button))
        // One press from 0 is expected to read 270 here. In the next test, where the image is
        // already flipped, the same press reads 90.
        assertEquals(270, transform.getOrientationRotation())
        click(panel.requireViewById(R.id.imgly_transform_flip_button))
        assertTrue(transform.isFlipped())

        // three quarters along -45..45, shown mirrored while the image is flipped
        val slider = panel.requireViewById<AdjustSlider>(R.id.imgly_transform_angle_slider)
        slide(slider, 0.75f)
        assertEquals(-22.5f, transform.getOrientationOffsetValue())
        // The total rotation adds the offset to the quarter-turn step: 270 - 22.5 = 247.5.
        assertEquals(247.5f, transform.getRotation())
        // With the image tilted, the square crop is expected to shrink below its 200 px width.
        assertTrue(transform.getCropRect().width() < 200f)

        choose(panel, "imgly_crop_reset")
        val full = transform.getCropRect()
        assertEquals(listOf(0f, 0f, 300f, 200f), listOf(full.left, full.top, full.right, full.bottom))
        // hasChanges reading false means the rotation, flip and angle set above are undone by the
        // reset as well.
        assertFalse(transform.hasChanges())
        // the panel follows the settings: the slider back at 0, the free crop selected
        assertEquals(0f, slider.value)
        val list = panel.requireViewById<HorizontalListView>(R.id.imgly_option_list)
        assertEquals("imgly_crop_free", ((list.adapter as ListAdapter).getSelection() as panelitem.CropItem).id)
    }

    @Test
    fun acceptKeepsAndCancelRevertsTheToolsChange() {
        click(openTool().requireViewById(R.id.imgly_transform_flip_button))
        click(activity.requireViewById(R.id.imgly_accept_button))
        // Accept returns to the main menu and keeps the flip made in the tool.
        assertEquals("imgly_tool_mainmenu", menu.currentToolData.id)
        assertTrue(transform.isFlipped())

        click(openTool().requireViewById(R.id.imgly_transform_rotate_button))
        assertEquals(90, transform.getOrientationRotation())
        click(activity.requireViewById(R.id.imgly_cancel_button))
        assertEquals("imgly_tool_mainmenu", menu.currentToolData.id)
        // Cancel undoes only this session's rotation, while the flip accepted earlier stays.
        // Cancel thus returns to the state the tool was opened with.
        assertEquals(0, transform.getOrientationRotation())
        assertTrue(transform.isFlipped())
    }
}
