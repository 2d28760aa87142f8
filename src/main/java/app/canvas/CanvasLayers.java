/*
 * Static helper that forwards a bounded alpha layer save to Canvas.saveLayerAlpha.
 */
package app.canvas;

import android.graphics.Canvas;

public abstract class CanvasLayers {

    public static int saveLayer(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
    }
}
