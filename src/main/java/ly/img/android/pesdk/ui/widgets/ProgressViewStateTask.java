/*
 * Holds a progress view and a state accessor. When run, it passes the current ProgressState to the
 * view's general progress-state callback. ProgressViewCalls posts it for start and finish events.
 */
package ly.img.android.pesdk.ui.widgets;

import events.StateAccessor;

import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.utils.ThreadUtils;

class ProgressViewStateTask extends ThreadUtils.ThreadTask {
    final ProgressView view;
    final StateAccessor data;
    ProgressViewStateTask(ProgressView view, StateAccessor data) {
        super();
        this.view = view;
        this.data = data;
    }
    @Override
    public void run() {
        // The state is fetched at run time, so several posted events read the same latest state.
        view.onProgressStateChanged(data.getState(ProgressState.class));
    }
}
