/*
 * Wraps a CropOverlayLayer so that its refreshLayer can be passed to ThreadUtils.runOnMainThread.
 */
package app.editor;

import ly.img.android.pesdk.utils.ThreadUtils;

class RotationRunnable extends ThreadUtils.MainThreadRunnable {
    final CropOverlayLayer layer;

    RotationRunnable(CropOverlayLayer layer) {
        this.layer = layer;
    }

    @Override
    public void run() {
        layer.refreshLayer();
    }
}
