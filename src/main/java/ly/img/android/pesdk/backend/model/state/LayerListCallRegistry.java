/*
 * Routes state events to a LayerListSettings target. Three static maps keyed by event name hold
 * Call objects for synchronous, main-thread and worker-thread dispatch, and every instance returns
 * the same maps. Only the main-thread map has an entry: on IMAGE_RECT it pushes the editor's image
 * and layout rects into every layer. The init call repeats that update, posted to the main thread,
 * when the accessor already reports IMAGE_RECT.
 */
package ly.img.android.pesdk.backend.model.state;

import events.StateAccessor;
import events.StateCallRegistry;
import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.utils.ThreadUtils;

public class LayerListCallRegistry implements StateCallRegistry {

    private static final TreeMap synchronyCalls = new TreeMap();
    private static final TreeMap mainThreadCalls = new TreeMap();
    private static final TreeMap workerThreadCalls = new TreeMap();

    /**
     * Shared by all instances and delegates to initLayerListSettings; isInit is passed along, but
     * no handler here reads it.
     */
    private static Call initCall = new Call() {
        public void call(StateAccessor accessor, Object target, boolean isInit) {
            LayerListCallRegistry.initLayerListSettings(accessor, target, isInit);
        }
    };

    @Override
    public Call getInitCall() {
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



    static {
        mainThreadCalls.put("EditorShowState.IMAGE_RECT", new Call() {
            public void call(StateAccessor accessor, Object target, boolean isInit) {
                applyImageRect(accessor, target, isInit);
            }
        });


    }

    /**
     * Reads EditorShowState from the accessor when the event is handled and passes it to
     * updateLayerRects, which holds the list's read lock while it updates the layers.
     */
    private static void applyImageRect(StateAccessor stateAccessor, Object target, boolean isInit) {
        LayerListSettings stateModel = (LayerListSettings) target;
        EditorShowState editorShowState = stateAccessor.getState(EditorShowState.class);
        stateModel.updateLayerRects(editorShowState);
    }

    private static void initLayerListSettings(StateAccessor stateAccessor, Object target, boolean isInit) {
        LayerListSettings stateModel = (LayerListSettings) target;
        // Posted rather than called directly, so the rect update runs on the main thread, as it
        // does for the IMAGE_RECT entry in the main-thread map.
        if (stateAccessor.hasEvent("EditorShowState.IMAGE_RECT")) {
            ThreadUtils.runOnMainThread(new LayerListRedrawTask(stateModel, stateAccessor));
        }
    }
}
