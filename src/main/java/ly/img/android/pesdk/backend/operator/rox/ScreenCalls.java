/*
 * Marks a RoxScreenOperation dirty when the preview is reported dirty. There is one synchrony
 * handler, and the init call flags the operation when that event is already present. The main and
 * worker maps are empty.
 */
package ly.img.android.pesdk.backend.operator.rox;

import events.StateCallRegistry;
import events.StateAccessor;

import java.util.Map;
import java.util.TreeMap;

public class ScreenCalls implements StateCallRegistry {
    private static final TreeMap synchronyCalls = new TreeMap() {{
            // This single event is the only trigger for a screen redraw request in this registry.
            put("EditorShowState.PREVIEW_DIRTY", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> ScreenCalls.onPreviewDirty(state, (RoxScreenOperation) targetOperation, hotFlag));
        }
    };

    private static void onPreviewDirty(StateAccessor state, RoxScreenOperation targetOperation, boolean hotFlag) {
        targetOperation.flagAsDirty();
    }

    private static final TreeMap mainThreadCalls = new TreeMap();
    private static final TreeMap workerThreadCalls = new TreeMap();

    private static StateCallRegistry.Call initCall = (state, targetOperation, hotFlag) -> {
        ScreenCalls.initScreen(state, (RoxScreenOperation) targetOperation, hotFlag);
    };

    private static void initScreen(StateAccessor state, RoxScreenOperation targetOperation, boolean hotFlag) {
        // Running the same check at init makes a preview-dirty event raised before the operation
        // existed still flag it.
        if (state.hasEvent("EditorShowState.PREVIEW_DIRTY")) {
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
