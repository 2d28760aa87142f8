/*
 * Marks a RoxLayerCombineOperation dirty whenever the canvas mode, history, layer list, preview or
 * transformation changes. The five synchrony handlers all reduce to flagAsDirty. The maps only
 * decide which event names count, and the init call runs a check against the same five names for
 * events already present when the operation starts. No work is routed to the main or worker
 * thread.
 */
package ly.img.android.pesdk.backend.operator.rox;

import events.StateCallRegistry;
import events.StateAccessor;

import java.util.Map;
import java.util.TreeMap;

public class LayerCombineCalls implements StateCallRegistry {
    /**
     * TreeMap orders its String keys alphabetically, so the iteration order stays fixed whatever
     * the insertion order. The entries here are already inserted in that order.
     */
    private static final TreeMap synchronyCalls = new TreeMap() {{
            put("EditorShowState.CANVAS_MODE", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> LayerCombineCalls.onCanvasModeChanged(state, (RoxLayerCombineOperation) targetOperation, hotFlag));
            put("HistoryState.HISTORY_CREATED", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> LayerCombineCalls.onHistoryCreated(state, (RoxLayerCombineOperation) targetOperation, hotFlag));
            put("LayerListSettings.LAYER_LIST", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> LayerCombineCalls.onLayerListChanged(state, (RoxLayerCombineOperation) targetOperation, hotFlag));
            put("LayerListSettings.PREVIEW_DIRTY", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> LayerCombineCalls.onPreviewDirty(state, (RoxLayerCombineOperation) targetOperation, hotFlag));
            put("TransformSettings.TRANSFORMATION", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> LayerCombineCalls.onTransformChanged(state, (RoxLayerCombineOperation) targetOperation, hotFlag));
        }
    };

    /**
     * All five handlers ignore state and hotFlag and only call flagAsDirty. Splitting them per
     * event keeps one name per map entry.
     */
    private static void onCanvasModeChanged(StateAccessor state, RoxLayerCombineOperation targetOperation, boolean hotFlag) {
        targetOperation.flagAsDirty();
    }

    private static void onHistoryCreated(StateAccessor state, RoxLayerCombineOperation targetOperation, boolean hotFlag) {
        targetOperation.flagAsDirty();
    }

    private static void onLayerListChanged(StateAccessor state, RoxLayerCombineOperation targetOperation, boolean hotFlag) {
        targetOperation.flagAsDirty();
    }

    private static void onPreviewDirty(StateAccessor state, RoxLayerCombineOperation targetOperation, boolean hotFlag) {
        targetOperation.flagAsDirty();
    }

    private static void onTransformChanged(StateAccessor state, RoxLayerCombineOperation targetOperation, boolean hotFlag) {
        targetOperation.flagAsDirty();
    }

    /**
     * Both maps are empty, so every layer-combine reaction happens through the synchrony map.
     */
    private static final TreeMap mainThreadCalls = new TreeMap();
    private static final TreeMap workerThreadCalls = new TreeMap();

    private static StateCallRegistry.Call initCall = (state, targetOperation, hotFlag) -> {
        LayerCombineCalls.initLayerCombine(state, (RoxLayerCombineOperation) targetOperation, hotFlag);
    };

    private static void initLayerCombine(StateAccessor state, RoxLayerCombineOperation targetOperation, boolean hotFlag) {
        // The || chain stops at the first event found. For example, with only LAYER_LIST present,
        // hasEvent runs three times before flagAsDirty is called.
        if (state.hasEvent("EditorShowState.CANVAS_MODE") || state.hasEvent("HistoryState.HISTORY_CREATED") || state.hasEvent("LayerListSettings.LAYER_LIST") || state.hasEvent("LayerListSettings.PREVIEW_DIRTY") || state.hasEvent("TransformSettings.TRANSFORMATION")) {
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
