package menu.callbacks;

import core.EventCallHolder;
import core.StateHandler;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

/**
 * Forwards tool stack changes to a UiState. The callback sits in the synchrony map, so it is never
 * posted to another thread, unlike LayerMenuCalls.
 */
public class ToolStackCalls implements EventCallHolder {
    private final static TreeMap synchronyCalls = new TreeMap();

    static {
        synchronyCalls.put("UiStateMenu.TOOL_STACK_CHANGED",
                           (EventCall) (settings, object, initial) -> {
                               ToolStackCalls.applyToolStack(settings, object, initial);
        });
    }

    private final static TreeMap mainThreadCalls = new TreeMap();
    private final static TreeMap workerThreadCalls = new TreeMap();
    private static EventCall initCall;

    static {
        initCall = (settings, object, initial) -> {
            ToolStackCalls.initToolStack(settings, object, initial);
        };
    }

    /**
     * Skipped on the initial call because initToolStack already delivers the pending change.
     */
    private static void applyToolStack(StateHandler settings,
                                       Object object,
                                       boolean initial) {
        UiState menuState = (UiState) object;
        if (!initial) {
            menuState.onToolStackChanged(
                    (UiStateMenu) settings.getModel(UiStateMenu.class));
        }
    }

    /**
     * On attach, calls onToolStackChanged directly, without posting, and only if a tool stack
     * change event is already pending.
     */
    private static void initToolStack(StateHandler settings,
                                      Object object,
                                      boolean initial) {
        UiState menuState = (UiState) object;
        if (settings.hasEvent("UiStateMenu.TOOL_STACK_CHANGED")) {
            menuState.onToolStackChanged(
                    (UiStateMenu) settings.getModel(UiStateMenu.class));
        }
    }

    @Override
    public EventCall getInitCall() {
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
