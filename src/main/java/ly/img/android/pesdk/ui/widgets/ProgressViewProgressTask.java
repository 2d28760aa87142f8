/*
 * Holds a progress view and a state accessor. When run, it passes the accessor's current
 * ProgressState to the view's export-progress callback. ProgressViewCalls posts it for
 * EXPORT_PROGRESS.
 */
package ly.img.android.pesdk.ui.widgets;

import events.StateAccessor;

import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.utils.ThreadUtils;

class ProgressViewProgressTask extends ThreadUtils.ThreadTask {
    final ProgressView view;
    final StateAccessor data;
    ProgressViewProgressTask(ProgressView view, StateAccessor data) {
        super();
        this.view = view;
        this.data = data;
    }
    @Override
    public void run() {
        // The state is fetched at run time, not when the task is created.
        view.onExportProgressChanged(data.getState(ProgressState.class));
    }
}
