/*
 * Registers the state-event callbacks for ColorOptionToolPanel: one map per thread kind from event
 * name to call, plus one init call. Only the main-thread map has an entry; on
 * "ColorPipetteState.COLOR" it calls setPipetteColor on the panel. The synchronous and
 * worker-thread maps stay empty. The maps and the init call are static and built once in the
 * static block, so every instance hands out the same objects.
 */
package ly.img.android.pesdk.ui.panels;

import events.StateCallRegistry;
import events.StateAccessor;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.utils.ThreadUtils;

public class ColorPipetteCalls implements StateCallRegistry {

    private static final TreeMap synchronyCalls;
    private static final TreeMap mainThreadCalls;
    private static final TreeMap workerThreadCalls;
    private static StateCallRegistry.Call initCall;

    private static void applyPipetteColor(StateAccessor stateAccessor, Object object, boolean initializing) {
        ColorOptionToolPanel instance = (ColorOptionToolPanel) object;
        instance.setPipetteColor();
    }

    /**
     * Used as the init call. It acts only when the accessor reports the COLOR event, and then it
     * posts the update to the main thread through SetPipetteColorTask instead of calling the panel
     * directly.
     */
    private static void refreshPipetteColor(StateAccessor stateAccessor, Object object, boolean initializing) {
        ColorOptionToolPanel instance = (ColorOptionToolPanel) object;
        if (
            stateAccessor.hasEvent("ColorPipetteState.COLOR")
        ) {
            ThreadUtils.runOnMainThread(new SetPipetteColorTask(instance));
        }
    }

    static {
        synchronyCalls = new TreeMap();
        mainThreadCalls = new TreeMap();
        mainThreadCalls.put("ColorPipetteState.COLOR", (StateCallRegistry.Call) (stateAccessor, object, initializing) -> applyPipetteColor(stateAccessor, object, initializing));
        workerThreadCalls = new TreeMap();
        initCall = (stateAccessor, object, initializing) -> refreshPipetteColor(stateAccessor, object, initializing);
    }

    @Override
    public Map getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    @Override
    public Map getSynchronyCalls() {
        return synchronyCalls;
    }

    @Override
    public Map getMainThreadCalls() {
        return mainThreadCalls;
    }

    @Override
    public StateCallRegistry.Call getInitCall() {
        return initCall;
    }

}
