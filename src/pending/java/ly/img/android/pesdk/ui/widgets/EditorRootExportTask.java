package ly.img.android.pesdk.ui.widgets;

import events.EventBus;

import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Main thread task that passes the bus's current ProgressState to onExportStateChanged when it
 * runs, not when it was posted.
 */
class EditorRootExportTask extends ThreadUtils.ThreadTask {
    final EditorRootView view;
    final EventBus data;
    EditorRootExportTask(EditorRootView view, EventBus data) {
        super();
        this.view = view;
        this.data = data;
    }
    @Override
    public void run() {
        view.onExportStateChanged((ProgressState)data.getState(ProgressState.class));
    }
}
