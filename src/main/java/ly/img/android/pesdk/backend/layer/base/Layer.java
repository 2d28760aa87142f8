package ly.img.android.pesdk.backend.layer.base;

import android.graphics.Canvas;
import android.graphics.Rect;

import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * What the editor view does with the layer of a layer settings: draws it, tells it the stage and
 * image rect, and hands it the touches on it.
 */
public interface Layer {
    boolean isTouchable();

    boolean onTouchStart();

    void onTouch(TransformedMotionEvent event);

    boolean isDoubleTapEnabled();

    /** Whether the touch of event lies on this layer, so a tap selects it. */
    default boolean hitTest(TransformedMotionEvent event) {
        // By default no touch hits the layer, so a tap never selects it.
        return false;
    }

    boolean onTouchMove(TransformedMotionEvent event);

    boolean onTouchEnd();

    void onRectChanged(Rect imageRect);

    void onSelected();

    void onDeselected();

    void onSizeChanged(int width, int height);

    /**
     * This and the other defaults report false or do nothing; a layer overrides those that apply
     * to it.
     */
    default boolean isVisible() {
        return false;
    }

    default void onDraw(Canvas canvas) {
    }

    default boolean attachToUi() {
        return false;
    }

    default boolean detachFromUi() {
        return false;
    }

    default void markDirty() {
    }

    default void markClean() {
    }

    default boolean isGlBased() {
        return false;
    }
}
