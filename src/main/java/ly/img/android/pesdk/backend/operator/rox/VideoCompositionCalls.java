/*
 * Routes playback, seek, source and export events to a RoxVideoCompositionOperation. Synchrony
 * handlers refresh audio, reset textures or the frame counter, and advance frames. Worker-thread
 * handlers refresh video state, restart playback, and schedule a delayed rewind through the shared
 * rewindCall. EXPORT_DONE is a key in both the synchrony and the worker map, so one such event
 * refreshes audio and also schedules a rewind. The init call resets textures when a source event
 * is already present.
 */
package ly.img.android.pesdk.backend.operator.rox;

import events.StateCallRegistry;
import events.StateAccessor;

import java.util.Map;
import java.util.TreeMap;

public class VideoCompositionCalls implements StateCallRegistry {
    private static final TreeMap synchronyCalls = new TreeMap() {{
            // The same key appears in workerThreadCalls, where it schedules the rewind.
            put("EditorSaveState.EXPORT_DONE", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> VideoCompositionCalls.finishExport(state, (RoxVideoCompositionOperation) targetOperation, hotFlag));
            put("EditorSaveState.EXPORT_START", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> VideoCompositionCalls.startExport(state, (RoxVideoCompositionOperation) targetOperation, hotFlag));
            put("LoadSettings.SOURCE", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> VideoCompositionCalls.loadSource(state, (RoxVideoCompositionOperation) targetOperation, hotFlag));
            put("VideoState.REQUEST_NEXT_FRAME", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> VideoCompositionCalls.requestNextFrame(state, (RoxVideoCompositionOperation) targetOperation, hotFlag));
            put("VideoState.SEEK_START", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> VideoCompositionCalls.seekStart(state, (RoxVideoCompositionOperation) targetOperation, hotFlag));
            put("VideoState.SEEK_STOP", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> VideoCompositionCalls.seekStop(state, (RoxVideoCompositionOperation) targetOperation, hotFlag));
            put("VideoState.VIDEO_START", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> VideoCompositionCalls.videoStart(state, (RoxVideoCompositionOperation) targetOperation, hotFlag));
            put("VideoState.VIDEO_STOP", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> VideoCompositionCalls.videoStop(state, (RoxVideoCompositionOperation) targetOperation, hotFlag));
        }
    };

    /**
     * Only audio is refreshed here. The rewind after export comes from the worker map entry for
     * the same event.
     */
    private static void finishExport(StateAccessor state, RoxVideoCompositionOperation targetOperation, boolean hotFlag) {
        targetOperation.refreshAudio();
    }

    /**
     * Holds no state of its own, because scheduleCall supplies the target. One shared instance
     * therefore serves every operation.
     */
    private static final StateAccessor.Callback rewindCall = (state, targetOperation) -> {
        // The cast runs when the scheduled callback fires, so the target passed to scheduleCall
        // has to be a RoxVideoCompositionOperation.
        VideoCompositionCalls.runRewind(state, (RoxVideoCompositionOperation) targetOperation);
    };

    private static final TreeMap mainThreadCalls = new TreeMap();
    /**
     * These handlers run on the worker thread, unlike the synchrony entries above.
     */
    private static final TreeMap workerThreadCalls = new TreeMap() {{
            put("EditorSaveState.EXPORT_DONE", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> VideoCompositionCalls.scheduleRewind(state, (RoxVideoCompositionOperation) targetOperation, hotFlag));
            put("EditorShowState.RESUME", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> VideoCompositionCalls.onPreviewResume(state, (RoxVideoCompositionOperation) targetOperation, hotFlag));
            put("VideoCompositionSettings.VIDEO_LIST_CHANGED", (StateCallRegistry.Call) (state, targetOperation, hotFlag) -> VideoCompositionCalls.onVideoListChanged(state, (RoxVideoCompositionOperation) targetOperation, hotFlag));
        }
    };

    /**
     * Resuming the preview refreshes video state rather than restarting playback.
     */
    private static void onPreviewResume(StateAccessor state, RoxVideoCompositionOperation targetOperation, boolean hotFlag) {
        targetOperation.refreshVideoState();
    }

    /**
     * A change to the video list restarts playback instead of only refreshing state.
     */
    private static void onVideoListChanged(StateAccessor state, RoxVideoCompositionOperation targetOperation, boolean hotFlag) {
        targetOperation.restartPlayback();
    }

    private static StateCallRegistry.Call initCall = (state, targetOperation, hotFlag) -> {
        VideoCompositionCalls.reloadOnSource(state, (RoxVideoCompositionOperation) targetOperation, hotFlag);
    };

    /**
     * This check mirrors the loadSource handler, so a source set before init still resets the
     * video textures.
     */
    private static void reloadOnSource(StateAccessor state, RoxVideoCompositionOperation targetOperation, boolean hotFlag) {
        if (state.hasEvent("LoadSettings.SOURCE")) {
            targetOperation.resetVideoTextures();
        }
    }

    /**
     * Audio is refreshed before the frame counter is reset, and each export start does both.
     */
    private static void startExport(StateAccessor state, RoxVideoCompositionOperation targetOperation, boolean hotFlag) {
        targetOperation.refreshAudio();
        targetOperation.resetFrameCounter();
    }

    private static void loadSource(StateAccessor state, RoxVideoCompositionOperation targetOperation, boolean hotFlag) {
        targetOperation.resetVideoTextures();
    }

    private static void requestNextFrame(StateAccessor state, RoxVideoCompositionOperation targetOperation, boolean hotFlag) {
        // Each REQUEST_NEXT_FRAME event advances by one call to advanceFrame.
        targetOperation.advanceFrame();
    }

    /**
     * Seek start, seek stop, video start and video stop all reduce to refreshAudio. They differ
     * only in the event key that triggers them.
     */
    private static void seekStart(StateAccessor state, RoxVideoCompositionOperation targetOperation, boolean hotFlag) {
        targetOperation.refreshAudio();
    }

    private static void seekStop(StateAccessor state, RoxVideoCompositionOperation targetOperation, boolean hotFlag) {
        targetOperation.refreshAudio();
    }

    private static void videoStart(StateAccessor state, RoxVideoCompositionOperation targetOperation, boolean hotFlag) {
        targetOperation.refreshAudio();
    }

    private static void videoStop(StateAccessor state, RoxVideoCompositionOperation targetOperation, boolean hotFlag) {
        targetOperation.refreshAudio();
    }

    /**
     * The rewind does not run inside this call. It is passed to scheduleCall with a delay of 1000
     * and executes later through rewindCall.
     */
    private static void scheduleRewind(StateAccessor state, RoxVideoCompositionOperation targetOperation, boolean hotFlag) {
        // hotFlag is not checked, so every EXPORT_DONE on the worker thread schedules a rewind.
        state.scheduleCall(1000, targetOperation, rewindCall);
    }

    /**
     * This takes no hotFlag because the Callback signature passes only the state and the target.
     */
    private static void runRewind(StateAccessor state, RoxVideoCompositionOperation targetOperation) {
        targetOperation.rewind();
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
