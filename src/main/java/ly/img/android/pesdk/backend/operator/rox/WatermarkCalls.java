/*
 * Routes watermark setting events to update methods on a RoxWatermarkOperation. Alignment and
 * inset both recompute the position, while the image and the size each have their own update. Only
 * the synchrony map holds entries, and the init call does nothing, so settings present at start
 * trigger no update here.
 */
package ly.img.android.pesdk.backend.operator.rox;

import events.StateCallRegistry;
import events.StateAccessor;

import java.util.Map;
import java.util.TreeMap;

public class WatermarkCalls implements StateCallRegistry {
    private static final TreeMap synchronyCalls = new TreeMap() {{
            // ALIGNMENT and INSET map to different handlers, but both handlers call
            // updatePosition.
            put("WatermarkSettings.ALIGNMENT", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> WatermarkCalls.alignWatermark(state, (RoxWatermarkOperation) targetOperation, hotFlag));
            put("WatermarkSettings.IMAGE", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> WatermarkCalls.watermarkImage(state, (RoxWatermarkOperation) targetOperation, hotFlag));
            put("WatermarkSettings.INSET", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> WatermarkCalls.watermarkInset(state, (RoxWatermarkOperation) targetOperation, hotFlag));
            put("WatermarkSettings.SIZE", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> WatermarkCalls.watermarkSize(state, (RoxWatermarkOperation) targetOperation, hotFlag));
        }
    };

    /**
     * Alignment changes only the position, so the image and size are left untouched.
     */
    private static void alignWatermark(StateAccessor state, RoxWatermarkOperation targetOperation, boolean hotFlag) {
        targetOperation.updatePosition();
    }

    /**
     * Only a change of image reaches updateImage.
     */
    private static void watermarkImage(StateAccessor state, RoxWatermarkOperation targetOperation, boolean hotFlag) {
        targetOperation.updateImage();
    }

    private static void watermarkInset(StateAccessor state, RoxWatermarkOperation targetOperation, boolean hotFlag) {
        targetOperation.updatePosition();
    }

    /**
     * Size changes call updateSize alone; position is not recomputed here.
     */
    private static void watermarkSize(StateAccessor state, RoxWatermarkOperation targetOperation, boolean hotFlag) {
        targetOperation.updateSize();
    }

    /**
     * Both maps are empty, so every watermark update runs through the synchrony map.
     */
    private static final TreeMap mainThreadCalls = new TreeMap();
    private static final TreeMap workerThreadCalls = new TreeMap();

    private static StateCallRegistry.Call initCall = (state, targetOperation, hotFlag) -> {
        WatermarkCalls.initWatermark(state, (RoxWatermarkOperation) targetOperation, hotFlag);
    };

    /**
     * Unlike the crop, filter and screen registries, init checks no events, so nothing runs until
     * a watermark setting changes.
     */
    private static void initWatermark(StateAccessor state, RoxWatermarkOperation targetOperation, boolean hotFlag) {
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
