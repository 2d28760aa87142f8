/*
 * Registers how UiStateMenu reacts to two state events: a selected-layer change makes it reread
 * LayerListSettings, and a load-source change sends it back to its ground state. Both handlers
 * live in the main-thread map; the synchrony and worker maps stay empty. For events already
 * recorded when the menu state is attached, the init call posts MenuSourceTask and MenuLayerTask,
 * which do the same work, to the main thread.
 */
package menu.callbacks;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

public class LayerMenuCalls implements StateCallRegistry {
    /**
     * Keyed by event name; these maps are static and shared by every instance.
     */
    private final static TreeMap synchronyCalls = new TreeMap();
    private final static TreeMap mainThreadCalls = new TreeMap();

    static {
        mainThreadCalls.put("LayerListSettings.SELECTED_LAYER", (Call) (settings,
                                                                          object,
                                                                          initial) -> {
            LayerMenuCalls.applyLayerSelection(settings, object, initial);
        });
        mainThreadCalls.put("LoadSettings.SOURCE", (Call) (settings, object, initial) -> {
            LayerMenuCalls.applyLoadSource(settings, object, initial);
        });
    }

    private final static TreeMap workerThreadCalls = new TreeMap();
    private static Call initCall;

    static {
        initCall = (settings, object, initial) -> {
            LayerMenuCalls.initMenuState(settings, object, initial);
        };
    }

    private static void applyLayerSelection(StateAccessor settings,
                                            Object object,
                                            boolean initial) {
        UiStateMenu menuState = (UiStateMenu) object;
        // Does nothing when initial is true; the init call is what acts on events already present.
        if (!initial) {
            menuState.onLayerSettingsChanged(
                    settings.getState(LayerListSettings.class));
        }
    }

    private static void applyLoadSource(StateAccessor settings,
                                        Object object,
                                        boolean initial) {
        UiStateMenu menuState = (UiStateMenu) object;
        if (!initial) {
            menuState.returnToGround();
        }
    }

    private static void initMenuState(StateAccessor settings,
                                      Object object,
                                      boolean initial) {
        UiStateMenu menuState = (UiStateMenu) object;
        // Posted to the main thread, like the handlers in the main-thread map. The source check
        // comes first, so its task is posted before the layer task.
        if (settings.hasEvent("LoadSettings.SOURCE")) {
            MenuSourceTask task = new MenuSourceTask(menuState);
            ThreadUtils.runOnMainThread(task);
        }
        if (settings.hasEvent("LayerListSettings.SELECTED_LAYER")) {
            MenuLayerTask task = new MenuLayerTask(menuState, settings);
            ThreadUtils.runOnMainThread(task);
        }
    }

    @Override
    public Call getInitCall() {
        return initCall;
    }

    @Override
    public Map getMainThreadCalls() {
        return mainThreadCalls;
    }

    @Override
    public Map getSynchronyCalls() {
        return synchronyCalls;
    }

    @Override
    public Map getWorkerThreadCalls() {
        return workerThreadCalls;
    }
}
