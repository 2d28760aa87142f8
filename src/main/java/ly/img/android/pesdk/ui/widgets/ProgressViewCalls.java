/*
 * Event registry that connects ProgressState events to a ProgressView listener. Export and loading
 * start and finish all go to onProgressStateChanged. Export progress goes to
 * onExportProgressChanged. The static main-thread map holds the five entries, and the synchrony
 * and worker maps stay empty. The init call checks the events already on the accessor and posts at
 * most one state task and one progress task to the main thread.
 */
package ly.img.android.pesdk.ui.widgets;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class ProgressViewCalls implements StateCallRegistry {
  private static final TreeMap synchronyCalls = new TreeMap();
  private static final TreeMap mainThreadCalls = new TreeMap();
  private static final TreeMap workerThreadCalls = new TreeMap();
  private static StateCallRegistry.Call initCall;

  private static void onExportFinish(StateAccessor bus, ProgressView listener, boolean isResultCallback) {
    listener.onProgressStateChanged(bus.getState(ProgressState.class));
  }

  private static void onExportProgress(StateAccessor bus, ProgressView listener, boolean isResultCallback) {
    listener.onExportProgressChanged(bus.getState(ProgressState.class));
  }

  private static void onExportStart(StateAccessor bus, ProgressView listener, boolean isResultCallback) {
    listener.onProgressStateChanged(bus.getState(ProgressState.class));
  }

  private static void onLoadingFinish(StateAccessor bus, ProgressView listener, boolean isResultCallback) {
    listener.onProgressStateChanged(bus.getState(ProgressState.class));
  }

  private static void onLoadingStart(StateAccessor bus, ProgressView listener, boolean isResultCallback) {
    listener.onProgressStateChanged(bus.getState(ProgressState.class));
  }

  private static void dispatchProgressCalls(StateAccessor bus, ProgressView listener, boolean isResultCallback) {
    // Any mix of the four start and finish events posts one state task, because they all end in
    // the same view callback.
    if (bus.hasEvent("ProgressState.EXPORT_START") || bus.hasEvent("ProgressState.EXPORT_FINISH") || bus.hasEvent("ProgressState.LOADING_START") || bus.hasEvent("ProgressState.LOADING_FINISH")) {
      ThreadUtils.runOnMainThread(new ProgressViewStateTask(listener, bus));
    }
    // Progress is checked on its own. An accessor carrying both a start event and a progress event
    // gets the state task posted first, then the progress task.
    if (bus.hasEvent("ProgressState.EXPORT_PROGRESS")) {
      ThreadUtils.runOnMainThread(new ProgressViewProgressTask(listener, bus));
    }
  }

  static {
    // The listener is cast to ProgressView, so these calls only work for that listener type.
    mainThreadCalls.put("ProgressState.EXPORT_FINISH", (StateCallRegistry.Call) (bus, listener, isResultCallback) -> onExportFinish(bus, (ProgressView) listener, isResultCallback));
    // This is the only entry that goes to the progress callback instead of the state callback.
    mainThreadCalls.put("ProgressState.EXPORT_PROGRESS", (StateCallRegistry.Call) (bus, listener, isResultCallback) -> onExportProgress(bus, (ProgressView) listener, isResultCallback));
    mainThreadCalls.put("ProgressState.EXPORT_START", (StateCallRegistry.Call) (bus, listener, isResultCallback) -> onExportStart(bus, (ProgressView) listener, isResultCallback));
    mainThreadCalls.put("ProgressState.LOADING_FINISH", (StateCallRegistry.Call) (bus, listener, isResultCallback) -> onLoadingFinish(bus, (ProgressView) listener, isResultCallback));
    mainThreadCalls.put("ProgressState.LOADING_START", (StateCallRegistry.Call) (bus, listener, isResultCallback) -> onLoadingStart(bus, (ProgressView) listener, isResultCallback));
    initCall = (bus, listener, isResultCallback) -> dispatchProgressCalls(bus, (ProgressView) listener, isResultCallback);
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
