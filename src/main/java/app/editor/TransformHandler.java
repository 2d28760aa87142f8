/*
 * Routes two state events to a TextLayerRenderer. TransformSettings.HORIZONTAL_FLIP passes the
 * transform settings to syncHorizontalFlip, and EditorShowState.TRANSFORMATION rebinds the show
 * state. The flip is registered as a synchronous call and the transformation as a main-thread
 * call; the getters return those static maps themselves. The init call follows the same split: it
 * posts the transformation through a TransformRunnable to ThreadUtils.runOnMainThread but applies
 * the flip directly.
 */
package app.editor;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

public class TransformHandler implements StateCallRegistry {

    // <editor-fold defaultstate="collapsed" desc="---- builder ----">
    private static final TreeMap synchronyCalls = new TreeMap();
    private static final TreeMap mainThreadCalls = new TreeMap();
    /**
     * No entries are ever added, so no worker-thread handlers exist for this registry.
     */
    private static final TreeMap workerThreadCalls = new TreeMap();

    static {
        synchronyCalls.put(
                "TransformSettings.HORIZONTAL_FLIP",
                (StateCallRegistry.Call) (call, callTarget, isThreaded) -> applyFlip(call, callTarget, isThreaded)
        );
        mainThreadCalls.put(
                "EditorShowState.TRANSFORMATION",
                (StateCallRegistry.Call) (call, callTarget, isThreaded) -> applyTransformation(call, callTarget, isThreaded)
        );
    }

    private static void applyFlip(final StateAccessor call, final Object callTarget, final boolean isThreaded) {
        ((TextLayerRenderer) callTarget).syncHorizontalFlip(
                (TransformSettings) call.getState(TransformSettings.class)
        );
    }

    private static void applyTransformation(final StateAccessor call, final Object callTarget, final boolean isThreaded) {
        ((TextLayerRenderer) callTarget).bindShowState(
                (EditorShowState) call.getState(EditorShowState.class)
        );
    }

    /**
     * The init call gives the accessor itself to the runnable, so EditorShowState is read only
     * when the runnable executes.
     */
    private static StateCallRegistry.Call initCall = (call, callTarget, isThreaded) -> applyTransformAll(call, callTarget, isThreaded);

    private static void applyTransformAll(final StateAccessor call, final Object callTarget, final boolean isThreaded) {

        // Every handler here casts its target, so any target other than a TextLayerRenderer raises
        // ClassCastException.
        TextLayerRenderer target = ((TextLayerRenderer) callTarget);

        if (call.hasEvent("EditorShowState.TRANSFORMATION")) {
            ThreadUtils.runOnMainThread(
                    new TransformRunnable(
                            target, call
                    )
            );
        }
        // The flip test is independent of the transformation test, so a call carrying both events
        // runs both.
        if (call.hasEvent("TransformSettings.HORIZONTAL_FLIP")) {
            target.syncHorizontalFlip(
                    (TransformSettings) call.getState(TransformSettings.class)
            );
        }
    }

    // </editor-fold desc="---- builder ----">


    @Override
    public StateCallRegistry.Call getInitCall() {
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
