/*
 * Routes events to a VideoCompositionSettings target in two steps. LoadSettings.SOURCE, from the
 * synchronous map, only marks a reload as pending; LoadState.SOURCE_INFO, from the main-thread
 * map, reloads the parts. The init call repeats both for the events the accessor reports, marking
 * first and posting the reload to the main thread through VideoCompositionRedrawTask, with the
 * same order and threads as the live handlers.
 */
package ly.img.android.pesdk.backend.model.state;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.utils.ThreadUtils;

public class VideoCompositionCallRegistry implements StateCallRegistry {

    private static final TreeMap synchronyCalls = new TreeMap();
    private static final TreeMap mainThreadCalls = new TreeMap();
    private static final TreeMap workerThreadCalls = new TreeMap();

    private static Call initCall = new Call() {
        public void call(StateAccessor accessor, Object target, boolean isInit) {
            VideoCompositionCallRegistry.initVideoComposition(accessor, target, isInit);
        }
    };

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



    static {
        synchronyCalls.put("LoadSettings.SOURCE", new Call() {
            public void call(StateAccessor accessor, Object target, boolean isInit) {
                applySourceSettings(accessor, target, isInit);
            }
        });

        mainThreadCalls.put("LoadState.SOURCE_INFO", new Call() {
            public void call(StateAccessor accessor, Object target, boolean isInit) {
                applySourceInfo(accessor, target, isInit);
            }
        });


    }

    private static void applySourceSettings(StateAccessor stateAccessor, Object target, boolean isInit) {
        VideoCompositionSettings stateModel = (VideoCompositionSettings) target;
        // Only flags the change here; reloadParts runs when SOURCE_INFO is handled.
        stateModel.markPendingReload();
    }

    private static void applySourceInfo(StateAccessor stateAccessor, Object target, boolean isInit) {
        VideoCompositionSettings stateModel = (VideoCompositionSettings) target;
        stateModel.reloadParts();
    }

    private static void initVideoComposition(StateAccessor stateAccessor, Object target, boolean isInit) {
        VideoCompositionSettings stateModel = (VideoCompositionSettings) target;
        if (stateAccessor.hasEvent("LoadSettings.SOURCE")) {
            stateModel.markPendingReload();
        }
        if (stateAccessor.hasEvent("LoadState.SOURCE_INFO")) {
            // Posted instead of called directly, so the reload stays on the main thread, as with
            // the SOURCE_INFO handler.
            ThreadUtils.runOnMainThread(new VideoCompositionRedrawTask(stateModel));
        }
    }
}
