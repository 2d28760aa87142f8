/*
 * Event registry that connects ProgressState events to an EditorRootView listener. Export start
 * and finish go to onExportStateChanged, and loading start and finish go to onLoadingStateChanged.
 * All four entries are in the main-thread map, and the synchrony and worker maps stay empty. The
 * maps and the init call are static and filled once when the class loads, so every instance
 * returns the same shared objects. The init call looks at events already on the accessor and posts
 * matching tasks to the main thread.
 */
package ly.img.android.pesdk.ui.widgets;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class EditorRootProgressCalls implements StateCallRegistry {
    /**
     * The TreeMap is keyed by event name and keeps its keys sorted. Nothing is added to it here.
     */
    private static final TreeMap synchronyCalls = new TreeMap();
    private static final TreeMap mainThreadCalls = new TreeMap();
    private static final TreeMap workerThreadCalls = new TreeMap();
    private static StateCallRegistry.Call initCall;

    private static void onExportFinish(StateAccessor bus, EditorRootView listener, boolean isResultCallback) {
        listener.onExportStateChanged(bus.getState(ProgressState.class));
    }

    private static void onExportStart(StateAccessor bus, EditorRootView listener, boolean isResultCallback) {
        listener.onExportStateChanged(bus.getState(ProgressState.class));
    }

    private static void onLoadingFinish(StateAccessor bus, EditorRootView listener, boolean isResultCallback) {
        listener.onLoadingStateChanged(bus.getState(ProgressState.class));
    }

    private static void onLoadingStart(StateAccessor bus, EditorRootView listener, boolean isResultCallback) {
        listener.onLoadingStateChanged(bus.getState(ProgressState.class));
    }

    /**
     * Start and finish of one kind share one task, so when both are present only one task is
     * posted for that kind. An export task is posted before a loading task when both kinds are
     * present.
     */
    private static void dispatchProgressCalls(StateAccessor bus, EditorRootView listener, boolean isResultCallback) {
        if (bus.hasEvent("ProgressState.EXPORT_START") || bus.hasEvent("ProgressState.EXPORT_FINISH")) {
            ThreadUtils.runOnMainThread(new EditorRootExportTask(listener, bus));
        }
        if (bus.hasEvent("ProgressState.LOADING_START") || bus.hasEvent("ProgressState.LOADING_FINISH")) {
            ThreadUtils.runOnMainThread(new EditorRootLoadingTask(listener, bus));
        }
    }

    static {
        // Each lambda casts the generic listener to EditorRootView, so firing these calls on a
        // listener of any other type throws ClassCastException.
        mainThreadCalls.put("ProgressState.EXPORT_FINISH", (StateCallRegistry.Call) (bus, listener, isResultCallback) -> onExportFinish(bus, (EditorRootView) listener, isResultCallback));
        mainThreadCalls.put("ProgressState.EXPORT_START", (StateCallRegistry.Call) (bus, listener, isResultCallback) -> onExportStart(bus, (EditorRootView) listener, isResultCallback));
        mainThreadCalls.put("ProgressState.LOADING_FINISH", (StateCallRegistry.Call) (bus, listener, isResultCallback) -> onLoadingFinish(bus, (EditorRootView) listener, isResultCallback));
        mainThreadCalls.put("ProgressState.LOADING_START", (StateCallRegistry.Call) (bus, listener, isResultCallback) -> onLoadingStart(bus, (EditorRootView) listener, isResultCallback));
        // The init call goes through dispatchProgressCalls, which posts tasks, instead of calling
        // the view directly like the map entries do.
        initCall = (bus, listener, isResultCallback) -> dispatchProgressCalls(bus, (EditorRootView) listener, isResultCallback);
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
