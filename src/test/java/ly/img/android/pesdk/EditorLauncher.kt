/*
 * Starts EditorActivity under Robolectric on the image named by the launch.image property and
 * writes a PNG of what it draws. A PESDK settings list carries the image as its load source. The
 * main looper is then pumped until LoadState leaves UNKNOWN or 30 seconds pass. After a short
 * settle, the window's decor view is drawn into a bitmap and saved. Nothing is asserted: the
 * output is the printed source type and the screenshot path.
 */
package ly.img.android.pesdk

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import editor.EditorType
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.activity.EditorActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the editor under Robolectric on an image and writes a PNG of its screen:
 * mvn -q test -Dtest=EditorLauncher -Dlaunch.image=FILE [-Dlaunch.screenshot=editor.png]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorLauncher {
    @Test
    fun launch() {
        // launch.image has no default and must be set. Relative paths resolve against the working
        // directory.
        val image = File(System.getProperty("launch.image")).absoluteFile
        val screenshot = File(System.getProperty("launch.screenshot", "editor.png")).absoluteFile
        val list = SettingsList(EditorType.PESDK)
        (list.getSettings(LoadSettings::class.java) as LoadSettings).source = Uri.fromFile(image)
        val intent = Intent(RuntimeEnvironment.getApplication(), EditorActivity::class.java)
            .putExtra(EditorActivity.EXTRA_SETTINGS_LIST, list)
        // setup() takes the Activity through create, start and resume, so its views exist when the
        // loop begins.
        val activity = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
        val loadState = activity.stateHandler[LoadState::class]
        val deadline = System.currentTimeMillis() + 30_000
        // Each round advances 50 ms of looper time and sleeps 10 ms of real time, so background
        // loading can move on. The loop also ends at the deadline, and a timeout does not fail the
        // run.
        while (loadState.sourceType == LoadState.SourceType.UNKNOWN && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        // A further 500 ms of looper time lets UI work posted after the load finish before the
        // capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        println("source " + image + ": " + loadState.sourceType)
        val screen = activity.window.decorView
        // The bitmap takes the decor view's laid-out size.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value 100 has no effect on the output.
        screenshot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen (" + bitmap.width + " x " + bitmap.height + ") written to " + screenshot)
    }
}
