package app.editor;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Posts onFrameChanged to the main thread for an aspect event.
 */
class AspectRunnable extends ThreadUtils.f_2 {
    final CropOverlayLayer layer;

    AspectRunnable(CropOverlayLayer layer) {
        this.layer = layer;
    }

    @Override
    public void run() {
        layer.onFrameChanged();
    }
}
