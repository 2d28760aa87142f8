package app.editor;

import app.calls.CallProvider;
import app.calls.CallState;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Routes crop-related events to a CropOverlayLayer; aspect and rotation updates must run on the
 * main thread.
 */
public class AspectRotationHandler implements CallProvider {

    // <editor-fold defaultstate="collapsed" desc="---- builder ----">
    private static final TreeMap synchronyCalls = new TreeMap();
    private static final TreeMap mainThreadCalls = new TreeMap();
    private static final TreeMap workerThreadCalls = new TreeMap();

    static {
        synchronyCalls.put(
                "EditorShowState.TRANSFORMATION",
                (CallHandler) (call, callTarget, isThreaded) -> applyTransformation(call, callTarget, isThreaded)
        );
        mainThreadCalls.put(
                "TransformSettings.ASPECT",
                (CallHandler) (call, callTarget, isThreaded) -> applyAspect(call, callTarget, isThreaded)
        );
        mainThreadCalls.put(
                "TransformSettings.ROTATION",
                (CallHandler) (call, callTarget, isThreaded) -> applyRotation(call, callTarget, isThreaded)
        );
    }

    private static void applyTransformation(final CallState call, final Object callTarget, final boolean isThreaded) {
        ((CropOverlayLayer) callTarget).g(
                (EditorShowState) call.getState(EditorShowState.class)
        );
    }

    private static void applyAspect(final CallState call, final Object callTarget, final boolean isThreaded) {
        ((CropOverlayLayer) callTarget).onFrameChanged();
    }

    private static void applyRotation(final CallState call, final Object callTarget, final boolean isThreaded) {
        ((CropOverlayLayer) callTarget).refreshLayer();
    }

    private static CallProvider.CallHandler initCall = (call, callTarget, isThreaded) -> applyAll(call, callTarget, isThreaded);

    /**
     * The init call keeps the same thread rules as the maps: the transformation inline, aspect and
     * rotation posted.
     */
    private static void applyAll(final CallState call, final Object object, final boolean isThreaded) {

        CropOverlayLayer target = ((CropOverlayLayer) object);

        if (call.hasEvent("EditorShowState.TRANSFORMATION")) {
            target.g(
                    (EditorShowState) call.getState(EditorShowState.class)
            );
        }
        if (call.hasEvent("TransformSettings.ASPECT")) {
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
    public CallProvider.CallHandler getInitCall() {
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
