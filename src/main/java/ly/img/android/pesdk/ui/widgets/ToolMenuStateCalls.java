/*
 * Event registry that connects UiStateMenu tool events to title updates on an ImgLyTitleBar
 * listener. Entering a tool calls applyTitleFromState. Leaving a tool, with or without revert,
 * calls applyTitleFromStateReverse. All three entries are in the static main-thread map; the
 * synchrony and worker maps stay empty. The init call checks the events already on the accessor
 * and posts the matching tasks to the main thread.
 */
package ly.img.android.pesdk.ui.widgets;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.utils.ThreadUtils;

public class ToolMenuStateCalls implements StateCallRegistry {
    private static final TreeMap synchronyCalls = new TreeMap();
    private static final TreeMap mainThreadCalls = new TreeMap();
    private static final TreeMap workerThreadCalls = new TreeMap();
    private static StateCallRegistry.Call initCall;

    private static void onEnterTool(StateAccessor bus, ImgLyTitleBar listener, boolean isResultCallback) {
        listener.applyTitleFromState();
    }

    private static void onLeaveAndRevertTool(StateAccessor bus, ImgLyTitleBar listener, boolean isResultCallback) {
        listener.applyTitleFromStateReverse();
    }

    private static void onLeaveTool(StateAccessor bus, ImgLyTitleBar listener, boolean isResultCallback) {
        listener.applyTitleFromStateReverse();
    }

    /**
     * When both leave events are present, only one leave task is posted. When enter and leave are
     * both present, the enter task is posted first.
     */
    private static void dispatchUiStateCalls(StateAccessor bus, ImgLyTitleBar listener, boolean isResultCallback) {
        if (bus.hasEvent("UiStateMenu.ENTER_TOOL")) {
            ThreadUtils.runOnMainThread(new ImgLyTitleBarEnterToolTask(listener));
        }
        if (bus.hasEvent("UiStateMenu.LEAVE_TOOL") || bus.hasEvent("UiStateMenu.LEAVE_AND_REVERT_TOOL")) {
            ThreadUtils.runOnMainThread(new ImgLyTitleBarLeaveToolTask(listener));
        }
    }

    static {
        // Each entry casts the listener to ImgLyTitleBar, so only that listener type works with
        // this registry.
        mainThreadCalls.put("UiStateMenu.ENTER_TOOL", (StateCallRegistry.Call) (bus, listener, isResultCallback) -> onEnterTool(bus, (ImgLyTitleBar) listener, isResultCallback));
        mainThreadCalls.put("UiStateMenu.LEAVE_AND_REVERT_TOOL", (StateCallRegistry.Call) (bus, listener, isResultCallback) -> onLeaveAndRevertTool(bus, (ImgLyTitleBar) listener, isResultCallback));
        mainThreadCalls.put("UiStateMenu.LEAVE_TOOL", (StateCallRegistry.Call) (bus, listener, isResultCallback) -> onLeaveTool(bus, (ImgLyTitleBar) listener, isResultCallback));
        initCall = (bus, listener, isResultCallback) -> dispatchUiStateCalls(bus, (ImgLyTitleBar) listener, isResultCallback);
    }

    @Override
    public Map getSynchronyCalls() {
        return synchronyCalls;
    }

    @Override
    public StateCallRegistry.Call getInitCall() {
        return initCall;
    }

    @Override
    public Map getMainThreadCalls() {
        return mainThreadCalls;
    }

    @Override
    public Map getWorkerThreadCalls() {
        return workerThreadCalls;
    }
}
