package ly.img.android.pesdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.text.SpannedString
import android.view.MotionEvent
import android.view.ViewGroup
import app.editor.TextLayerRenderer
import app.geometry.MultiRect
import app.snap.AlignmentGuides
import editor.EditorType
import grapheme.TextDrawer
import grapheme.TextMeasurer
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.CanvasSettings
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.views.EditorPreview
import ly.img.android.pesdk.utils.TransformedVector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
import kotlin.math.abs

/** The text tool's drawing: the text drawer and measurer, and a text layer in the preview and the export. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** The bounds of the pixels that differ from [background], or null if there are none. */
    private fun ink(bitmap: Bitmap, background: Int = Color.BLUE): Rect? {
        var bounds: Rect? = null
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
            val pixel = bitmap.getPixel(x, y)
            // A pixel counts as ink only if some channel, alpha included, is more than 40 away, so
            // faint edge pixels count as background.
            if (listOf(Color::red, Color::green, Color::blue, Color::alpha).any { abs(it(pixel) - it(background)) > 40 }) {
                // The first ink pixel starts the rectangle and later ones widen it. It is
                // exclusive on its right and bottom edges.
                bounds = bounds?.apply { union(x, y, x + 1, y + 1) } ?: Rect(x, y, x + 1, y + 1)
            }
        }
        return bounds
    }

    /**
     * The condition is checked before each round. The 20 ms sleep lets background threads move on
     * between looper runs.
     */
    private fun idle(until: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!until()) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun drawerDrawsAConfigsTextWithinTheMeasuredBounds() {
        val font = FontAsset("imgly_font_lobster", "fonts/imgly_font_lobster.otf")
        val config = TextStickerConfig("Hello\nWorld", Paint.Align.CENTER, font, Color.RED, Color.TRANSPARENT)
        // A different Typeface shows the font file was loaded rather than the default used.
        assertNotSame(Typeface.DEFAULT, config.getTypeface())
        val drawer = TextDrawer()
        drawer.textPaint().typeface = config.getTypeface()
        drawer.textPaint().textAlign = config.getAlign()
        drawer.setup(config.getText(), true, drawer.textPaint())
        drawer.update()
        val bounds = drawer.obtainBounds(MultiRect.obtain())
        // two lines, as the text input measures them in the same paint
        val measurer = TextMeasurer()
        measurer.getPaint().set(drawer.textPaint())
        // Within a tenth of a line height.
        assertEquals(2 * measurer.getLineHeight(), bounds.height(), measurer.getLineHeight() / 10)

        // drawn at a tenth of its size into a bitmap twice the bounds, the bounds in its middle
        val scale = 0.1f
        // The translate comes after the scale, so it is in text units. Bounds of 1000 x 400 give a
        // 200 x 80 bitmap with the origin at (50, 20), and inBitmap is 49..151 x 19..61.
        val bitmap = Bitmap.createBitmap((bounds.width() * 2 * scale).toInt(), (bounds.height() * 2 * scale).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(scale, scale)
        canvas.translate(bounds.width() / 2, bounds.height() / 2)
        val workerDrawer = drawer.workerSafe().obtainDrawer()
        workerDrawer.paint().color = config.getForegroundColor()
        workerDrawer.draw(canvas, false)
        // The bitmap starts transparent, so anything not transparent is text.
        val ink = ink(bitmap, Color.TRANSPARENT)!!
        val inBitmap = Rect(bitmap.width / 4 - 1, bitmap.height / 4 - 1, bitmap.width * 3 / 4 + 1, bitmap.height * 3 / 4 + 1)
        // The ink must also span over half the inner width, so a speck in the middle does not
        // pass.
        assertTrue("$ink in $inBitmap", inBitmap.contains(ink) && ink.width() > inBitmap.width() / 2)

        // with outlines off, the input keeps out what would need one
        assertEquals("Hi !", TextMeasurer.getInputFilter().filter("Hi \uD83D\uDE00!", 0, 6, SpannedString(""), 0, 0).toString())
    }

    @Test
    fun textLayerShowsWhereItSitsAndATouchOnItSelectsOrDragsIt() {
        val source = folder.newFile("blue.png")
        val image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        source.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val settingsList = SettingsList(EditorType.PESDK)
        (settingsList.getSettings(LoadSettings::class.java) as LoadSettings).source = Uri.fromFile(source)
        val handler = StateHandler(activity, settingsList)
        handler[LoadState::class].loadSource()
        val preview = EditorPreview(activity, null)
        activity.setContentView(preview, ViewGroup.LayoutParams(400, 200))
        preview.startPreview()
        shadowOf(Looper.getMainLooper()).idle()

        // TEXT is not licensed, so the layer keeps its defaults (in the middle, no text): the text
        // goes into its config the way the text tool edits a layer's text.
        val text = TextLayerSettings()
        val layers = handler[LayerListSettings::class]
        layers.addLayer(text)
        val config = text.stickerConfig
        try {
            config.setText("Hello")
            // Announces the edited text so the layer takes it up.
            text.dispatchConfigChanged()
            val layer = text.layer as TextLayerRenderer
            var shown: Rect? = null
            // Waits until the preview shows something other than the blue image.
            idle { ink(preview.captureBitmap())?.also { shown = it } != null }
            val onScreen = layer.obtainSpriteScreenBounds(false)
            assertTrue("$shown in $onScreen", onScreen.contains(RectF(shown!!)))
            // once drawn it rests: the lock drops the width the layer fits its text to, which sets off no new fit
            var refits = 0
            handler.registerCallback({ _, _ -> refits++ }, TextLayerSettings.EVENT_BOUNDING_BOX)
            // About 400 ms of looper runs and sleeps in which a refit would have fired.
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            assertEquals(0, refits)

            fun touch(action: Int, x: Float, y: Float, duration: Long = 50) {
                val time = SystemClock.uptimeMillis()
                preview.dispatchTouchEvent(MotionEvent.obtain(time, time + duration, action, x, y, 0))
            }
            fun tap(x: Float, y: Float) {
                // A second of looper time first, so delayed work from the previous touch has run
                // and two taps are not read as one gesture.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                touch(MotionEvent.ACTION_DOWN, x, y)
                touch(MotionEvent.ACTION_UP, x, y)
            }
            val x = shown!!.exactCenterX()
            val y = shown!!.exactCenterY()
            tap(x, y)
            assertSame(text, layers.selectedLayer)
            // A tap at the corner, away from the text, clears the selection.
            tap(10f, 10f)
            assertNull(layers.selectedLayer)
            // where sprites move without being selected, a touch down on the text drags it (through
            // its move and snapping), a touch down away from it does not
            handler[CanvasSettings::class].moveSpritesWithoutSelection = true
            touch(MotionEvent.ACTION_DOWN, x, y)
            assertSame(text, preview.currentTempMovableLayer)
            touch(MotionEvent.ACTION_MOVE, x + 30, y + 5, 500)
            touch(MotionEvent.ACTION_UP, x + 30, y + 5, 500)
            assertNull(preview.currentTempMovableLayer)
            touch(MotionEvent.ACTION_DOWN, 10f, 10f)
            assertNull(preview.currentTempMovableLayer)
            touch(MotionEvent.ACTION_UP, 10f, 10f)

            // the export shows it at the same place of the image (the preview shows the image at twice its size)
            handler[SaveSettings::class].setUserOutputUri(Uri.fromFile(folder.newFile("export")))
            val saveState = handler[EditorSaveState::class]
            val saved = CountDownLatch(1)
            saveState.exportTo(activity, { fail("export failed") }) {
                saveState.startExport(activity, { _, _, _ -> saved.countDown() }, null)
            }
            // A zero wait only checks the latch, so the looper keeps being idled.
            idle { saved.await(0, TimeUnit.MILLISECONDS) }
            val exported = ink(File(saveState.getOutputUri()!!.path!!).inputStream().use { BitmapFactory.decodeStream(it) })!!
            // Halved because the 400 x 200 preview shows the 200 x 100 image at twice its size.
            // The centre may be 4 px off and the width 6 px.
            assertTrue("$exported at half of $shown", abs(exported.centerX() * 2 - shown!!.centerX()) <= 4 &&
                abs(exported.centerY() * 2 - shown!!.centerY()) <= 4 && abs(exported.width() * 2 - shown!!.width()) <= 6)
        } finally {
            // Clears the text even when an assertion above fails.
            config.setText("")
        }
    }

    @Test
    fun aSpriteSnappedToTheStartMarginShowsTheGuideAtItsLeftEdge() {
        val handler = StateHandler(RuntimeEnvironment.getApplication(), SettingsList(EditorType.PESDK))
        val guides = AlignmentGuides(10f, 0.1f, Float.NaN, 0.1f, Float.NaN, false, false, floatArrayOf(), handler)
        // narrower than the area but taller: its centre at 40 puts its left edge on the start margin at 20
        val area = MultiRect.obtain(0f, 0f, 400f, 200f)
        val sprite = MultiRect.obtain(20f, -50f, 60f, 250f)
        assertEquals(40f, guides.calculatePositionSnapResultX(41f, area, sprite))
        val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        // Drawn into a transparent bitmap, so all ink is the guide.
        guides.draw(Canvas(bitmap), TransformedVector(), MultiRect.obtain(-20f, -20f, -10f, -10f), sprite, area)
        val guide = ink(bitmap, Color.TRANSPARENT)!!
        // The guide must lie within 5 px of x = 20.
        assertTrue("$guide", guide.left >= 15 && guide.right <= 25)
    }
}
