/*
 * Task that sends a UiStateMenu back to its ground state when run.
 */
package menu.callbacks;

import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

class MenuSourceTask extends ThreadUtils.ThreadTask {
    final UiStateMenu menuState;

    MenuSourceTask(UiStateMenu menuState) {
        this.menuState = menuState;
    }

    @Override
    public void run() {
        menuState.returnToGround();
    }
}
