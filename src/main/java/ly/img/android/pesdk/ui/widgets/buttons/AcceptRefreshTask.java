/*
 * Main-thread task posted by AcceptButtonCalls after a tool change. It does not refresh the button
 * itself; it schedules acceptRefreshCall on the stored accessor with the delay of 30.
 */
package ly.img.android.pesdk.ui.widgets.buttons;

import events.StateAccessor;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * A Task that schedules a refresh of an AcceptButton
 */
class AcceptRefreshTask extends ThreadUtils.ThreadTask {
    final StateAccessor event;
    final AcceptButton acceptButton;

    AcceptRefreshTask(StateAccessor event, AcceptButton acceptButton) {
        this.event = event;
        this.acceptButton = acceptButton;
    }

    @Override
    public void run() {
        event.scheduleCall(30, acceptButton, AcceptButtonCalls.acceptRefreshCall);
    }
}
