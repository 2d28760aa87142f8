/*
 * Drives the whole EditorActivity under Robolectric with native graphics. start() writes a
 * settings list that points at a file, and optionally at an output URI. It launches the Activity
 * and waits until loading settles. The tests then read state models and views, draw the preview
 * into a bitmap to sample pixels, click buttons and inject multi-touch events. waitFor pumps the
 * main looper in 50 ms steps and fails after 30 seconds. The red and blue halves of the test image
 * show whether the image, something else, or a moved view is on screen.
 */
package ly.img.android.pesdk

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import editor.EditorType
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.views.EditorPreview
import ly.img.android.pesdk.ui.activity.EditorActivity
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.ToolContainer
import ly.img.android.pesdk.ui.widgets.buttons.AcceptButton
import ly.img.android.pesdk.ui.widgets.buttons.CancelButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import java.io.File

/** The editor Activity: start, main menu, preview, broken source, save, close and pan. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorStartTest {
    /**
     * The rule gives each test a new folder and deletes it afterwards, so file names such as
     * source.png can be used again in every test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /** A 300 x 200 PNG, red on its left half and blue on its right half. */
    private fun image(): File {
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        // Columns 0 to 149 are red and 150 to 299 are blue.
        for (y in 0 until 200) for (x in 0 until 300) bitmap.setPixel(x, y, if (x < 150) Color.RED else Color.BLUE)
        return folder.newFile("source.png").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /**
     * With output null, SaveSettings is left as the editor sets it.
     */
    private fun start(source: File, output: File? = null): EditorActivity {
        val list = SettingsList(EditorType.PESDK)
        (list.getSettings(LoadSettings::class.java) as LoadSettings).source = Uri.fromFile(source)
        output?.let { (list.getSettings(SaveSettings::class.java) as SaveSettings).setUserOutputUri(Uri.fromFile(it)) }
        val intent = Intent(RuntimeEnvironment.getApplication(), EditorActivity::class.java)
            .putExtra(EditorActivity.EXTRA_SETTINGS_LIST, list)
        val activity = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
        // Returns as soon as the source type is known, whether it loaded or is broken.
        waitFor { activity.stateHandler[LoadState::class].sourceType != LoadState.SourceType.UNKNOWN }
        return activity
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        // This is a do-while, so the looper is pumped at least once before the condition is
        // checked. Even waitFor { true } advances 50 ms plus the 500 ms settle.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(10)
            // The deadline is checked before the condition, so a condition that first holds after
            // 30 s still fails.
            assertTrue("timed out", System.currentTimeMillis() < deadline)
        } while (!condition())
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
    }

    private fun screen(view: View) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /**
     * fx and fy are fractions of the view's size. On a view 1000 px wide, fx 0.3 samples column
     * 300.
     */
    private fun View.pixelAt(fx: Float, fy: Float) = screen(this).getPixel((width * fx).toInt(), (height * fy).toInt())

    @Test
    fun startShowsMainMenuAndTheImage() {
        val activity = start(image())
        val menu = activity.stateHandler[UiStateMenu::class]
        // After start the menu state is on the main menu tool.
        assertEquals("imgly_tool_mainmenu", menu.currentToolData.id)
        val container = activity.requireViewById<ToolContainer>(R.id.imgly_tool_container)
        assertTrue(container.getChildAt(0) is HorizontalListView)
        val preview = activity.requireViewById<EditorPreview>(R.id.imgly_editor_preview)
        // The test expects 0.3 and 0.7 of the preview's width to fall in the image's red and blue
        // halves.
        assertEquals(Color.RED, preview.pixelAt(0.3f, 0.5f))
        assertEquals(Color.BLUE, preview.pixelAt(0.7f, 0.5f))
    }

    @Test
    fun brokenSourceKeepsTheEditorUp() {
        // A text file that holds no image, so the load is expected to come out broken.
        val activity = start(folder.newFile("notes.txt").apply { writeText("no image") })
        assertTrue(activity.stateHandler[LoadState::class].isBroken())
        assertEquals("imgly_tool_mainmenu", activity.stateHandler[UiStateMenu::class].currentToolData.id)
        val pixel = activity.requireViewById<EditorPreview>(R.id.imgly_editor_preview).pixelAt(0.5f, 0.5f)
        // The preview shows neither colour of the test image, so it does not show the source.
        assertTrue(pixel != Color.RED && pixel != Color.BLUE)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun saveWritesTheExportAndCloseFinishes() {
        val output = folder.newFile("export.png")
        val source = image()
        val saving = start(source, output)
        saving.stateHandler[UiStateMenu::class].selectTool("imgly_tool_transform")
        // Cancel closes the transform tool. The accept click after the settle is then expected to
        // export and finish the Activity.
        saving.requireViewById<CancelButton>(R.id.imgly_cancel_button).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        saving.requireViewById<AcceptButton>(R.id.imgly_accept_button).performClick()
        waitFor { saving.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(saving).resultCode)
        val exported = output.inputStream().use { BitmapFactory.decodeStream(it) }
        // The export keeps the source's 300 px width, and column 250 lies in the blue half.
        assertEquals(300, exported.width)
        assertEquals(Color.BLUE, exported.getPixel(250, 100))

        // A second editor on the same source, this time with no output URI.
        val closing = start(source)
        closing.requireViewById<CancelButton>(R.id.imgly_cancel_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(closing.isFinishing)
        // Cancel on the main menu finishes the Activity with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closing).resultCode)
    }

    @Test
    fun pinchZoomsAndPanMovesThePreview() {
        val activity = start(image())
        val preview = activity.requireViewById<EditorPreview>(R.id.imgly_editor_preview)
        val y = preview.height / 2f
        val x = preview.width / 2f
        // 0.45 of the width lies left of the centre, where the unmoved image is red.
        val before = preview.pixelAt(0.45f, 0.5f)
        // two fingers spread apart (zoom in), then both move left together (pan)
        touch(preview, MotionEvent.ACTION_DOWN, x - 10, y, null)
        // The second finger goes down at index 1, shifted into the action, 20 px apart from the
        // first.
        touch(preview, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 10, y, x + 10)
        // The fingers spread from 20 to 120 px apart around the same centre x, which zooms in.
        touch(preview, MotionEvent.ACTION_MOVE, x - 60, y, x + 60)
        // Both fingers move left while keeping 120 px between them. Their midpoint moves from x to
        // x - 100, which pans.
        touch(preview, MotionEvent.ACTION_MOVE, x - 160, y, x - 40)
        touch(preview, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 160, y, x - 40)
        touch(preview, MotionEvent.ACTION_UP, x - 160, y, null)
        // The condition is already true, so this only pumps the looper once and lets the result
        // settle.
        waitFor { true }
        assertEquals(Color.RED, before)
        // After the zoom and the 100 px pan, the sampled point must no longer be the red it was
        // before.
        assertNotEquals(before, preview.pixelAt(0.45f, 0.5f))
        assertFalse(activity.isFinishing)
    }

    /**
     * Sends one touch event with one pointer (id 0) when x1 is null, or with two pointers (ids 0
     * and 1). Both pointers share the same y.
     */
    private fun touch(view: View, action: Int, x0: Float, y: Float, x1: Float?) {
        val time = SystemClock.uptimeMillis()
        val ids = if (x1 == null) intArrayOf(0) else intArrayOf(0, 1)
        val properties = ids.map { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }.toTypedArray()
        // x1!! is reached only for i == 1, and that id exists only when x1 is not null.
        val coords = ids.map { i -> MotionEvent.PointerCoords().apply { this.x = if (i == 0) x0 else x1!!; this.y = y; pressure = 1f; size = 1f } }.toTypedArray()
        // Down and event time are both the current uptime. Meta state, button state, device id,
        // edge flags, source and flags are 0, and precision is 1.
        val event = MotionEvent.obtain(time, time, action, ids.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        view.dispatchTouchEvent(event)
        // The event came from the pool through obtain, so it is handed back after dispatch.
        event.recycle()
        // The looper is idled after each event, so handlers run before the next event arrives.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
