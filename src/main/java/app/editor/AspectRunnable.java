/*
 * Wraps a CropOverlayLayer so that its onFrameChanged can be passed to
 * ThreadUtils.runOnMainThread.
 */
package app.editor;

import ly.img.android.pesdk.utils.ThreadUtils;

class AspectRunnable extends ThreadUtils.MainThreadRunnable {
    final CropOverlayLayer layer;

    AspectRunnable(CropOverlayLayer layer) {
        this.layer = layer;
    }

    @Override
    public void run() {
        layer.onFrameChanged();
    }
}
