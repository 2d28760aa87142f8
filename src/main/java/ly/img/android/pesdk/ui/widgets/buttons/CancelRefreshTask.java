/*
 * Main-thread task posted by CancelButtonCalls after a tool change. Rather than updating the
 * button itself, it schedules cancelRefreshCall on the stored accessor with the delay of 30.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import events.StateAccessor;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * A Task that schedules a visibility update of a CancelButton
 */
class CancelRefreshTask extends ThreadUtils.ThreadTask {
    final StateAccessor event;
    final CancelButton cancelButton;

    CancelRefreshTask(StateAccessor event, CancelButton cancelButton) {
        this.event = event;
        this.cancelButton = cancelButton;
    }

    @Override
    public void run() {
        event.scheduleCall(30, cancelButton, CancelButtonCalls.cancelRefreshCall);
    }
}
