/*
 * Holds an editor root view and a state accessor. When run, it passes the accessor's current
 * ProgressState to the view's export callback. EditorRootProgressCalls posts it to the main
 * thread.
 */
package ly.img.android.pesdk.ui.widgets;

import events.StateAccessor;

import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.utils.ThreadUtils;

class EditorRootExportTask extends ThreadUtils.ThreadTask {
    final EditorRootView view;
    final StateAccessor data;
    EditorRootExportTask(EditorRootView view, StateAccessor data) {
        super();
        this.view = view;
        this.data = data;
    }
    @Override
    public void run() {
        // The state is read when the task runs, not when it is posted.
        view.onExportStateChanged(data.getState(ProgressState.class));
    }
}
