/*
 * Registers how a UiState follows the menu: on UiStateMenu.TOOL_STACK_CHANGED it is handed the
 * current UiStateMenu. The handler sits in the synchrony map; the main-thread and worker maps stay
 * empty. Unlike the layer menu registry, the init call applies an already recorded event directly
 * on the calling thread instead of posting it.
 */
package menu.callbacks;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

public class ToolStackCalls implements StateCallRegistry {
    private final static TreeMap synchronyCalls = new TreeMap();

    static {
        synchronyCalls.put("UiStateMenu.TOOL_STACK_CHANGED",
                           (Call) (settings, object, initial) -> {
                               ToolStackCalls.applyToolStack(settings, object, initial);
        });
    }

    private final static TreeMap mainThreadCalls = new TreeMap();
    private final static TreeMap workerThreadCalls = new TreeMap();
    private static Call initCall;

    static {
        initCall = (settings, object, initial) -> {
            ToolStackCalls.initToolStack(settings, object, initial);
        };
    }

    private static void applyToolStack(StateAccessor settings,
                                       Object object,
                                       boolean initial) {
        UiState menuState = (UiState) object;
        // Skipped on initial delivery; initToolStack sets the menu state when the event is already
        // present.
        if (!initial) {
            menuState.setMenuState(
                    settings.getState(UiStateMenu.class));
        }
    }

    private static void initToolStack(StateAccessor settings,
                                      Object object,
                                      boolean initial) {
        UiState menuState = (UiState) object;
        if (settings.hasEvent("UiStateMenu.TOOL_STACK_CHANGED")) {
            menuState.setMenuState(
                    settings.getState(UiStateMenu.class));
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
