/*
 * Links event names to handlers that mark a RoxCropMaskOperation dirty. A dispatcher can look up
 * the handler for an export start or an aspect change by name and pass it the target operation.
 * Handlers sit in three maps, split by where they run: synchrony, main thread and worker thread.
 * The init call runs the same check against events the accessor already holds.
 */
package ly.img.android.pesdk.backend.operator.rox;

import events.StateCallRegistry;
import events.StateAccessor;

import java.util.Map;
import java.util.TreeMap;

public class CropMaskCalls implements StateCallRegistry {
    /**
     * Keys are event names. Each value casts the generic target to RoxCropMaskOperation, so
     * pairing this registry with any other operation type throws ClassCastException when the
     * handler runs.
     */
    private static final TreeMap synchronyCalls = new TreeMap() {{
            put("ProgressState.EXPORT_START", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> CropMaskCalls.onExportStart(state, (RoxCropMaskOperation) targetOperation, hotFlag));
            put("TransformSettings.ASPECT", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> CropMaskCalls.onAspectChanged(state, (RoxCropMaskOperation) targetOperation, hotFlag));
        }
    };

    private static void onExportStart(StateAccessor state, RoxCropMaskOperation targetOperation, boolean hotFlag) {
        targetOperation.flagAsDirty();
    }

    private static void onAspectChanged(StateAccessor state, RoxCropMaskOperation targetOperation, boolean hotFlag) {
        targetOperation.flagAsDirty();
    }

    /**
     * Both maps stay empty, so the crop mask reacts to nothing on the main or worker thread.
     */
    private static final TreeMap mainThreadCalls = new TreeMap();
    private static final TreeMap workerThreadCalls = new TreeMap();

    private static StateCallRegistry.Call initCall = (state, targetOperation, hotFlag) -> {
        CropMaskCalls.initCropMask(state, (RoxCropMaskOperation) targetOperation, hotFlag);
    };

    private static void initCropMask(StateAccessor state, RoxCropMaskOperation targetOperation, boolean hotFlag) {
        // Either event is enough, and when both are present the operation is still flagged once.
        if (state.hasEvent("TransformSettings.ASPECT") || state.hasEvent("ProgressState.EXPORT_START")) {
            targetOperation.flagAsDirty();
        }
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
