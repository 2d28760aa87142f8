package ly.img.android.pesdk.ui.widgets;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Simple task to update the current range of the TrimSlider
 */
class VideoListTask extends ThreadUtils.ThreadTask {
    final TrimSlider trimSlider;

    VideoListTask(TrimSlider trimSlider) {
        this.trimSlider = trimSlider;
    }

    @Override
    public void run() {
        // This task is posted for video list and for start time changes alike.
        trimSlider.updateRange();
    }
}
