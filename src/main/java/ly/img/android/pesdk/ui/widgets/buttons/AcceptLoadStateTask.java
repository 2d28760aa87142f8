/*
 * Main-thread task posted by AcceptButtonCalls on a source info change. It reads the LoadState
 * from the stored accessor and passes it to the button, which hides itself while a source loads.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import events.StateAccessor;

import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * A Task that passes the LoadState to an AcceptButton
 */
class AcceptLoadStateTask extends ThreadUtils.ThreadTask {
    final AcceptButton acceptButton;
    final StateAccessor event;

    AcceptLoadStateTask(AcceptButton acceptButton, StateAccessor event) {
        this.acceptButton = acceptButton;
        this.event = event;
    }

    @Override
    public void run() {
        acceptButton.onLoadStateChanged(event.getState(LoadState.class));
    }
}
