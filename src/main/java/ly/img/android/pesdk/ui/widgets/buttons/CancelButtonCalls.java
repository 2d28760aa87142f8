/*
 * Connects tool events to a CancelButton: entering a tool, leaving it, or leaving and reverting it
 * all schedule a delayed updateVisibility. The main-thread handlers react to each event name
 * directly. The init call checks the same three names with hasEvent and posts a CancelRefreshTask
 * to the main thread. Both paths end in the shared cancelRefreshCall, scheduled on the accessor
 * with a delay of 30. Unlike AcceptButtonCalls, no load state event is handled here.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * CancelButton
 *
 * Inside this class the Method calls from
 * the StateHandler for the CancelButton are handled
 */
public class CancelButtonCalls implements StateCallRegistry {

    // Method handler sections
    private final static TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
    private final static TreeMap<String, Call> mainThreadCalls = new TreeMap<String, Call>();
    /**
     * Left empty, as is synchronyCalls, so the only keyed handlers are the main-thread ones.
     */
    private final static TreeMap<String, Call> workerThreadCalls = new TreeMap<String, Call>();

    /**
     * Assigned once in the static block; getInitCall returns it.
     */
    private static Call initCall;

    static {
        // The three keys must match the names tested with hasEvent in dispatchCancelChanges, or
        // the two paths react to different events.
        mainThreadCalls.put("UiStateMenu.ENTER_TOOL", new Call() {
            @Override
            public void call(StateAccessor event, Object object, boolean isFirstCall) {
                onEnterTool(event, object, isFirstCall);
            }
        });
        mainThreadCalls.put("UiStateMenu.LEAVE_AND_REVERT_TOOL", new Call() {
            @Override
            public void call(StateAccessor event, Object object, boolean isFirstCall) {
                onLeaveAndRevertTool(event, object, isFirstCall);
            }
        });
        mainThreadCalls.put("UiStateMenu.LEAVE_TOOL", new Call() {
            @Override
            public void call(StateAccessor event, Object object, boolean isFirstCall) {
                onLeaveTool(event, object, isFirstCall);
            }
        });

        initCall = new StateCallRegistry.Call() {
            @Override
            public void call(StateAccessor event, Object object, boolean isFirstCall) {
                dispatchCancelChanges(event, object, isFirstCall);
            }
        };
    }

    /**
     * Package visible so CancelRefreshTask can schedule the same refresh that the handlers below
     * use.
     */
    static final StateAccessor.Callback cancelRefreshCall = new StateAccessor.Callback() {
        @Override
        public void call(StateAccessor event, Object context) {
            refreshCancelButton(event, context);
        }
    };

    private static void refreshCancelButton(StateAccessor event, Object context) {
        CancelButton cancelButton = (CancelButton) context;
        // Visibility is the only thing refreshed; the icon set in setupButton never changes.
        cancelButton.updateVisibility();
    }

    /**
     * @see CancelButton#updateVisibility()
     * The refresh is scheduled with a delay.
     */
    private static void onEnterTool(StateAccessor event, Object object, boolean isFirstCall) {
        // The button travels as the callback context and is cast back in refreshCancelButton.
        event.scheduleCall(30, object, cancelRefreshCall);
    }

    /**
     * @see CancelButton#updateVisibility()
     * The refresh is scheduled with a delay.
     */
    private static void onLeaveAndRevertTool(StateAccessor event, Object object, boolean isFirstCall) {
        event.scheduleCall(30, object, cancelRefreshCall);
    }

    /**
     * @see CancelButton#updateVisibility()
     * The refresh is scheduled with a delay.
     */
    private static void onLeaveTool(StateAccessor event, Object object, boolean isFirstCall) {
        event.scheduleCall(30, object, cancelRefreshCall);
    }


    /**
     * Posts the pending updates of the CancelButton to the main thread
     */
    private static void dispatchCancelChanges(StateAccessor event, Object object, boolean isFirstCall) {
        CancelButton cancelButton = (CancelButton) object;

        // Any mix of the three events posts just one task.
        if (event.hasEvent("UiStateMenu.ENTER_TOOL") || event.hasEvent("UiStateMenu.LEAVE_TOOL") || event.hasEvent("UiStateMenu.LEAVE_AND_REVERT_TOOL")) {
            ThreadUtils.runOnMainThread(new CancelRefreshTask(event, cancelButton));
        }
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
