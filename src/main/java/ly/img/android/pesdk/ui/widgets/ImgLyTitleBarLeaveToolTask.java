/*
 * Main-thread task that runs the title bar's reverse title update. It is posted when a tool is
 * left, with or without revert.
 */
package ly.img.android.pesdk.ui.widgets;

import ly.img.android.pesdk.utils.ThreadUtils;

class ImgLyTitleBarLeaveToolTask extends ThreadUtils.ThreadTask {
    final ImgLyTitleBar titleBar;
    ImgLyTitleBarLeaveToolTask(ImgLyTitleBar titleBar) {
        super();
        this.titleBar = titleBar;
    }
    @Override
    public void run() {
        titleBar.applyTitleFromStateReverse();
    }
}
