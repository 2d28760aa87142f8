/*
 * Tests loading and exporting images against a StateHandler with no editor Activity, and also some
 * decoder and request helpers. image() writes generated images to a temporary folder, and editor()
 * builds a handler whose LoadSettings points at one. export() runs EditorSaveState's export, waits
 * on a latch while pumping the main looper, and returns the written file. Results are decoded with
 * BitmapFactory and compared per ARGB channel within a tolerance. Further tests cover ImageSource
 * regions and scaling, canvas and state sources, an HTTP source that breaks off once, LoadState
 * events, a LUT preset and the reuse of request results.
 */
package ly.img.android.pesdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.util.Base64
import app.filter.presets.BreezyDuotoneFilter
import app.geometry.MultiRect
import app.media.DecodeOptions
import com.sun.net.httpserver.HttpServer
import editor.EditorType
import filters.LutFilterBase
import geometry.ImageSize
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.StateSource
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoderDrawable
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.WatermarkSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertArrayEquals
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
import render.request.Request
import render.request.RequestResult
import texture.BitmapResult
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/** Loading image sources, and exports through the operation chain, with images the test makes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageExportTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    /** A [width] x [height] image, red on its left half and blue on its right half unless [colour] says otherwise. */
    private fun image(
        name: String, width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
        colour: (Int, Int) -> Int = { x, _ -> if (x < width / 2) Color.RED else Color.BLUE }
    ): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // With the default colour and width 200, columns 0 to 99 are red and 100 to 199 are blue.
        for (y in 0 until height) for (x in 0 until width) bitmap.setPixel(x, y, colour(x, y))
        return folder.newFile(name).also { file -> file.outputStream().use { bitmap.compress(format, 100, it) } }
    }

    private fun editor(source: File): StateHandler {
        val list = SettingsList(EditorType.PESDK)
        (list.getSettings(LoadSettings::class.java) as LoadSettings).source = Uri.fromFile(source)
        // The handler has no Activity behind it, and the source is loaded only when a test
        // triggers it.
        return StateHandler(app, list)
    }

    /** Runs the export the way the editor starts it, to a file of the test's or else a temp file, and returns the file. */
    private fun export(handler: StateHandler, toUserUri: Boolean = true): File {
        // The output file has no extension, so the tests read its format from its bytes.
        if (toUserUri) handler[SaveSettings::class].setUserOutputUri(Uri.fromFile(folder.newFile("export")))
        val saveState = handler[EditorSaveState::class]
        val saved = CountDownLatch(1)
        // Any failure fails the test. The last lambda starts the export, and its done callback
        // releases the latch.
        saveState.exportTo(Robolectric.buildActivity(Activity::class.java).get(), { fail("export failed") }) {
            saveState.startExport(app, { _, _, _ -> saved.countDown() }, null)
        }
        val deadline = System.currentTimeMillis() + 60_000
        // Each wait of 20 ms is followed by idling the main looper, so callbacks posted there can
        // run. The test fails after 60 seconds.
        while (!saved.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("export timed out", System.currentTimeMillis() < deadline)
        }
        // This is the test's own file, or the temp file the editor picked when toUserUri is false.
        return File(saveState.getOutputUri()!!.path!!)
    }

    private fun decode(file: File) = file.inputStream().use { BitmapFactory.decodeStream(it) }

    /**
     * Every channel, alpha included, may differ by at most the tolerance, which is 2 by default.
     */
    private fun assertColour(expected: Int, actual: Int, tolerance: Int = 2) {
        val channels = listOf(Color::red, Color::green, Color::blue, Color::alpha)
        assertTrue(
            "expected #%08x but was #%08x".format(expected, actual),
            channels.all { abs(it(expected) - it(actual)) <= tolerance }
        )
    }

    @Test
    fun imageSourcesGiveSizeFormatAndRegions() {
        val file = image("source.png", 200, 100)
        // The same PNG comes in three ways: a File, a file URI, and its bytes as Base64.
        val fromBase64 = ImageSource.createFromBase64String(Base64.encodeToString(file.readBytes(), Base64.DEFAULT))
        for (source in listOf(ImageSource.create(file), ImageSource.create(Uri.fromFile(file)), fromBase64)) {
            assertEquals(200, source.size.width)
            assertEquals(100, source.size.height)
            assertEquals(ImageFileFormat.PNG, source.imageFormat)
            // the image shown at half size, and of it the right half: 50 x 50, all blue
            val region = source.getBitmap(Rect(0, 0, 100, 50), Rect(50, 0, 100, 50))
            assertEquals(50, region.width)
            // Column 0 of the region is image column 100, the first blue one.
            assertColour(Color.BLUE, region.getPixel(0, 25))
        }
        // asked to fill a square, the 2:1 image is sampled by its height: 100 x 50
        assertEquals(50, ImageSource.create(file).getBitmap(50, 50, true).height)
        val jpeg = ImageSource.create(image("source.jpg", 64, 48, Bitmap.CompressFormat.JPEG))
        assertEquals(ImageFileFormat.JPEG, jpeg.imageFormat)
        // The JPEG decodes at its full height of 48.
        assertEquals(48, jpeg.bitmap.height)
        val resource = ImageSource.create(resources.R.drawable.imgly_broken_or_missing_file)
        assertEquals(ImageFileFormat.PNG, resource.imageFormat)
        assertTrue(resource.size.width > 0)
        assertTrue(ImageSource.create(resources.R.drawable.imgly_broken_or_missing_file, true).isStaticImage)
    }

    /** A 200 x 100 canvas image, red on its left half and blue on its right half. */
    class TwoHalves : CanvasDecoderDrawable() {
        /**
         * The reported size is fixed and does not depend on what draw paints.
         */
        override fun calculateSize() = ImageSize(200, 100)
        override fun draw(canvas: Canvas) {
            // Red fills the whole canvas first, then blue covers x 100 to 200.
            canvas.drawColor(Color.RED)
            canvas.drawRect(100f, 0f, 200f, 100f, Paint().apply { color = Color.BLUE })
        }
    }

    @Test
    fun canvasAndStateSetSourcesDrawWhatIsAsked() {
        val canvas = ImageSource.create(TwoHalves::class.java)
        assertEquals(0, canvas.variantIndex)
        // its right half at half size: 50 x 50, all blue
        val region = canvas.getBitmap(MultiRect.obtain(100f, 0f, 200f, 100f), 2)
        assertEquals(50, region.width)
        assertColour(Color.BLUE, region.getPixel(25, 25))

        val red = Uri.fromFile(image("red.png", 20, 10) { _, _ -> Color.RED })
        val blue = Uri.fromFile(image("blue.png", 20, 10) { _, _ -> Color.BLUE })
        // Each image is keyed by a view state attribute: red for pressed, blue for selected.
        val states = ImageSource.create(
            StateSource(DecodeOptions(android.R.attr.state_pressed), red),
            StateSource(DecodeOptions(android.R.attr.state_selected), blue)
        )
        assertEquals(ImageFileFormat.PNG, states.imageFormat)
        // Asking with state_selected picks the blue image.
        assertColour(Color.BLUE, states.getBitmap(20, 10, true, intArrayOf(android.R.attr.state_selected)).getPixel(5, 5))
        // without a state: the first image
        assertColour(Color.RED, states.getBitmap(20, 10, true).getPixel(5, 5))
    }

    @Test
    fun remoteImageCutOffWhileCachingIsReadAgainInFull() {
        val full = image("remote.png", 40, 20).readBytes()
        var requests = 0
        // Port 0 lets the system pick a free port, bound to loopback only.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            // the first answer breaks off after 10 bytes
            exchange.responseBody.apply { write(full, 0, if (requests++ == 0) 10 else full.size) }.flush()
            // After the first request the counter is 1, so the handler throws before close, and
            // the client sees the body end early.
            if (requests == 1) throw IOException("connection lost")
            exchange.close()
        }
        server.start()
        // The flag is static, so the finally block turns it off again for other tests.
        Decoder.ENABLE_HARD_CACHE = true
        try {
            val uri = Uri.parse("http://127.0.0.1:${server.address.port}/image.png")
            // The bytes read must equal the whole file, so the first, cut-off answer is not what
            // Decoder returns.
            assertArrayEquals(full, Decoder.getInputStream(uri).use { it.readBytes() })
        } finally {
            Decoder.ENABLE_HARD_CACHE = false
            server.stop(0)
        }
    }

    @Test
    fun loadStateAnnouncesTheSourceOrThatItIsBroken() {
        for ((source, expected) in listOf(
            image("source.png", 120, 80) to "LoadState.SOURCE_INFO",
            folder.newFile("notes.txt").apply { writeText("no image") } to "LoadState.SOURCE_IS_BROKEN"
        )) {
            val handler = editor(source)
            val heard = CountDownLatch(1)
            // The callback is registered before the load can start, so the event cannot be missed.
            handler.registerCallback({ _, _ -> heard.countDown() }, expected)
            // LoadState is created before markReady, so it is in place when the editor turns
            // ready.
            handler[LoadState::class]
            handler[EditorShowState::class].markReady()
            // The wait is in real time, with no looper pumping, so the event must come from
            // outside the main looper's queue.
            assertTrue(expected, heard.await(10, TimeUnit.SECONDS))
            val loadState = handler[LoadState::class]
            if (expected == "LoadState.SOURCE_INFO") {
                assertEquals(LoadState.SourceType.IMAGE, loadState.sourceType)
                assertEquals(120, loadState.getSourceSize().width)
            } else {
                assertTrue(loadState.isBroken())
            }
        }
    }

    @Test
    fun sourceSetAfterTheEditorIsReadyIsLoaded() {
        // No source is set, so the first load is expected to end broken.
        val handler = StateHandler(app, SettingsList(EditorType.PESDK))
        val loadState = handler[LoadState::class]
        handler[EditorShowState::class].markReady()
        val deadline = System.currentTimeMillis() + 10_000
        while (loadState.sourceType != LoadState.SourceType.BROKEN) {
            Thread.sleep(10)
            assertTrue("no load", System.currentTimeMillis() < deadline)
        }
        val heard = CountDownLatch(1)
        handler.registerCallback({ _, _ -> heard.countDown() }, "LoadState.SOURCE_INFO")
        // Setting a source after the handler is ready starts a new load, which announces
        // SOURCE_INFO.
        handler[LoadSettings::class].source = Uri.fromFile(image("source.png", 120, 80))
        assertTrue(heard.await(10, TimeUnit.SECONDS))
        assertEquals(LoadState.SourceType.IMAGE, loadState.sourceType)
    }

    @Test
    fun pngExportShowsCropDuotoneAndWatermark() {
        val handler = editor(image("source.png", 200, 100))
        // The source is loaded directly, without marking the handler ready.
        handler[LoadState::class].loadSource()
        // the crop keeps the left, red half
        handler[TransformSettings::class].setCurrentRelativeCropRect(MultiRect.obtain(0f, 0f, 100f, 100f))
        handler[FilterSettings::class].filter = BreezyDuotoneFilter()
        handler[WatermarkSettings::class].image = ImageSource.create(image("mark.png", 10, 10) { _, _ -> Color.GREEN })

        val png = export(handler)
        // The export file has no extension, so its format is read from the bytes.
        assertEquals(ImageFileFormat.PNG, ImageSource.readFormat(png.inputStream()))
        val result = decode(png)
        assertEquals(100, result.width)
        assertEquals(100, result.height)
        // Red through the duotone: luminance 0.2126 between the dark (c20000) and the light (68fdff) colour.
        assertColour(expectedDuotone(Color.RED), result.getPixel(30, 70), 3)
        // 20 px watermark, 5 px from the top and right edge
        assertColour(Color.GREEN, result.getPixel(85, 15))
        // At y 40 the point lies below the watermark, so it still shows the duotone red.
        assertColour(expectedDuotone(Color.RED), result.getPixel(85, 40), 3)
    }

    /**
     * For red, with luminance 0.2126: 194 + (104 - 194) * 0.2126 truncates to 174, 0 + 253 *
     * 0.2126 gives 53, and 0 + 255 * 0.2126 gives 54, so the result is rgb(174, 53, 54).
     */
    private fun expectedDuotone(colour: Int): Int {
        val luminance = 0.2126f * Color.red(colour) / 255f + 0.7152f * Color.green(colour) / 255f +
            0.0722f * Color.blue(colour) / 255f
        // The Long literals keep their ff alpha byte when converted to Int ARGB colours.
        val dark = 0xffc20000.toInt()
        val light = 0xff68fdff.toInt()
        fun mix(channel: (Int) -> Int) = (channel(dark) + (channel(light) - channel(dark)) * luminance).toInt()
        return Color.rgb(mix(Color::red), mix(Color::green), mix(Color::blue))
    }

    @Test
    fun jpegSourceExportsAJpegOfItsSizeToATempFile() {
        val handler = editor(image("source.jpg", 160, 90, Bitmap.CompressFormat.JPEG))
        // loaded as in the open editor, so the temp file gets the format's extension
        handler[LoadState::class].loadSource()
        // With no user output URI, the editor writes to a temp file of its own choosing.
        val jpeg = export(handler, toUserUri = false)
        assertTrue(jpeg.name.endsWith(".jpg"))
        assertTrue(jpeg.name.startsWith("imgly_"))
        assertEquals(ImageFileFormat.JPEG, ImageSource.readFormat(jpeg.inputStream()))
        val result = decode(jpeg)
        assertEquals(160, result.width)
        assertEquals(90, result.height)
        // JPEG is lossy, so the tolerance rises to 12. Columns 20 and 140 lie well inside the
        // halves of the 160 px image.
        assertColour(Color.RED, result.getPixel(20, 45), 12)
        assertColour(Color.BLUE, result.getPixel(140, 45), 12)
    }

    /** A LUT preset with the test's own lookup image: it inverts every colour. */
    class InvertingLut(lut: ImageSource) : LutFilterBase("test_invert", lut, 5, 5, 128)

    @Test
    fun lutPresetMapsColoursAsItsLutSays() {
        // 5 x 5 tiles of 25 px (24 steps a channel); blue picks the tile, red runs across it and green down
        val lut = image("lut.png", 128, 128) { x, y ->
            val r = minOf(x % 25, 24) * 255 / 24
            // Within each tile the step is clamped to 24 and scaled, so step 24 becomes 255 and
            // step 12 becomes 127.
            val g = minOf(y % 25, 24) * 255 / 24
            // The tile index is row * 5 + column, clamped to 24, and it sets blue.
            val b = minOf((y / 25) * 5 + x / 25, 24) * 255 / 24
            // Each stored colour is the inverse of the colour its position stands for, so looking
            // up (r, g, b) returns (255 - r, 255 - g, 255 - b).
            Color.rgb(255 - r, 255 - g, 255 - b)
        }
        val handler = editor(image("source.png", 40, 20))
        handler[FilterSettings::class].filter = InvertingLut(ImageSource.create(lut))
        val result = decode(export(handler))
        /**
         * Red (255, 0, 0) is inverted to (0, 255, 255), which is cyan. Blue is inverted to yellow.
         */
        assertColour(Color.CYAN, result.getPixel(5, 10))
        assertColour(Color.YELLOW, result.getPixel(35, 10))
    }

    @Test
    fun copiedResultsKeepTheirBitmapAndEqualRequestsHashAlike() {
        val first = RequestResult.obtain().apply { setResult(BitmapResult(4, 4)) }
        // toBitmap is called before copying, so the original has a bitmap for the copy to take
        // over.
        first.toBitmap()
        val copy = RequestResult.obtain().apply { copyFrom(first) }
        first.recycle()
        // Recycling the original must leave the copy's bitmap usable.
        assertFalse(copy.toBitmap().isRecycled)
        // a sample that differs by a rounding error: equal, so the same hash
        val scaled = Request.obtain(Request.obtain().withScale(1.00001f).asRequest())
        assertEquals(Request.obtain(), scaled)
        // Equal requests must give equal hash codes, or hash-based lookups would miss them.
        assertEquals(Request.obtain().hashCode(), scaled.hashCode())
    }
}
