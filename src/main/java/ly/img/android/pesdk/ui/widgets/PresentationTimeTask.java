package ly.img.android.pesdk.ui.widgets;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Simple task to update the presentation time of the TrimSlider
 */
class PresentationTimeTask extends ThreadUtils.ThreadTask {
    final TrimSlider trimSlider;

    PresentationTimeTask(TrimSlider trimSlider) {
        this.trimSlider = trimSlider;
    }

    @Override
    public void run() {
        // The task carries no event, so nothing from the posting moment reaches
        // updatePresentationTime.
        trimSlider.updatePresentationTime();
    }
}
