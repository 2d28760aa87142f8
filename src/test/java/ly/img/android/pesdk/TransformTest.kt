/*
 * Checks the transform settings by exporting real images and sampling pixels, without any editor
 * Activity. Each test builds its own state handler around a 300 x 200 PNG with coloured bands, so
 * that each pixel it samples shows where that part of the source ended up. The export helper
 * starts an export through EditorSaveState, pumps the main looper until a latch is released, and
 * decodes the saved file. The crop-drag test attaches the crop overlay to a 600 x 400 stage and
 * maps preview touches into image space through the inverted full transformation. The last test
 * checks MultiRect clamping and TransformedVector coordinate updates directly.
 */
package ly.img.android.pesdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import app.editor.CropOverlayLayer
import app.geometry.MultiRect
import app.geometry.PooledMatrix
import app.media.CropHandle
import editor.EditorType
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The transform tool's settings behind the licence check: crop, aspect, rotation and flip in the export, and the crop overlay. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransformTest {
    /**
     * Holds the source and export files, and is removed after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    /** A loaded 300 x 200 PNG: a green band along the top, below it blue on the left third and red on the rest. */
    private fun editor(): StateHandler {
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        for (y in 0 until 200) for (x in 0 until 300) {
            // Rows 0 to 19 are green across the full width; below them x < 100 is blue and x >=
            // 100 is red, so (50, 100) is blue, (250, 100) is red and (250, 10) is green.
            bitmap.setPixel(x, y, if (y < 20) Color.GREEN else if (x < 100) Color.BLUE else Color.RED)
        }
        val file = folder.newFile()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val list = SettingsList(EditorType.PESDK)
        (list.getSettings(LoadSettings::class.java) as LoadSettings).source = Uri.fromFile(file)
        // Loading starts here, before any transform is set.
        return StateHandler(app, list).also { it[LoadState::class].loadSource() }
    }

    private fun export(handler: StateHandler): Bitmap {
        handler[SaveSettings::class].setUserOutputUri(Uri.fromFile(folder.newFile()))
        val saveState = handler[EditorSaveState::class]
        val saved = CountDownLatch(1)
        // The failure callback ends the test; the success callback starts the export, whose finish
        // callback releases the latch.
        saveState.exportTo(Robolectric.buildActivity(Activity::class.java).get(), { fail("export failed") }) {
            saveState.startExport(app, { _, _, _ -> saved.countDown() }, null)
        }
        val deadline = System.currentTimeMillis() + 60_000
        // Export steps posted to the main looper run only when this loop idles it, so a bare await
        // would wait for the whole deadline.
        while (!saved.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("export timed out", System.currentTimeMillis() < deadline)
        }
        return File(saveState.getOutputUri()!!.path!!).inputStream().use { BitmapFactory.decodeStream(it) }
    }

    /** Asserts the colour of each point (x, y) in [image]. */
    private fun assertColours(image: Bitmap, vararg expected: Triple<Int, Int, Int>) =
        expected.forEach { (x, y, colour) -> assertEquals("($x, $y)", colour, image.getPixel(x, y)) }

    /**
     * Comparing lists reports all four edges in a single message.
     */
    private fun assertRect(left: Float, top: Float, right: Float, bottom: Float, rect: MultiRect) =
        assertEquals("$rect", listOf(left, top, right, bottom), listOf(rect.left, rect.top, rect.right, rect.bottom))

    @Test
    fun rotateAndFlipTurnTheExport() {
        val flipped = editor()
        flipped[TransformSettings::class].setHorizontalFlip(true)
        assertTrue(flipped[TransformSettings::class].hasChanges())
        val mirrored = export(flipped)
        assertEquals(300, mirrored.width)
        // A horizontal flip swaps left and right but keeps the rows, so red is now at x = 50 and
        // the green band stays at the top.
        assertColours(mirrored, Triple(50, 100, Color.RED), Triple(250, 100, Color.BLUE), Triple(250, 10, Color.GREEN))

        val turned = editor()
        val transform = turned[TransformSettings::class]
        // Crops to the left half, 150 wide and 200 high.
        transform.setCurrentRelativeCropRect(MultiRect.obtain(0f, 0f, 150f, 200f))
        transform.rotateClockwise()
        assertEquals(270f, transform.getRotation())
        // the left half, turned clockwise: its left (blue) goes to the top, its top (green) to the right
        val result = export(turned)
        assertEquals(200, result.width)
        // The output is the crop turned on its side: its 200-pixel height becomes the width.
        assertEquals(150, result.height)
        // A clockwise turn takes output (X, Y) from source (Y, 199 − X): (100, 50) reads (50, 99),
        // which is blue; (190, 70) reads (70, 9), which is green.
        assertColours(
            result, Triple(100, 50, Color.BLUE), Triple(100, 120, Color.RED),
            Triple(190, 70, Color.GREEN), Triple(5, 5, Color.BLUE)
        )
    }

    @Test
    fun squareAspectCropsASquareWithItsMaskAndResetRestoresTheImage() {
        val handler = editor()
        val transform = handler[TransformSettings::class]
        transform.setAspect(handler[AssetConfig::class].getAssetRegistry(CropAspectAsset::class.java).findById("imgly_crop_1_1")!!)
        // The largest centred square in 300 x 200 is 200 wide, so left = (300 − 200) / 2 = 50.
        assertRect(50f, 0f, 250f, 200f, transform.getCropRect())
        // a square with a round crop mask
        transform.setAspect(CropAspectAsset("round", 1, 1, false, Color.BLACK, isCropMaskEnabled = true, isLocked = true))
        val masked = export(handler)
        assertEquals(200, masked.width)
        assertEquals(200, masked.height)
        // Outside the round mask the corner (2, 2) is black; the centre (100, 100) reads source
        // (150, 100), which is red.
        assertColours(masked, Triple(2, 2, Color.BLACK), Triple(100, 100, Color.RED), Triple(100, 5, Color.GREEN))

        transform.rotateClockwise()
        transform.reset()
        // Reset discards the rotation as well as the crop, so the rect covers the full image
        // again.
        assertRect(0f, 0f, 300f, 200f, transform.getCropRect())
        assertFalse(transform.hasChanges())
        // a ratio whose inverse is no asset keeps the crop, refitted to the turned image
        transform.setAspect(CropAspectAsset("wide", 2, 1, false))
        // 2:1 at full width gives 300 x 150, centred: top = (200 − 150) / 2 = 25.
        assertRect(0f, 25f, 300f, 175f, transform.getCropRect())
        transform.rotateClockwise()
        // The refitted rect is 200 x 100, centred: 50 = (300 − 200) / 2 and 50 = (200 − 100) / 2.
        assertRect(50f, 50f, 250f, 150f, transform.getCropRect())
    }

    @Test
    fun draggingACornerMovesTheCropUpToTheImageEdge() {
        val handler = editor()
        val transform = handler[TransformSettings::class]
        val showState = handler[EditorShowState::class]
        // the preview: 600 x 400, showing the image at twice its size
        showState.setStageBounds(0, 0, 600, 400)
        // The transform and the show state both need the loaded size before the stage can map
        // image to screen.
        transform.initFromLoadState(handler[LoadState::class])
        showState.onLoadStateChanged(handler[LoadState::class])
        val overlay = transform.layer as CropOverlayLayer
        overlay.attachToUi()
        handler[LayerListSettings::class].setSelectedLayer(transform)
        // Lets the selection and the attached overlay settle before any touch arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // touches on the preview, delivered to the selected layer as the preview does
        fun touch(action: Int, x: Float, y: Float) {
            // The inverse maps preview pixels to image pixels at half scale, so (100, 60) becomes
            // (50, 30).
            val toImage = showState.obtainFullTransformation().inverted()
            overlay.onTouch(TransformedMotionEvent.obtain(MotionEvent.obtain(0, 0, action, x, y, 0), toImage))
        }
        // Preview (0, 0) is the image's top-left corner, so this touch grabs that corner's handle.
        touch(MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(MotionEvent.ACTION_MOVE, 100f, 60f)
        assertRect(50f, 30f, 300f, 200f, transform.getCropRect())
        // on past the top edge: the corner stops there
        touch(MotionEvent.ACTION_MOVE, 100f, -500f)
        touch(MotionEvent.ACTION_UP, 100f, -500f)
        assertRect(50f, 0f, 300f, 200f, transform.getCropRect())
    }

    @Test
    fun edgeHandlesAnchorTheOppositeEdgeAndALimitedOffsetStopsAtTheLimit() {
        // dragged past the minimum size, the top and bottom edges keep the other edge in place
        val rect = MultiRect.obtain(0f, 0f, 100f, 100f).apply { setMinSize(50f) }
        // Setting top to 90 would leave a height of 10, so top stops at 100 − 50 = 50 and bottom
        // stays put.
        assertRect(0f, 50f, 100f, 100f, rect.setEdgePosition(CropHandle.TOP, 50f, 90f))
        // Here top (50) is the anchor, so bottom cannot go below 50 + 50 = 100.
        assertRect(0f, 50f, 100f, 100f, rect.setEdgePosition(CropHandle.BOTTOM, 50f, 60f))
        assertRect(10f, 20f, 30f, 40f, MultiRect.obtain(10f, 20f, 30f, 40f).reapply())
        val limited = MultiRect.obtain(100f, 50f, 200f, 150f).apply { limitTo(Rect(0, 0, 300, 200)) }
        limited.offset(-150f, -100f)
        // The offset would take the rect to (−50, −50); the limit stops it at the origin and keeps
        // its 100 x 100 size.
        assertRect(0f, 0f, 100f, 100f, limited)

        // one coordinate set on either side keeps the other one of the point
        val vector = TransformedVector()
        // Translates x by 100 and scales relative source values by 100 x 100.
        vector.updateTransformationWithInts(PooledMatrix.obtain().apply { setTranslate(100f, 0f) }, 100, 100)
        // The scaled source (0.1, 0.2) is (10, 20); NaN arguments leave those values as they were.
        vector.setSourceScaled(0.1, 0.2, Double.NaN, Double.NaN, Float.NaN)
        vector.setDestination(50f, Float.NaN, Float.NaN, Float.NaN, Float.NaN)
        // Destination x 50 minus the 100 shift gives source x −50, while y keeps 20 on both sides.
        assertEquals(listOf(50f, 20f, -50f, 20f), listOf(vector.getDestinationX(), vector.getDestinationY(), vector.getSourceX(), vector.getSourceY()))
        vector.setDestination(50f, 60f, Float.NaN, Float.NaN, Float.NaN)
        vector.setSourceScaled(0.3, Double.NaN, Double.NaN, Double.NaN, Float.NaN)
        // Source x 0.3 × 100 = 30, shifted to 130; the destination y of 60 is kept.
        assertEquals(listOf(130f, 60f), listOf(vector.getDestinationX(), vector.getDestinationY()))
    }
}
