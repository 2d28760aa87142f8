/*
 * Routes three state events to a CropOverlayLayer. EditorShowState.TRANSFORMATION rebinds the
 * layer's show state, TransformSettings.ASPECT triggers onFrameChanged, and
 * TransformSettings.ROTATION triggers a redraw. The static maps key each event name to its handler
 * and are split into a synchronous group and a main-thread group. The getters return those same
 * map objects. The init call covers all three events at once, testing each with hasEvent. It
 * applies the transformation directly but posts aspect and rotation through runnables to
 * ThreadUtils.runOnMainThread, which matches the group each event is registered in.
 */
package app.editor;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class AspectRotationHandler implements StateCallRegistry {

    // <editor-fold defaultstate="collapsed" desc="---- builder ----">
    private static final TreeMap synchronyCalls = new TreeMap();
    private static final TreeMap mainThreadCalls = new TreeMap();
    /**
     * No entries are ever added here, so getWorkerThreadCalls returns an empty map.
     */
    private static final TreeMap workerThreadCalls = new TreeMap();

    static {
        synchronyCalls.put(
                "EditorShowState.TRANSFORMATION",
                (StateCallRegistry.Call) (call, callTarget, isThreaded) -> applyTransformation(call, callTarget, isThreaded)
        );
        mainThreadCalls.put(
                "TransformSettings.ASPECT",
                (StateCallRegistry.Call) (call, callTarget, isThreaded) -> applyAspect(call, callTarget, isThreaded)
        );
        mainThreadCalls.put(
                "TransformSettings.ROTATION",
                (StateCallRegistry.Call) (call, callTarget, isThreaded) -> applyRotation(call, callTarget, isThreaded)
        );
    }

    private static void applyTransformation(final StateAccessor call, final Object callTarget, final boolean isThreaded) {
        ((CropOverlayLayer) callTarget).bindShowState(
                (EditorShowState) call.getState(EditorShowState.class)
        );
    }

    private static void applyAspect(final StateAccessor call, final Object callTarget, final boolean isThreaded) {
        ((CropOverlayLayer) callTarget).onFrameChanged();
    }

    private static void applyRotation(final StateAccessor call, final Object callTarget, final boolean isThreaded) {
        ((CropOverlayLayer) callTarget).refreshLayer();
    }

    /**
     * Used for the initial dispatch, when one call may carry several events. Each event is tested
     * on its own, so any subset of the three can run.
     */
    private static StateCallRegistry.Call initCall = (call, callTarget, isThreaded) -> applyAll(call, callTarget, isThreaded);

    private static void applyAll(final StateAccessor call, final Object object, final boolean isThreaded) {

        // Every handler here casts its target, so attaching this registry to anything but a
        // CropOverlayLayer raises ClassCastException.
        CropOverlayLayer target = ((CropOverlayLayer) object);

        if (call.hasEvent("EditorShowState.TRANSFORMATION")) {
            target.bindShowState(
                    (EditorShowState) call.getState(EditorShowState.class)
            );
        }
        if (call.hasEvent("TransformSettings.ASPECT")) {
            // A fresh runnable is built for each call, and it captures only the target.
            // onFrameChanged therefore reads the layer's state when the runnable executes.
            ThreadUtils.runOnMainThread(new AspectRunnable(
                    target
            ));
        }
        if (call.hasEvent("TransformSettings.ROTATION")) {
            ThreadUtils.runOnMainThread(new RotationRunnable(
                    target
            ));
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
