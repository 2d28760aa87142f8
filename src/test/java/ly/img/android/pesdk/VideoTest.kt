/*
 * Tests the VESDK video backend and two of its panels under Robolectric. The clip exists only as
 * tracks, metadata and a frame registered with Robolectric's media shadows under the URI of an
 * empty temporary file. media() registers that clip. editor() builds a StateHandler outside any
 * Activity and starts loading it, while openTool() builds the full editor Activity and waits for
 * the load before switching to a panel. The source, trim and composition tests call the handler's
 * settings directly. The export test adds an encoder that copies its input, runs a preview and an
 * export to a file, and then searches the file's bytes for the frame's pixels and the PCM samples.
 */
package ly.img.android.pesdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCrypto
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ToggleButton
import editor.EditorType
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.views.EditorPreview
import ly.img.android.pesdk.ui.activity.EditorActivity
import ly.img.android.pesdk.ui.adapter.ListAdapter
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk_mobile_ui_sprite_duration.widgets.TrimSpriteSlider
import m3.ToggleEntity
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
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import trimresources.R
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Video and audio sources, their trim and composition, and the video export, on media registered with Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoTest {
    /**
     * Holds the empty clip.mp4 whose URI keys the shadowed media, and in the export test also
     * export.mp4. JUnit deletes it after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    /** Sound of the test media: a constant stereo sample, left and right. */
    private val left: Short = 1234
    /**
     * Because the two values differ, swapped channels would not match the sample sequences
     * asserted below.
     */
    private val right: Short = -4321

    /** A 1 s, 10 fps, 64 x 48 video whose frame is red on its left half and blue on its right, with 1 s of stereo PCM. */
    private fun media(): Uri {
        // The file stays empty. DataSource.toDataSource turns its URI into the key that the shadow
        // extractor and retriever answer for.
        val uri = Uri.fromFile(folder.newFile("clip.mp4"))
        val source = DataSource.toDataSource(app, uri)
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 64, 48).apply {
            // KEY_DURATION is in microseconds, so 1_000_000 is 1 s, which the tests read back as
            // 1_000_000_000 ns.
            setLong(MediaFormat.KEY_DURATION, 1_000_000)
            setInteger(MediaFormat.KEY_FRAME_RATE, 10)
        }, ByteArray(0))
        // 44100 frames of two 16-bit channels take 44100 * 4 = 176400 bytes, which is one second
        // at 44.1 kHz.
        val pcm = ByteBuffer.allocate(44100 * 4).order(ByteOrder.LITTLE_ENDIAN)
        // Little-endian shorts alternating left and right form interleaved stereo PCM.
        while (pcm.hasRemaining()) pcm.putShort(left).putShort(right)
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/raw", 44100, 2).apply {
            setLong(MediaFormat.KEY_DURATION, 1_000_000)
        }, pcm.array())
        val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        for (y in 0 until 48) for (x in 0 until 64) frame.setPixel(x, y, if (x < 32) Color.RED else Color.BLUE)
        // This single frame at time 0 is what the thumbnail and the exported pixels are checked
        // against.
        ShadowMediaMetadataRetriever.addFrame(source, 0, frame)
        return uri
    }

    private fun editor(source: Uri, context: Context = app): StateHandler {
        val list = SettingsList(EditorType.VESDK)
        (list.getSettings(LoadSettings::class.java) as LoadSettings).source = source
        // The handler has no Activity or view, so tests using it work on its settings only.
        // context defaults to the application, but the export test passes an Activity.
        return StateHandler(context, list).also { it[LoadState::class].loadSource() }
    }

    @Test
    fun sourcesGiveFormatThumbnailAndSamples() {
        val uri = media()
        val video = VideoSource.create(uri)
        val format = video.fetchFormatInfo()!!
        assertEquals(64, format.size.width)
        assertEquals(48, format.size.height)
        // 1_000_000 µs from the track, times 1000.
        assertEquals(1_000_000_000L, format.durationInNano)
        val thumbnail = ImageSource.create(video).bitmap!!
        // The last column, x = 63, lies in the blue right half.
        assertEquals(Color.BLUE, thumbnail.getPixel(thumbnail.width - 1, 0))

        val audio = AudioSource.create(uri)
        val audioFormat = audio.fetchFormatInfo()!!
        assertEquals(44100, audioFormat.sampleRate)
        assertEquals(2, audioFormat.channelCount)
        assertEquals(1, audioFormat.durationInSeconds)
        // decoded through the codec, read at a position in the middle
        val samples = ShortArray(8)
        audio.createPCMAudioData().readData(samples, 20_000, 44100, 2)
        // Every PCM frame holds the same pair, so any read position gives left, right repeated. 8
        // shorts are 4 stereo frames.
        assertEquals(listOf(left, right, left, right, left, right, left, right), samples.toList())
    }

    @Test
    fun lockedTrimAndCompositionKeepTheWholeVideo() {
        val handler = editor(media())
        val trim = handler[TrimSettings::class]
        // Both requests, a start at 300 ms and a range of 200 to 500 ms, are expected to have no
        // effect: the clamped range below stays at the full 0 to 1 s.
        trim.setClampedStartTime(300_000_000)
        trim.setTrimRange(200, 500, TimeUnit.MILLISECONDS)
        assertEquals(0L, trim.getClampedStartTime())
        assertEquals(1_000_000_000L, trim.getClampedEndTime())
        val composition = handler[VideoCompositionSettings::class]
        // The composition holds the loaded video as one untrimmed part, so its duration is the
        // clip's 1 s.
        assertEquals(1, composition.parts.size)
        assertFalse(composition.parts[0].isTrimmed)
        assertEquals(1_000_000_000L, composition.duration)
    }

    @Test
    fun linkedPartsFollowEachOtherAndTheCurrentPartItsTrim() {
        val uri = media()
        val handler = editor(uri)
        val first = handler[VideoCompositionSettings::class].parts[0]
        // A second handler on the same URI gives a separate part of the same 1 s clip.
        val second = editor(uri)[VideoCompositionSettings::class].parts[0]
        first.setNext(second)
        second.setPrevious(first)
        // Once linked, the second part starts where the first ends: the first runs 0 to 1 s, the
        // second 1 s to 2 s.
        assertEquals(1_000_000_000L, first.end)
        assertEquals(1_000_000_000L, second.start)
        assertEquals(2_000_000_000L, second.end)
        // the part selected again still tells the video state of its new trim
        val video = handler[VideoState::class]
        video.setCurrentVideo(first)
        video.setCurrentVideo(first)
        first.trimEnd = 400_000_000
        video.seekRequestTime = 600_000_000
        // With the first part now 400 ms long, a request at 600 ms is expected to give 200 ms,
        // that is 600 - 400.
        assertEquals(200_000_000L, video.getPlaybackPosition())
    }

    @Test
    fun exportEncodesFramesAndSoundIntoTheFile() {
        val uri = media()
        // the source's 100 kbit/s, kept at the same size and frame rate
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_BITRATE, "100000")
        val bitRates = mutableListOf<Int>()
        // Input and output buffers hold 64 * 48 * 4 = 12288 bytes, one RGBA frame at the clip's
        // size.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(64 * 48 * 4, 64 * 48 * 4, object : ShadowMediaCodec.CodecConfig.Codec {
            // Each input buffer is copied to the output unchanged, so raw frame bytes and PCM end
            // up in the file, where they can be searched for.
            override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
            // Each configure call appends the requested bit rate, so the list shows how many times
            // the video encoder was set up and at what rate.
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) { bitRates += format.getInteger(MediaFormat.KEY_BIT_RATE) }
        }))
        // A plain Activity, not the editor, hosts the preview and serves as the handler's context.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val handler = editor(uri, activity)
        // the preview, whose renderer keeps its operations while it is up
        val preview = EditorPreview(activity, null)
        // The preview is laid out at the clip's 64 x 48.
        activity.setContentView(preview, ViewGroup.LayoutParams(64, 48))
        preview.startPreview()
        // Runs the main-looper tasks posted while the preview starts, before the export begins.
        shadowOf(Looper.getMainLooper()).idle()
        val output = folder.newFile("export.mp4")
        handler[SaveSettings::class].setUserOutputUri(Uri.fromFile(output))
        val saveState = handler[EditorSaveState::class]
        // The latch lets the test thread wait, with a timeout, for the export's completion
        // callback.
        val saved = CountDownLatch(1)
        // exportTo is given a failure lambda that fails the test, and a trailing lambda that
        // starts the export. The export's callback ignores its three arguments and counts the
        // latch down.
        saveState.exportTo(activity, { fail("export failed") }) {
            saveState.startExport(app, { _, _, _ -> saved.countDown() }, null)
        }
        val deadline = System.currentTimeMillis() + 60_000
        // Waits 20 ms on the latch, then runs the main looper's pending tasks so that work the
        // export posts there can proceed. It fails after 60 s.
        while (!saved.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue("export timed out", System.currentTimeMillis() < deadline)
        }
        // the stand-in codec passes the frame's RGBA pixels and the PCM through to the file
        val bytes = String(output.readBytes(), Charsets.ISO_8859_1)
        // Pixels are R, G, B, A bytes with -1 as 0xFF: red is FF 00 00 FF, blue is 00 00 FF FF.
        val red = String(byteArrayOf(-1, 0, 0, -1), Charsets.ISO_8859_1)
        val blue = String(byteArrayOf(0, 0, -1, -1), Charsets.ISO_8859_1)
        // 32 red then 32 blue pixels make one 64-pixel row, and the red after it is the next row's
        // first pixel, so rows must also follow each other unbroken.
        assertTrue("frame", bytes.contains(red.repeat(32) + blue.repeat(32) + red))
        // Two stereo frames of the source PCM, in the same little-endian order media() wrote them.
        val sound = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort(left).putShort(right).putShort(left).putShort(right)
        assertTrue("sound", bytes.contains(String(sound.array(), Charsets.ISO_8859_1)))
        // Exactly one video encoder configuration, at the source's 100_000 bit/s.
        assertEquals(listOf(100_000), bitRates)
        // muted afterwards, the preview's video still goes back to its start a second after the export
        handler[TrimSettings::class].isMuted = true
        // This wait shares the export's deadline, so the export and the rewind together get 60 s.
        while (!handler[VideoState::class].readyForPreview) {
            idle()
            Thread.sleep(10)
            assertTrue("no rewind", System.currentTimeMillis() < deadline)
        }
        // A presentationTime of 0 is the start of the clip.
        assertEquals(0L, handler[VideoState::class].presentationTime)
    }

    /** The editor Activity on the test media, loaded, with [toolId] opened directly after [prepare]. */
    private fun openTool(toolId: String, prepare: (StateHandler) -> Unit = {}): EditorActivity {
        // Unlike editor(), this goes through the editor Activity and its UI. prepare runs on the
        // loaded handler before the tool is switched to, so the panel opens on that state.
        val list = SettingsList(EditorType.VESDK)
        (list.getSettings(LoadSettings::class.java) as LoadSettings).source = media()
        val intent = Intent(app, EditorActivity::class.java).putExtra(EditorActivity.EXTRA_SETTINGS_LIST, list)
        val activity = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 30_000
        // The same load wait as TransformToolTest's, plus a 10 ms sleep between looper runs.
        while (activity.stateHandler[LoadState::class].sourceType == LoadState.SourceType.UNKNOWN) {
            idle()
            Thread.sleep(10)
            assertTrue("load timed out", System.currentTimeMillis() < deadline)
        }
        prepare(activity.stateHandler)
        idle()
        activity.stateHandler[UiStateMenu::class].switchTool(toolId)
        idle()
        return activity
    }

    /**
     * Advances the paused main looper's clock by 500 ms and runs the tasks that fall due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))

    @Test
    fun trimPanelShowsStartAndLengthAndItsToggleDrivesPlayback() {
        val activity = openTool("imgly_tool_trim")
        // The 1 s clip shows 0:00 as start and 0:01 as end.
        assertEquals("0:00", activity.requireViewById<TextView>(R.id.imgly_trim_start_time).text)
        assertEquals("0:01", activity.requireViewById<TextView>(R.id.imgly_trim_end_time).text)
        val video = activity.stateHandler[VideoState::class]
        val toggle = activity.requireViewById<ToggleButton>(R.id.imgly_trim_play_toggle)
        // Playback is on when the trim panel opens.
        assertTrue(video.isPlayable)
        // a seek asked to play on resumes playback when it stops
        video.startSeek(true, false)
        video.stopSeek()
        assertTrue(video.isPlayable)
        // The first click on the toggle turns playback off; the second click further down turns it
        // back on.
        toggle.performClick()
        assertFalse(video.isPlayable)
        // a tap in the middle of the slider seeks to the middle of the clip
        val slider = activity.requireViewById<TrimSlider>(R.id.imgly_trim_slider)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // The tap lands at half the slider's width and 0.6 of its height.
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, slider.width / 2f, slider.height * 0.6f, 0))
        }
        idle()
        // Half of the 1 s clip is 500 ms, and the assertion allows 100 ms either way.
        assertEquals(500_000_000.0, video.getPlaybackPosition().toDouble(), 100_000_000.0)
        toggle.performClick()
        assertTrue(video.isPlayable)
    }

    @Test
    fun spriteDurationPanelOpensOnTheSelectedSprite() {
        val activity = openTool("imgly_tool_sprite_duration") { handler ->
            val text = TextLayerSettings()
            // The new text layer is added and selected before the panel opens, so the panel has a
            // selected sprite to show.
            handler[LayerListSettings::class].addLayer(text).setSelectedLayer(text)
        }
        // the sprite's times, inside the video's trim: the whole second
        val slider = activity.requireViewById<TrimSpriteSlider>(R.id.imgly_sprite_duration_trim_slider)
        assertEquals(0L, slider.startTimeInNanoseconds)
        assertEquals(1_000_000_000L, slider.endTimeInNanoseconds)
        // opening stops playback; the play/pause option starts it again and shows it on
        val video = activity.stateHandler[VideoState::class]
        assertFalse(video.isPlayable)
        val quickList = activity.requireViewById<HorizontalListView>(R.id.imgly_sprite_duration_quick_list)
        // Three quick options are expected, the first being the play/pause toggle clicked below.
        assertEquals(3, quickList.adapter!!.itemCount)
        quickList.getChildAt(0).performClick()
        idle()
        assertTrue(video.isPlayable)
        // single() throws unless the list holds exactly one ToggleEntity, and that entity must now
        // be checked.
        assertTrue((quickList.adapter as ListAdapter).items!!.filterIsInstance<ToggleEntity>().single().checked)
    }
}
