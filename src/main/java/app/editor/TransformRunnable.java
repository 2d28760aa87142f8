/*
 * Carries a TextLayerRenderer and a state accessor so the show state can be rebound later on the
 * main thread. EditorShowState is fetched when run executes, not when the runnable is built.
 */
package app.editor;

import events.StateAccessor;

import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

class TransformRunnable extends ThreadUtils.MainThreadRunnable {
    final TextLayerRenderer layer;
    final StateAccessor state;

    TransformRunnable(TextLayerRenderer layer, StateAccessor state) {
        this.layer = layer;
        this.state = state;
    }

    @Override
    public void run() {
        layer.bindShowState((EditorShowState) state.getState(EditorShowState.class));
    }
}
