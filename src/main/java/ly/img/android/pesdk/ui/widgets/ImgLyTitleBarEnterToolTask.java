/*
 * Main-thread task that tells the given title bar to apply its title from the current state. It is
 * posted when a tool is entered.
 */
package ly.img.android.pesdk.ui.widgets;

import ly.img.android.pesdk.utils.ThreadUtils;

class ImgLyTitleBarEnterToolTask extends ThreadUtils.ThreadTask {
    final ImgLyTitleBar titleBar;
    ImgLyTitleBarEnterToolTask(ImgLyTitleBar titleBar) {
        super();
        this.titleBar = titleBar;
    }
    @Override
    public void run() {
        titleBar.applyTitleFromState();
    }
}
