/*
 * Carries a ToolContainer and the StateAccessor that raised a tool stack change. When run, it
 * applies the UiStateMenu read from that accessor to the container; ToolContainerCalls posts it to
 * the main thread.
 */
package ly.img.android.pesdk.ui.widgets;

import events.StateAccessor;

import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Task to call {@link ToolContainer#applyToolStack(UiStateMenu)} on the MainThread
 */
class ToolContainerTask extends ThreadUtils.ThreadTask {
    final ToolContainer toolContainer;
    final StateAccessor event;

    ToolContainerTask(ToolContainer toolContainer, StateAccessor event) {
        this.toolContainer = toolContainer;
        this.event = event;
    }

    @Override
    public void run() {
        toolContainer.applyToolStack(event.getState(UiStateMenu.class));
    }
}
