package ly.img.android.pesdk.ui.panels;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * VideoTrimToolPanel
 *
 * Inside this class the Method calls from
 * the StateHandler for the VideoTrimToolPanel are handled: the time labels follow the loaded
 * source, the playback time, the trim and the video list, the play toggle follows playback, and the
 * slider is reset when an undo or redo changes the trim.
 */
public class VideoTrimToolPanelCalls implements StateCallRegistry {
    private final static TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
    private final static TreeMap<String, Call> mainThreadCalls = new TreeMap<String, Call>();
    private final static TreeMap<String, Call> workerThreadCalls = new TreeMap<String, Call>();
    /**
     * The source info, the playback time, the trim and the video list all feed the same time
     * labels.
     */
    private final static String[] timeEvents = {"LoadState.SOURCE_INFO", "VideoState.PRESENTATION_TIME", "TrimSettings.START_TIME", "TrimSettings.END_TIME",
            "VideoCompositionSettings.VIDEO_LIST_CHANGED", "VideoCompositionSettings.VIDEO_START_TIME"};
    private final static String[] playEvents = {"VideoState.VIDEO_START", "VideoState.VIDEO_STOP"};
    /**
     * HISTORY_CREATED is not listed, so recording a step leaves the slider as it is; only undo and
     * redo reset it.
     */
    private final static String[] historyEvents = {"HistoryState.UNDO", "HistoryState.REDO"};
    private static Call initCall;

    static {
        for (String event : timeEvents) {
            mainThreadCalls.put(event, (accessor, panel, isInit) -> ((VideoTrimToolPanel) panel).updateTimeLabels());
        }
        for (String event : playEvents) {
            mainThreadCalls.put(event, (accessor, panel, isInit) -> ((VideoTrimToolPanel) panel).updatePlaybackToggle());
        }
        for (String event : historyEvents) {
            mainThreadCalls.put(event, (accessor, panel, isInit) -> ((VideoTrimToolPanel) panel).resetSlider());
        }
        // The init call replays, on the main thread, the updates of the events already seen.
        initCall = (accessor, object, isInit) -> {
            VideoTrimToolPanel panel = (VideoTrimToolPanel) object;
            // Only groups with at least one event already seen are replayed. Each group posts one
            // update, however many of its events were seen.
            if (hasAny(accessor, timeEvents)) {
                ThreadUtils.runOnMainThread(panel::updateTimeLabels);
            }
            if (hasAny(accessor, playEvents)) {
                ThreadUtils.runOnMainThread(panel::updatePlaybackToggle);
            }
        };
    }

    /**
     * Returns false for an empty array and stops at the first event found.
     */
    private static boolean hasAny(StateAccessor accessor, String[] events) {
        for (String event : events) {
            if (accessor.hasEvent(event)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Call getInitCall() {
        return initCall;
    }

    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }
}
