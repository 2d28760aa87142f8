/*
 * Routes seven events to a VideoState target, all through the synchronous map; the main-thread and
 * worker-thread maps stay empty. A new source clears the video and an export start resets
 * playback. The source info and the four trim events for start, end, min and max all lead to
 * ensureTrimRange. The init call checks the same events so that each of the three actions runs at
 * most once.
 */
package ly.img.android.pesdk.backend.model.state;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

public class VideoStateCallRegistry implements StateCallRegistry {

    private static final TreeMap synchronyCalls = new TreeMap();
    private static final TreeMap mainThreadCalls = new TreeMap();
    private static final TreeMap workerThreadCalls = new TreeMap();

    private static Call initCall = new Call() {
        public void call(StateAccessor accessor, Object target, boolean isInit) {
            VideoStateCallRegistry.initVideoState(accessor, target, isInit);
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
        // Keys are event name strings; the TreeMap keeps them sorted by name, not in the order
        // they are put here.
        synchronyCalls.put("EditorSaveState.EXPORT_START", new Call() {
            public void call(StateAccessor accessor, Object target, boolean isInit) {
                applyExportStart(accessor, target, isInit);
            }
        });
        synchronyCalls.put("LoadSettings.SOURCE", new Call() {
            public void call(StateAccessor accessor, Object target, boolean isInit) {
                applySourceSettings(accessor, target, isInit);
            }
        });
        synchronyCalls.put("LoadState.SOURCE_INFO", new Call() {
            public void call(StateAccessor accessor, Object target, boolean isInit) {
                applySourceInfo(accessor, target, isInit);
            }
        });
        synchronyCalls.put("TrimSettings.END_TIME", new Call() {
            public void call(StateAccessor accessor, Object target, boolean isInit) {
                applyTrimEndTime(accessor, target, isInit);
            }
        });
        synchronyCalls.put("TrimSettings.MAX_TIME", new Call() {
            public void call(StateAccessor accessor, Object target, boolean isInit) {
                applyTrimMaxTime(accessor, target, isInit);
            }
        });
        synchronyCalls.put("TrimSettings.MIN_TIME", new Call() {
            public void call(StateAccessor accessor, Object target, boolean isInit) {
                applyTrimMinTime(accessor, target, isInit);
            }
        });
        synchronyCalls.put("TrimSettings.START_TIME", new Call() {
            public void call(StateAccessor accessor, Object target, boolean isInit) {
                applyTrimStartTime(accessor, target, isInit);
            }
        });


    }

    private static void applyExportStart(StateAccessor stateAccessor, Object target, boolean isInit) {
        VideoState stateModel = (VideoState) target;
        stateModel.resetPlayback();
    }

    private static void applySourceSettings(StateAccessor stateAccessor, Object target, boolean isInit) {
        VideoState stateModel = (VideoState) target;
        // A new source drops the current video; the trim range is checked again when SOURCE_INFO
        // is handled.
        stateModel.clearVideo();
    }

    /**
     * Source info and each trim event share ensureTrimRange, so a change to any one bound rechecks
     * the whole range.
     */
    private static void applySourceInfo(StateAccessor stateAccessor, Object target, boolean isInit) {
        VideoState stateModel = (VideoState) target;
        stateModel.ensureTrimRange();
    }

    private static void applyTrimEndTime(StateAccessor stateAccessor, Object target, boolean isInit) {
        VideoState stateModel = (VideoState) target;
        stateModel.ensureTrimRange();
    }

    private static void applyTrimMaxTime(StateAccessor stateAccessor, Object target, boolean isInit) {
        VideoState stateModel = (VideoState) target;
        stateModel.ensureTrimRange();
    }

    private static void applyTrimMinTime(StateAccessor stateAccessor, Object target, boolean isInit) {
        VideoState stateModel = (VideoState) target;
        stateModel.ensureTrimRange();
    }

    private static void applyTrimStartTime(StateAccessor stateAccessor, Object target, boolean isInit) {
        VideoState stateModel = (VideoState) target;
        stateModel.ensureTrimRange();
    }

    /**
     * The five trim and source-info events collapse into a single ensureTrimRange call. It runs
     * after clearVideo, and resetPlayback runs last.
     */
    private static void initVideoState(StateAccessor stateAccessor, Object target, boolean isInit) {
        VideoState stateModel = (VideoState) target;
        // With a new source, the old video is cleared before the range is checked.
        if (stateAccessor.hasEvent("LoadSettings.SOURCE")) {
            stateModel.clearVideo();
        }
        // Five events lead to one call: several trim changes seen at init still run
        // ensureTrimRange only once.
        if (stateAccessor.hasEvent("TrimSettings.START_TIME") || stateAccessor.hasEvent("TrimSettings.END_TIME") || stateAccessor.hasEvent("TrimSettings.MIN_TIME") || stateAccessor.hasEvent("TrimSettings.MAX_TIME") || stateAccessor.hasEvent("LoadState.SOURCE_INFO")) {
            stateModel.ensureTrimRange();
        }
        if (stateAccessor.hasEvent("EditorSaveState.EXPORT_START")) {
            stateModel.resetPlayback();
        }
    }
}
