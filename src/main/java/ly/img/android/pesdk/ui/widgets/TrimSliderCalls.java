/*
 * Routes state events to a TrimSlider: video list and start time changes recompute its range, and
 * presentation time changes update its time indicator. Two paths lead there. One is the handlers
 * keyed by event name in mainThreadCalls. The other is an init call that checks the same names
 * with hasEvent and posts PresentationTimeTask or VideoListTask to the main thread. The synchrony
 * and worker thread maps stay empty, so nothing is dispatched for this widget through them.
 */
package ly.img.android.pesdk.ui.widgets;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * TrimSlider
 *
 * Inside this class the Method calls from
 * the StateHandler for the TrimSlider are handled
 */
public class TrimSliderCalls implements StateCallRegistry {

    // Method handler sections
    private final static TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
    /**
     * The keys must match the names tested with hasEvent in scheduleSliderUpdates.
     */
    private final static TreeMap<String, StateCallRegistry.Call> mainThreadCalls = new TreeMap<String, Call>();
    /**
     * Left empty, so no event for the TrimSlider is handled on a worker thread.
     */
    private final static TreeMap<String, StateCallRegistry.Call> workerThreadCalls = new TreeMap<String, Call>();

    /**
     * Assigned once in the static block and returned by getInitCall.
     */
    private static Call initCall;

    static {
        // This key and VIDEO_START_TIME both end in the same updateRange call.
        mainThreadCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", new Call() {
            @Override
            public void call(StateAccessor event, Object object, boolean isFirstCall) {
                onVideoListChanged(event, object, isFirstCall);
            }
        });
        mainThreadCalls.put("VideoCompositionSettings.VIDEO_START_TIME", new Call() {
            @Override
            public void call(StateAccessor event, Object object, boolean isFirstCall) {
                onVideoStartTimeChanged(event, object, isFirstCall);
            }
        });
        mainThreadCalls.put("VideoState.PRESENTATION_TIME", new Call() {
            @Override
            public void call(StateAccessor event, Object object, boolean isFirstCall) {
                onPresentationTimeChanged(event, object, isFirstCall);
            }
        });


        initCall = new StateCallRegistry.Call() {
            @Override
            public void call(StateAccessor event, Object object, boolean isFirstCall) {
                scheduleSliderUpdates(event, object, isFirstCall);
            }
        };
    }

    /**
     * Updates the slider range when the video list changes
     */
    private static void onVideoListChanged(StateAccessor event, Object object, boolean isFirstCall) {
        TrimSlider trimSlider = (TrimSlider) object;
        // Runs on every call, including the first, because isFirstCall is not checked here or in
        // the other two handlers.
        trimSlider.updateRange();
    }

    /**
     * Updates the slider range when the video start time changes
     */
    private static void onVideoStartTimeChanged(StateAccessor event, Object object, boolean isFirstCall) {
        TrimSlider trimSlider = (TrimSlider) object;
        trimSlider.updateRange();
    }


    /**
     * Updates the slider when the presentation time changes
     */
    private static void onPresentationTimeChanged(StateAccessor event, Object object, boolean isFirstCall) {
        TrimSlider trimSlider = (TrimSlider) object;
        trimSlider.updatePresentationTime();
    }

    /**
     * This method schedules the update of the range and current time indicator position
     */
    private static void scheduleSliderUpdates(StateAccessor event, Object object, boolean isFirstCall) {
        TrimSlider trimSlider = (TrimSlider) object;

        // The two checks are independent: an accessor carrying both a presentation time change and
        // a video list change posts two tasks, the presentation time one first.
        if (event.hasEvent("VideoState.PRESENTATION_TIME")) {
            ThreadUtils.runOnMainThread(new PresentationTimeTask(trimSlider));
        }
        // Either of the two composition events is enough; if both are present, only one
        // VideoListTask is posted.
        if (event.hasEvent("VideoCompositionSettings.VIDEO_LIST_CHANGED") || event.hasEvent("VideoCompositionSettings.VIDEO_START_TIME")) {
            ThreadUtils.runOnMainThread(new VideoListTask(trimSlider));
        }
    }

    @Override
    public Call getInitCall() {
        return initCall;
    }

    @Override
    public Map<String, StateCallRegistry.Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @Override
    public Map<String, StateCallRegistry.Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }
}
