/*
 * Exercises the editor's state core without an Activity. A StateHandler built over a fresh PESDK
 * SettingsList hands out settings models, delivers change events to registered operations and
 * listeners, and drives HistoryState undo and redo. A SettingsList is also round-tripped through a
 * Parcel. Each test builds its own handler with handler(), so models are not shared between tests.
 * The main looper is idled only where an event reaches the crop overlay through posted work. The
 * last test checks that no EditorType holds any ConfigKey, and that the settings and menu stay
 * disabled as a result.
 */
package ly.img.android.pesdk

import android.os.Looper
import android.os.Parcel
import app.editor.CropOverlayLayer
import config.ConfigKey
import config.ConfigLoader
import editor.EditorType
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxFilterOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The editor's state core: settings, events through the event tables, parcelling, undo/redo, licence. */
@RunWith(RobolectricTestRunner::class)
class EditorCoreTest {
    /**
     * Each call builds a new handler with its own settings list on the Robolectric application, so
     * its models are independent of those of any earlier handler.
     */
    private fun handler() = StateHandler(RuntimeEnvironment.getApplication(), SettingsList(EditorType.PESDK))

    @Test
    fun handlerHandsOutOneInstanceOfEachModel() {
        val handler = handler()
        // The lookup by Java class, by KClass index, through obtainSettings and through stateList
        // must all return this same instance, so each model is created once per handler and then
        // reused.
        val filter = handler.getStateModel(FilterSettings::class.java)
        assertSame(filter, handler[FilterSettings::class])
        assertSame(filter, handler.obtainSettings(FilterSettings::class.java))
        assertSame(filter, handler.stateList.getSettings(FilterSettings::class.java))
        // findInContext is expected to return the handler just built for the application context.
        assertSame(handler, StateHandler.findInContext(RuntimeEnvironment.getApplication()))
        // A second handler has its own FilterSettings, so the reuse holds only within one handler.
        assertNotSame(filter, handler().getStateModel(FilterSettings::class.java))
    }

    @Test
    fun settingsChangeReachesObjectThroughItsEventTable() {
        val handler = handler()
        val filter = handler[FilterSettings::class]
        val operation = RoxFilterOperation()
        // The operation is bound to the handler before it is registered, so that its event table
        // can reach the handler's settings.
        operation.bindStateHandler(handler)
        var dirty = 0
        operation.setCallback(object : RoxOperation.OperationCallback {
            override fun onDirty(op: RoxOperation) {
                dirty++
            }
        })
        // the table's initial call sees that the filter was announced already
        handler.register(operation)
        assertEquals(1, dirty)
        // Changing the intensity fires the filter's event, and the operation is marked dirty
        // again: the count goes from 1 to 2.
        filter.filterIntensity = 0.5f
        assertEquals(2, dirty)
        handler.unregister(operation)
        // After unregister the change reaches nothing, so the count stays at 2.
        filter.filterIntensity = 0.7f
        assertEquals(2, dirty)
        // a listener may unregister itself while its event is dispatched
        var heard = 0
        handler.registerCallback(object : StateHandler.EventListener {
            override fun onEvent(event: String, isRedo: Boolean) {
                heard++
                handler.unregisterCallback(this)
            }
        }, "FilterSettings.INTENSITY")
        // The first change reaches the listener, which removes itself inside onEvent. The second
        // change finds no listener, so heard ends at 1 and not 2. Removing a listener during
        // dispatch must not break the dispatch.
        filter.filterIntensity = 0.8f
        filter.filterIntensity = 0.9f
        assertEquals(1, heard)
    }

    @Test
    fun rotationReachesTheCropOverlayThroughItsEventTable() {
        val handler = handler()
        val transform = handler[TransformSettings::class]
        var overlayInvalidated = 0
        // The lambda counts each announcement of the overlay-invalid event, whatever its event
        // name or redo flag.
        handler.registerCallback({ _, _ -> overlayInvalidated++ }, "EditorShowState.UI_OVERLAY_INVALID")
        val overlay = transform.layer
        // The transform's layer must be the crop overlay before it is attached.
        assertTrue(overlay is CropOverlayLayer)
        overlay.attachToUi()
        // Posted work from attachToUi runs here and may invalidate the overlay. The counter is
        // reset only after this, so the counts below see the rotations alone.
        shadowOf(Looper.getMainLooper()).idle()
        overlayInvalidated = 0
        transform.setOrientationAndReset(90)
        shadowOf(Looper.getMainLooper()).idle()
        // One rotation while the overlay is attached gives exactly one invalidation.
        assertEquals(1, overlayInvalidated)
        overlay.detachFromUi()
        transform.setOrientationAndReset(180)
        shadowOf(Looper.getMainLooper()).idle()
        // Once detached, the rotation to 180 adds nothing, so the count is still 1.
        assertEquals(1, overlayInvalidated)
    }

    @Test
    fun settingsListSurvivesParcel() {
        // This list is not attached to any handler. It is parcelled on its own.
        val list = SettingsList(EditorType.PESDK)
        (list.getSettings(FilterSettings::class.java) as FilterSettings).filterIntensity = 0.25f
        val parcel = Parcel.obtain()
        list.writeToParcel(parcel, 0)
        // The parcel is rewound before reading. Otherwise createFromParcel would start at the end
        // of the written data.
        parcel.setDataPosition(0)
        val restored = SettingsList.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        // Both the editor type and a changed setting must survive the round trip.
        assertEquals(EditorType.PESDK, restored.config)
        assertEquals(0.25f, (restored.getSettings(FilterSettings::class.java) as FilterSettings).filterIntensity)
        restored.release()
        list.release()
    }

    @Test
    fun undoAndRedoRestoreSettings() {
        val handler = handler()
        val filter = handler[FilterSettings::class]
        val history = handler[HistoryState::class]
        // Nothing has been saved on level 0 yet, so there is nothing to undo.
        assertFalse(history.canUndo(0))
        history.addMissingToLevel(0, FilterSettings::class.java)
        filter.filterIntensity = 0.3f
        history.saveLevelSettings(0, FilterSettings::class.java)
        filter.filterIntensity = 0.6f
        // Each save adds a snapshot, so level 0 now holds 1, then 0.3, then 0.6.
        history.saveLevelSettings(0, FilterSettings::class.java)
        assertTrue(history.canUndo(0))
        // Each undo steps back one snapshot: 0.6 goes to 0.3, then 0.3 goes to 1, the base. After
        // that, no undo is left.
        history.undo(0)
        assertEquals(0.3f, filter.filterIntensity)
        history.undo(0)
        assertEquals(1f, filter.filterIntensity)
        assertFalse(history.canUndo(0))
        // Redo walks forward again, 1 to 0.3 and then to 0.6, and after that there is no redo
        // left.
        history.redo(0)
        assertEquals(0.3f, filter.filterIntensity)
        history.redo(0)
        assertEquals(0.6f, filter.filterIntensity)
        assertFalse(history.canRedo(0))
    }

    @Test
    fun noFeatureIsLicensed() {
        for (type in EditorType.values()) {
            for (key in ConfigKey.values()) {
                // The message names the type and key of a pair that fails.
                assertFalse("$type $key", type.hasKey(key))
            }
        }
        val handler = handler()
        // With no key present, registering every config leaves the filter and transform settings
        // disabled and the main menu with no tools.
        ConfigLoader.registerAll(handler)
        assertFalse(handler[FilterSettings::class].isEnabled)
        assertFalse(handler[TransformSettings::class].isEnabled())
        assertEquals(0, handler[UiConfigMainMenu::class].toolList.size)
        // a locked layer keeps its defaults: the move is dropped
        val text = TextLayerSettings()
        handler[LayerListSettings::class].addLayer(text)
        text.applyTextTransform(0.2, 0.3, 0f, 1.0, 0.5)
        // The delta is 0.0, so normalizedX must be exactly 0.5 after the transform call.
        assertEquals(0.5, text.normalizedX, 0.0)
    }
}
