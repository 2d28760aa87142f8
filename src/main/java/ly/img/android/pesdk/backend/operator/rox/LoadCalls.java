/*
 * Reloads the source of a RoxLoadOperation when the image rect changes. This is the only registry
 * shown whose reaction sits solely in the worker-thread map. The synchrony and main-thread maps
 * hold nothing, and the init call does no work.
 */
package ly.img.android.pesdk.backend.operator.rox;

import events.StateCallRegistry;
import events.StateAccessor;

import java.util.Map;
import java.util.TreeMap;

public class LoadCalls implements StateCallRegistry {
    /**
     * The double-brace form builds an anonymous TreeMap subclass even with an empty initializer,
     * so these maps stay empty like the plain ones elsewhere.
     */
    private static final TreeMap synchronyCalls = new TreeMap() {{
        }
    };

    private static final TreeMap mainThreadCalls = new TreeMap() {{
        }
    };

    private static final TreeMap workerThreadCalls = new TreeMap() {{
            put("EditorShowState.IMAGE_RECT", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> LoadCalls.onImageRectChanged(state, (RoxLoadOperation) targetOperation, hotFlag));
        }
    };

    private static void onImageRectChanged(StateAccessor state, RoxLoadOperation targetOperation, boolean hotFlag) {
        // When hotFlag is true the handler returns without reloading, so a reload happens only for
        // calls made with hotFlag false.
        if (hotFlag)
            return;
        targetOperation.reloadSource();
    }

    private static StateCallRegistry.Call initCall = (state, targetOperation, hotFlag) -> {
        LoadCalls.initLoad(state, (RoxLoadOperation) targetOperation, hotFlag);
    };

    /**
     * The init call is empty, so an IMAGE_RECT event already present at start causes no reload.
     */
    private static void initLoad(StateAccessor state, RoxLoadOperation targetOperation, boolean hotFlag) {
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
