/*
 * Main-thread task that calls reloadParts on one VideoCompositionSettings; the composition
 * registry's init call posts it.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.utils.ThreadUtils;

class VideoCompositionRedrawTask extends ThreadUtils.ThreadTask {
    final VideoCompositionSettings settings;

    VideoCompositionRedrawTask(VideoCompositionSettings settings) {
        this.settings = settings;
    }

    @Override
    public void run() {
        settings.reloadParts();
    }
}
