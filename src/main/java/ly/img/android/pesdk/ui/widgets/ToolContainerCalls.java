package ly.img.android.pesdk.ui.widgets;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * ToolContainer
 *
 * Inside this class the Method calls from
 * the StateHandler for the ToolContainer are handled
 */
public class ToolContainerCalls implements StateCallRegistry {

    // Method handler sections
    private final static TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
    /**
     * synchronyCalls and workerThreadCalls stay empty here. Each getter returns the same static
     * map rather than a copy.
     */
    private final static TreeMap<String, Call> mainThreadCalls = new TreeMap<String, Call>();
    private final static TreeMap<String, Call> workerThreadCalls = new TreeMap<String, Call>();

    private static Call initCall;

    static {
        // The key must match the name tested with hasEvent in scheduleToolStackUpdate, or the two
        // paths drift apart.
        mainThreadCalls.put("UiStateMenu.TOOL_STACK_CHANGED", new Call() {
            @Override
            public void call(StateAccessor event, Object object, boolean isFirstCall) {
                applyToolStack(event, object, isFirstCall);
            }
        });

        // The init call never touches the view. When TOOL_STACK_CHANGED is marked changed, it
        // posts a ToolContainerTask so that applyToolStack runs on the main thread.
        initCall = new StateCallRegistry.Call() {
            @Override
            public void call(StateAccessor event, Object object, boolean isFirstCall) {
                scheduleToolStackUpdate(event, object, isFirstCall);
            }
        };
    }

    /**
     * Apply a tool stack update by given event
     */
    private static void applyToolStack(StateAccessor event, Object object, boolean isFirstCall) {
        ToolContainer toolContainer = (ToolContainer) object;
        // The first call does not apply the stack; only later TOOL_STACK_CHANGED events reach
        // applyToolStack here.
        if (isFirstCall) {
            return;
        }
        toolContainer.applyToolStack(event.getState(UiStateMenu.class));
    }

    /**
     * Check for a tool stack update and schedule the changes to main thread
     */
    private static void scheduleToolStackUpdate(StateAccessor event, Object object, boolean isFirstCall) {
        ToolContainer toolContainer = (ToolContainer) object;
        // isFirstCall is not checked on this path, so a changed stack is posted even on the first
        // call.
        if (event.hasEvent("UiStateMenu.TOOL_STACK_CHANGED")) {
            ThreadUtils.runOnMainThread(new ToolContainerTask(toolContainer, event));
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
