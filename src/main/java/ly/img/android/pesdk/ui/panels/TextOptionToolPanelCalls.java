package ly.img.android.pesdk.ui.panels;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * TextOptionToolPanel
 *
 * Inside this class the Method calls from
 * the StateHandler for the TextOptionToolPanel are handled: a change of the tool stack saves the
 * panel's state when it is the current tool again and shows its quick options only while it is on
 * top, the history enables undo and redo, and a change of the layers or their commit updates the
 * commit toggle.
 */
public class TextOptionToolPanelCalls implements StateCallRegistry {
    /**
     * Keyed by event name. The synchrony and worker tables stay empty, so every call runs on the
     * main thread.
     */
    private final static TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
    private final static TreeMap<String, Call> mainThreadCalls = new TreeMap<String, Call>();
    private final static TreeMap<String, Call> workerThreadCalls = new TreeMap<String, Call>();
    /**
     * HISTORY_CREATED is listed as well as UNDO and REDO, so a newly recorded step also updates
     * undo and redo.
     */
    private final static String[] historyEvents = {"HistoryState.HISTORY_CREATED", "HistoryState.UNDO", "HistoryState.REDO"};
    private final static String[] layerEvents = {"LayerListSettings.SELECTED_LAYER", "LayerListSettings.LAYER_COMMITTED"};
    // Not TOOL_STACK_CHANGED: the panel is shown (and registered) while that event is dispatched.
    private final static String[] toolEvents = {"UiStateMenu.ENTER_TOOL", "UiStateMenu.LEAVE_TOOL", "UiStateMenu.LEAVE_AND_REVERT_TOOL"};
    /**
     * Set in the static block, after the tables are filled.
     */
    private static Call initCall;

    static {
        for (String event : toolEvents) {
            // Each tool event saves first and only then updates the quick options, both with the
            // same UiStateMenu.
            mainThreadCalls.put(event, (accessor, panel, isInit) -> {
                UiStateMenu menu = accessor.getState(UiStateMenu.class);
                ((TextOptionToolPanel) panel).saveOnToolChange(menu);
                ((TextOptionToolPanel) panel).updateQuickOptionVisibility(menu);
            });
        }
        for (String event : historyEvents) {
            // Each history event hands the current HistoryState to the panel.
            mainThreadCalls.put(event, (accessor, panel, isInit) ->
                    ((TextOptionToolPanel) panel).updateHistoryEntries(accessor.getState(HistoryState.class)));
        }
        for (String event : layerEvents) {
            // Selecting or committing a layer re-evaluates the commit toggle.
            mainThreadCalls.put(event, (accessor, panel, isInit) -> ((TextOptionToolPanel) panel).updateSettingToggle());
        }
        // The init call brings the quick options up to date on the main thread.
        initCall = (accessor, object, isInit) -> {
            TextOptionToolPanel panel = (TextOptionToolPanel) object;
            // The init call can come from any thread, and views may only be touched on the main
            // thread, so both updates are posted there together.
            ThreadUtils.runOnMainThread(() -> {
                panel.updateHistoryEntries(accessor.getState(HistoryState.class));
                panel.updateSettingToggle();
            });
        };
    }

    @Override
    public Call getInitCall() {
        return initCall;
    }

    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }
}
