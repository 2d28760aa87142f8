/*
 * Connects state events to an AcceptButton: source info changes set its visibility from the
 * LoadState, and entering or leaving a tool schedules a delayed refreshState. Main-thread handlers
 * react to each event name directly. The init call tests the same names with hasEvent and posts
 * AcceptLoadStateTask or AcceptRefreshTask to the main thread. Every refresh goes through the
 * shared acceptRefreshCall, scheduled on the accessor with a delay of 30. The synchrony and worker
 * thread maps stay empty.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * AcceptButton
 *
 * Inside this class the Method calls from
 * the StateHandler for the AcceptButton are handled
 */
public class AcceptButtonCalls implements StateCallRegistry {

    // Method handler sections
    private final static TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
    private final static TreeMap<String, Call> mainThreadCalls = new TreeMap<String, Call>();
    /**
     * Left empty: no handler for this button runs on a worker thread.
     */
    private final static TreeMap<String, Call> workerThreadCalls = new TreeMap<String, Call>();

    private static Call initCall;

    static {
        // The four keys here must match the names tested with hasEvent in dispatchAcceptChanges,
        // or the two paths handle different events.
        mainThreadCalls.put("LoadState.SOURCE_INFO", new Call() {
            @Override
            public void call(StateAccessor event, Object object, boolean isFirstCall) {
                onLoadStateChanged(event, object, isFirstCall);
            }
        });
        // The three tool events share one effect: each only schedules acceptRefreshCall rather
        // than refreshing at once.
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
                dispatchAcceptChanges(event, object, isFirstCall);
            }
        };
    }

    /**
     * Shared by the three tool handlers and AcceptRefreshTask, so every refresh path ends in
     * refreshState; it is package visible for that task.
     */
    static final StateAccessor.Callback acceptRefreshCall = new StateAccessor.Callback() {
        @Override
        public void call(StateAccessor event, Object context) {
            refreshAcceptButton(event, context);
        }
    };

    private static void refreshAcceptButton(StateAccessor event, Object context) {
        AcceptButton acceptButton = (AcceptButton) context;
        acceptButton.refreshState();
    }

    /**
     * Hide the Button while the source is loading
     */
    private static void onLoadStateChanged(StateAccessor event, Object object, boolean isFirstCall) {
        AcceptButton acceptButton = (AcceptButton) object;
        // The LoadState is read from the accessor that raised the event and passed on as is.
        LoadState loadState = event.getState(LoadState.class);
        acceptButton.onLoadStateChanged(loadState);
    }

    /**
     * @see AcceptButton#refreshState()
     * The refresh is scheduled with a delay.
     */
    private static void onEnterTool(StateAccessor event, Object object, boolean isFirstCall) {
        // The button is passed as the callback context, which refreshAcceptButton casts back to
        // AcceptButton.
        event.scheduleCall(30, object, acceptRefreshCall);
    }

    /**
     * @see AcceptButton#refreshState()
     * The refresh is scheduled with a delay.
     */
    private static void onLeaveAndRevertTool(StateAccessor event, Object object, boolean isFirstCall) {
        event.scheduleCall(30, object, acceptRefreshCall);
    }

    /**
     * @see AcceptButton#refreshState()
     * The refresh is scheduled with a delay.
     */
    private static void onLeaveTool(StateAccessor event, Object object, boolean isFirstCall) {
        event.scheduleCall(30, object, acceptRefreshCall);
    }


    /**
     * Posts the pending updates of the AcceptButton to the main thread
     */
    private static void dispatchAcceptChanges(StateAccessor event, Object object, boolean isFirstCall) {
        AcceptButton acceptButton = (AcceptButton) object;

        // A load state change is applied directly by the posted task. The tool changes below only
        // post a task that schedules the delayed refresh.
        if (event.hasEvent("LoadState.SOURCE_INFO")) {
            ThreadUtils.runOnMainThread(new AcceptLoadStateTask(acceptButton, event));
        }
        // Any mix of the three tool events posts just one AcceptRefreshTask.
        if (event.hasEvent("UiStateMenu.ENTER_TOOL") || event.hasEvent("UiStateMenu.LEAVE_TOOL") || event.hasEvent("UiStateMenu.LEAVE_AND_REVERT_TOOL")) {
            ThreadUtils.runOnMainThread(new AcceptRefreshTask(event, acceptButton));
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
