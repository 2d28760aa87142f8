/*
 * Routes EditorShowState.IMAGE_RECT to an ImageRectLayer by handing the current EditorShowState to
 * onImageRectChanged. The event is registered only as a synchronous call; the main-thread and
 * worker-thread maps stay empty, and the getters return the static maps themselves. The init call
 * does the same work, but only when the incoming call carries that event.
 */
package app.editor;

import app.calls.CallProvider;
import app.calls.CallState;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.state.EditorShowState;

public class ImageRectCalls implements CallProvider {

    // <editor-fold defaultstate="collapsed" desc="---- builder ----">
    private static final TreeMap synchronyCalls = new TreeMap();
    private static final TreeMap mainThreadCalls = new TreeMap();
    private static final TreeMap workerThreadCalls = new TreeMap();

    static {
        // The unqualified CallHandler cast names the nested type inherited from CallProvider,
        // which is the same type initCall uses.
        synchronyCalls.put(
                "EditorShowState.IMAGE_RECT",
                (CallHandler) (call, callTarget, isThreaded) -> applyImageRect(call, callTarget, isThreaded)
        );
    }

    private static void applyImageRect(final CallState call, final Object callTarget, final boolean isThreaded) {
        ((ImageRectLayer) callTarget).onImageRectChanged(
                (EditorShowState) call.getState(EditorShowState.class)
        );
    }

    private static CallProvider.CallHandler initCall = (call, callTarget, isThreaded) -> applyImageRectIfPresent(call, callTarget, isThreaded);

    private static void applyImageRectIfPresent(final CallState call, final Object callTarget, final boolean isThreaded) {

        // The cast raises ClassCastException for any target other than an ImageRectLayer.
        ImageRectLayer target = ((ImageRectLayer) callTarget);

        // Without this test, an init call for unrelated events would still refresh the layer.
        if (call.hasEvent("EditorShowState.IMAGE_RECT")) {
            target.onImageRectChanged(
                    (EditorShowState) call.getState(EditorShowState.class)
            );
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
