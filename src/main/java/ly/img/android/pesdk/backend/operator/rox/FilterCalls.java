/*
 * Links filter setting events to a handler that marks a RoxFilterOperation dirty. Only the
 * synchrony map holds entries. The init call flags the operation when either filter event is
 * already present on the accessor, so a change made before the operation existed is not lost.
 */
package ly.img.android.pesdk.backend.operator.rox;

import events.StateCallRegistry;
import events.StateAccessor;

import java.util.Map;
import java.util.TreeMap;

public class FilterCalls implements StateCallRegistry {
    private static final TreeMap synchronyCalls = new TreeMap() {{
            // The filter choice and the intensity both lead to the same flagAsDirty call, so the
            // key alone decides whether a rebuild is requested.
            put("FilterSettings.FILTER", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> FilterCalls.filterObject(state, (RoxFilterOperation) targetOperation, hotFlag));
            put("FilterSettings.INTENSITY", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> FilterCalls.filterIntensity(state, (RoxFilterOperation) targetOperation, hotFlag));
        }
    };

    private static void filterObject(StateAccessor state, RoxFilterOperation targetOperation, boolean hotFlag) {
        targetOperation.flagAsDirty();
    }

    private static void filterIntensity(StateAccessor state, RoxFilterOperation targetOperation, boolean hotFlag) {
        targetOperation.flagAsDirty();
    }

    /**
     * Both maps are empty, so no filter work is routed to the main or worker thread.
     */
    private static final TreeMap mainThreadCalls = new TreeMap();
    private static final TreeMap workerThreadCalls = new TreeMap();

    private static StateCallRegistry.Call initCall = (state, targetOperation, hotFlag) -> {
        FilterCalls.initFilter(state, (RoxFilterOperation) targetOperation, hotFlag);
    };

    private static void initFilter(StateAccessor state, RoxFilterOperation targetOperation, boolean hotFlag) {
        // These names match the synchrony map's keys, so on init the operation is flagged for the
        // same events it handles later.
        if (state.hasEvent("FilterSettings.FILTER") || state.hasEvent("FilterSettings.INTENSITY")) {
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
