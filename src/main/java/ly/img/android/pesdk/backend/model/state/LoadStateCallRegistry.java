/*
 * Routes events to a LoadState target. Both entries sit in the synchronous map and do the same
 * thing: on EditorShowState.IS_READY or LoadSettings.SOURCE they pass the current EditorShowState
 * to onEditorShow. The main-thread and worker-thread maps stay empty. The init call makes a single
 * onEditorShow call when the accessor reports either event, so reporting both still gives one
 * call, not two.
 */
package ly.img.android.pesdk.backend.model.state;

import events.StateAccessor;
import events.StateCallRegistry;
import java.util.Map;
import java.util.TreeMap;

public class LoadStateCallRegistry implements StateCallRegistry {

    private static final TreeMap synchronyCalls = new TreeMap();
    private static final TreeMap mainThreadCalls = new TreeMap();
    private static final TreeMap workerThreadCalls = new TreeMap();

    /**
     * Shared by all instances; the isInit flag is passed along, but no handler here reads it.
     */
    private static Call initCall = new Call() {
        public void call(StateAccessor accessor, Object target, boolean isInit) {
            LoadStateCallRegistry.initLoadState(accessor, target, isInit);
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
        synchronyCalls.put("EditorShowState.IS_READY", new Call() {
            public void call(StateAccessor accessor, Object target, boolean isInit) {
                applyIsReady(accessor, target, isInit);
            }
        });
        synchronyCalls.put("LoadSettings.SOURCE", new Call() {
            public void call(StateAccessor accessor, Object target, boolean isInit) {
                applySource(accessor, target, isInit);
            }
        });


    }

    /**
     * Reads EditorShowState from the accessor each time, so onEditorShow gets the state current at
     * the event.
     */
    private static void applyIsReady(StateAccessor stateAccessor, Object target, boolean isInit) {
        LoadState stateModel = (LoadState) target;
        EditorShowState editorShowState = stateAccessor.getState(EditorShowState.class);
        stateModel.onEditorShow(editorShowState);
    }

    /**
     * Handles a new source exactly as the editor becoming ready, so onEditorShow is reached for
     * either reason and cannot tell them apart.
     */
    private static void applySource(StateAccessor stateAccessor, Object target, boolean isInit) {
        LoadState stateModel = (LoadState) target;
        EditorShowState editorShowState = stateAccessor.getState(EditorShowState.class);
        stateModel.onEditorShow(editorShowState);
    }

    private static void initLoadState(StateAccessor stateAccessor, Object target, boolean isInit) {
        LoadState stateModel = (LoadState) target;
        if (stateAccessor.hasEvent("EditorShowState.IS_READY") || stateAccessor.hasEvent("LoadSettings.SOURCE")) {
            EditorShowState editorShowState = stateAccessor.getState(EditorShowState.class);
            stateModel.onEditorShow(editorShowState);
        }
    }
}
