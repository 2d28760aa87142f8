/*
 * Horizontal slider view. It keeps its position as a fraction from 0 to 1 in percentageProgress
 * and converts that fraction to a value between minValue and maxValue when read. Touches turn a
 * pixel x into the fraction through xToNormalized, and drawing turns the fraction back into a
 * pixel x through valueToX. The two are inverses, so a change to one needs the matching change to
 * the other. When a snap value is set, both mappings reserve a band of two snapThreshold widths
 * around the snap point, and every touch inside it resolves to the snap value. Programmatic
 * setters never notify the listener; only touches do.
 */
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.media.DecodeOptions;

import res.Drawables;
import resources.Styleables;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.views.abstracts.UiView;
import ly.img.android.pesdk.utils.ValueUtils;

public class SeekSlider extends UiView {
  /**
   * Progress colour used when the style gives none.
   */
  private static final int accentColor = Color.argb(255, 51, 181, 229);
  final RectF trackRect = new RectF(); // A rect used at any time we need a rect
  private final Bitmap thumbNormal;
  /**
   * Left and right padding of the track in pixels, equal to half the thumb width, so a thumb at
   * either end stays inside the view.
   */
  private final float horizontalInset;
  private final float thumbHalfHeight;
  private final float thumbHalfWidth;
  private final float trackHeight;
  private final int trackColor;
  private final int progressColor;
  private final Bitmap thumbPressed;
  private float maxValue;
  /**
   * Half-width in pixels of the dead band around the snap point; at uiDensity 2 it is 20.
   */
  private int snapThreshold = Math.round(uiDensity * 10);
  private float minValue;
  private OnSeekChangeListener onSeekChangeListener;
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Thumb position as a fraction of the track: 0 is minValue and 1 is maxValue. All drawing and
   * value reads derive from it.
   */
  private float percentageProgress = 0f;
  private float lastTouchX;
  /**
   * Id of the pointer whose x drives the thumb. Pointer down and up events update it so another
   * finger can take over.
   */
  private int activePointerId = 0xFF;
  /**
   * A tracking move that is not yet a drag has to exceed this many pixels before the value follows
   * the finger.
   */
  private int touchSlop;
  /**
   * True while a touch that began on the thumb is in progress. It gates MOVE handling and selects
   * the pressed bitmap in onDraw.
   */
  private boolean tracking;
  /**
   * True once a touch is driving the value, so UP finishes the drag instead of treating the touch
   * as a tap.
   */
  private boolean dragging;
  private int steps = -1;
  /**
   * Value, in min/max units, that the thumb snaps to. Null makes both mappings linear, with no
   * dead band.
   */
  private Float snapValue = null;
  /**
   * Value, in min/max units, from which the progress colour is drawn toward the thumb.
   */
  private float neutralStartPoint = 0f;
  private Rect leftGestureRect = new Rect();
  private Rect rightGestureRect = new Rect();
  /**
   * Reused on each layout to hold the two edge strips that are excluded from system gestures.
   */
  private List exclusionRects = new ArrayList<Rect>();
  private PendingTask pendingTask = null;

  public SeekSlider(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SeekSlider(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Missing attributes fall back to Drawables.sliderThumb, a range of -100 to 100, a gray track
    // and accentColor.
    final TypedArray typedArray =
        context.obtainStyledAttributes(attrs, Styleables.seekSlider, defStyleAttr, 0);
    int drawableRes = typedArray.getResourceId(Styleables.seekSliderThumb, Drawables.sliderThumb);
    ImageSource thumb = ImageSource.create(drawableRes);

    // Both bitmaps are decoded once from the same source, one for the enabled state and one for
    // enabled plus pressed, so drawThumb only has to pick one.
    thumbNormal = thumb.getBitmap(new DecodeOptions(android.R.attr.state_enabled));
    thumbPressed = thumb.getBitmap(new DecodeOptions(android.R.attr.state_enabled, android.R.attr.state_pressed));
    minValue = typedArray.getFloat(Styleables.seekSliderMin, -100f);
    maxValue = typedArray.getFloat(Styleables.seekSliderMax, 100f);
    trackColor = typedArray.getColor(Styleables.seekSliderTrackColor, Color.GRAY);
    progressColor = typedArray.getColor(Styleables.seekSliderProgressColor, accentColor);
    typedArray.recycle();

    // Half sizes come from the normal bitmap and are used with both bitmaps for centring and hit
    // testing.
    thumbHalfWidth = 0.5f * thumbNormal.getWidth();
    thumbHalfHeight = 0.5f * thumbNormal.getHeight();

    trackHeight = uiDensity * 2f;

    horizontalInset = thumbHalfWidth;

    setFocusable(true);
    setFocusableInTouchMode(true);

    touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

    setLayerType(View.LAYER_TYPE_HARDWARE, null);
  }

  /**
   * Stops an intercepting parent, such as a scroll container, from taking over the gesture once
   * the thumb is moving. It does nothing while detached.
   */
  private void disallowParentIntercept() {
    if (getParent() != null) {
      getParent().requestDisallowInterceptTouchEvent(true);
    }
  }

  /**
   * Centres the bitmap horizontally on xPosition and vertically on the canvas middle.
   */
  private void drawThumb(float xPosition, boolean pressed, Canvas canvas) {
    canvas.drawBitmap(pressed ? thumbPressed : thumbNormal,
        xPosition - thumbHalfWidth,
        0.5f * canvas.getHeight() - thumbHalfHeight,
        paint);
  }

  /**
   * Pixel hit test. The argument is a raw touch x and passes when it lies within half a thumb
   * width of the thumb's current x.
   */
  private boolean isOnThumb(float normalizedTouchX) {
    return isThumbAt(normalizedTouchX, percentageProgress);
  }

  private boolean isThumbAt(float touchX, float percentageProgress) {
    return Math.abs(touchX - valueToX(percentageProgress)) <= thumbHalfWidth;
  }

  /**
   * Maps a fraction to a pixel x. Without snap, the fraction is scaled linearly over length, the
   * width minus both insets. With snap, fractions above the snap point fill from snapPointX +
   * snapThreshold to the end, and fractions below fill from the start to snapPointX −
   * snapThreshold. Example: width 300, inset 20, so length 260; range −100..100; snap 0, so
   * snapPoint 0.5 and snapPointX 130; threshold 20. A fraction of 0.75 gives 0.25 / 0.5 × 110 + 20
   * + 130 + 20 = 225, and 0 gives 20.
   */
  private int valueToX(float percentageProgress) {
    int length = Math.round(getWidth() - 2 * horizontalInset);
    if (snapValue == null) {
      return (int) (horizontalInset + percentageProgress * length);
    } else {
      float snapPoint = getNormalizedSnapValue();
      float snapPointX = snapPoint * length;
      float value = percentageProgress - snapPoint;
      if (value > 0) {
        return (int) (value / (1f - snapPoint) * (length - snapPointX - snapThreshold)
            + horizontalInset
            + snapPointX + snapThreshold);
      } else if (value < 0 && snapPoint > 0) {
        return (int) (value / snapPoint * (snapPointX - snapThreshold)
            + horizontalInset
            + snapPointX - snapThreshold);
      } else {
        // Reached for the snap fraction itself. It is also reached for smaller fractions when the
        // snap point is 0, which avoids dividing by snapPoint.
        return (int) (horizontalInset + snapPointX);
      }
    }
  }

  /**
   * Unboxes snapValue, so it is only called on paths that have already checked it is non-null. The
   * snap value is clamped into the range first.
   */
  private float getNormalizedSnapValue() {
    return valueToNormalized(ValueUtils.clamp(snapValue, minValue, maxValue));
  }

  /**
   * Linear and unclamped. For example, 0.625 in −100..100 gives −100 + 0.625 × 200 = 25.
   */
  private float normalizedToValue(float normalized) {
    return minValue + normalized * (maxValue - minValue);
  }

  /**
   * When the lifted pointer is the active one, control passes to index 1 if index 0 left, and to
   * index 0 otherwise. lastTouchX is reset to that pointer's x so the slop check measures from
   * there.
   */
  private void handlePointerUp(MotionEvent ev) {
    final int pointerIndex =
        (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    final int pointerId = ev.getPointerId(pointerIndex);
    if (pointerId == activePointerId) {
      final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
      lastTouchX = ev.getX(newPointerIndex);
      activePointerId = ev.getPointerId(newPointerIndex);
    }
  }

  /**
   * Inverse of valueToX, clamped to 0..1. With snap, a touch closer than snapThreshold to
   * snapPointX returns the snap fraction. Otherwise the threshold is taken off the distance and
   * the rest is scaled into that side's fraction range. Using the earlier numbers: x 225 gives 205
   * − 130 = 75, minus 20 is 55, and 55 / 110 × 0.5 + 0.5 = 0.75. x 160 is 10 px from the snap
   * point and returns 0.5.
   */
  private float xToNormalized(float touchX) {
    if (getWidth() <= 2 * horizontalInset) {
      // prevent division by zero, simply return 0.
      return 0f;
    } else if (snapValue == null) {
      int length = Math.round(getWidth() - 2 * horizontalInset);
      return Math.min(1f, Math.max(0f, (touchX - horizontalInset) / length));
    } else {
      // Inverse to valueToX
      int length = Math.round(getWidth() - 2 * horizontalInset);
      touchX -= horizontalInset;
      float snapPoint = getNormalizedSnapValue();
      float snapPointX = snapPoint * length;
      float deltaX = touchX - snapPointX;
      float snapCorrection = 0f;
      if (Math.abs(deltaX) < snapThreshold) {
        return snapPoint;
      }
      if (deltaX > 0) {
        snapCorrection = -snapThreshold;
      } else {
        snapCorrection = +snapThreshold;
      }
      deltaX += snapCorrection;
      float value = 0;
      if (deltaX > 0) {
        value = deltaX / (length - snapPointX - snapThreshold) * (1f - snapPoint);
      } else {
        value = deltaX / (snapPointX - snapThreshold) * snapPoint;
      }
      return Math.min(1f, Math.max(0f, value + snapPoint));
    }
  }

  /**
   * Reads the active pointer's x rather than index 0, so a finger that took over drives the thumb.
   */
  private void updateFromEvent(MotionEvent ev) {
    float normalizedValue = xToNormalized(ev.getX(ev.findPointerIndex(activePointerId)));
    setNormalizedValue(normalizedValue);
  }

  /**
   * Out-of-range values are pinned to 0 or 1, and a zero-width range returns 0. Example: 25 in
   * −100..100 gives 125 / 200 = 0.625.
   */
  private float valueToNormalized(float value) {
    value = ValueUtils.clamp(value, minValue, maxValue);
    return (maxValue - minValue) != 0 ? (value - minValue) / (maxValue - minValue) : 0;
  }

  /**
   * Floors the fraction at 0; xToNormalized already caps it at 1. It redraws but does not notify
   * the listener.
   */
  private void setNormalizedValue(float value) {
    percentageProgress = Math.max(0, value);
    invalidate();
  }

  public float getMax() {
    return maxValue;
  }

  public float getMin() {
    return minValue;
  }

  public float getNeutralStartPoint() {
    return neutralStartPoint;
  }

  public float getPercentageProgress() {
    return percentageProgress;
  }

  public Float getSnapValue() {
    return snapValue;
  }

  public float getValue() {
    return normalizedToValue(percentageProgress);
  }

  void startDragging() {
    dragging = true;
  }

  void stopDragging() {
    dragging = false;
  }

  /**
   * Only the bounds change. percentageProgress keeps its fraction, so getValue then reports that
   * fraction of the new range, and no redraw is requested. setMin and setMax behave the same way.
   */
  public void setRange(float min, float max) {
    this.minValue = min;
    this.maxValue = max;
  }

  /**
   * Cancels and forgets the stored pending task if one exists. Every MOVE, UP and CANCEL calls
   * this.
   */
  public void clearPending(boolean clearLater) {
    final PendingTask task = pendingTask;
    if (task != null) {
      task.cancel();
      pendingTask = null;
    }
  }

  /**
   * Draws two gray track segments split at the snap point, or at value 0 when no snap is set. Then
   * it draws the progress colour from the neutral point to the thumb, and finally the thumb, using
   * the pressed bitmap while tracking.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // With a snap value, a 1 dp gap is cut on each side of the snap point and at the neutral end
    // of the progress span. The left gap is dropped when the snap point is within 2 dp of the max
    // end, and the right gap when it is within 2 dp of the min end.
    float inset = 1 * uiDensity;

    // these positions and widths are in screen coordinates [0,width-1]
    final int neutralXPosition = valueToX(valueToNormalized(neutralStartPoint));
    final int zeroXPosition = valueToX(valueToNormalized(0f));
    final int snapXPosition = snapValue == null ? zeroXPosition : valueToX(valueToNormalized(snapValue));
    final int minXPosition = valueToX(valueToNormalized(minValue));
    final int maxXPosition = valueToX(valueToNormalized(maxValue));

    // track left of the snap point
    trackRect.set(horizontalInset,
        (int) (0.5f * (getHeight() - trackHeight)),
        snapXPosition - (snapValue != null && snapXPosition < maxXPosition - 2 * inset ? inset : 0),
        (int) (0.5f * (getHeight() + trackHeight)));
    paint.setColor(trackColor);
    canvas.drawRect(trackRect, paint);

    // track right of the snap point
    trackRect.set(snapXPosition + (snapValue != null && snapXPosition > minXPosition + 2 * inset ? inset : 0),
        (int) (0.5f * (getHeight() - trackHeight)),
        getWidth() - horizontalInset,
        (int) (0.5f * (getHeight() + trackHeight)));
    canvas.drawRect(trackRect, paint);

    // progress between neutral point and thumb
    if (neutralXPosition < valueToX(percentageProgress)) {
      trackRect.left = neutralXPosition + (snapValue != null && snapXPosition > minXPosition + 2 * inset ? inset : 0);
      trackRect.right = valueToX(percentageProgress);
    } else {
      trackRect.right = neutralXPosition - (snapValue != null && snapXPosition < maxXPosition - 2 * inset ? inset : 0);
      trackRect.left = valueToX(percentageProgress);
    }
    paint.setColor(progressColor);
    canvas.drawRect(trackRect, paint);

    // thumb
    drawThumb(valueToX(percentageProgress), tracking, canvas);
  }

  /**
   * From Android Q on, strips at the left and right edges are excluded from system gestures. Each
   * strip is as wide as the window's system gesture inset, so a drag near the track ends stays
   * with the slider.
   */
  @Override
  public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      Insets insets = getRootView().getRootWindowInsets().getSystemGestureInsets();

      leftGestureRect.set(0, 0, insets.left, getHeight());
      rightGestureRect.set(getWidth() - insets.right, 0, getWidth(), getHeight());

      exclusionRects.clear();
      exclusionRects.add(leftGestureRect);
      exclusionRects.add(rightGestureRect);

      setSystemGestureExclusionRects(exclusionRects); // relative gesture exclusion
    }
  }

  /**
   * Width is the spec size unless the spec is unspecified, in which case it is 200 px. Height is
   * the thumb bitmap height, capped by the spec size unless the spec is unspecified.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = 200;
    if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
      width = MeasureSpec.getSize(widthMeasureSpec);
    }
    int height = thumbNormal.getHeight();
    if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
      height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
    }
    setMeasuredDimension(width, height);
  }

  /**
   * A disabled slider consumes nothing. Every other path returns true except a DOWN off the thumb,
   * which returns the base view's result.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled()) {
      return false;
    }

    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_POINTER_DOWN:
        // The pointer at the last index becomes the active pointer.
        final int downPointerIndex = event.getPointerCount() - 1;
        lastTouchX = event.getX(downPointerIndex);
        activePointerId = event.getPointerId(downPointerIndex);
        invalidate();
        break;

      case MotionEvent.ACTION_POINTER_UP:
        handlePointerUp(event);
        invalidate();
        break;

      case MotionEvent.ACTION_DOWN:
        // Remember where the motion event started
        final int pressedPointerIndex = event.getPointerCount() - 1;
        lastTouchX = event.getX(pressedPointerIndex);
        activePointerId = event.getPointerId(pressedPointerIndex);

        // A press is only taken when it lands on the thumb. Dragging then starts at once and the
        // value jumps to the touch x.
        if (isOnThumb(lastTouchX)) {
          setPressed(true);
          invalidate();
          startDragging();
          updateFromEvent(event);
          disallowParentIntercept();
          tracking = true;
        } else {
          tracking = false;
          // A touch off the thumb leaves tracking false, so later MOVE events do not move the
          // thumb.
          return super.onTouchEvent(event);
        }
        break;

      case MotionEvent.ACTION_MOVE:
        if (tracking) {
          if (dragging) {
            // We're currently in a drag, update the normalizedProgress
            updateFromEvent(event);
          } else {
            // We're not in a drag yet, check moved distance
            final float x = event.getX(event.findPointerIndex(activePointerId));
            // When not already dragging, the value only starts to follow once the active pointer
            // has moved more than touchSlop from lastTouchX.
            if (Math.abs(x - lastTouchX) > touchSlop) {
              // Start dragging if moved too far
              setPressed(true);
              invalidate();
              startDragging();
              updateFromEvent(event);
              disallowParentIntercept();
            }
          }
          // Sent on every MOVE while tracking, whether or not the value changed.
          if (onSeekChangeListener != null) {
            onSeekChangeListener.onProgressChanged(this, normalizedToValue(percentageProgress));
          }
        }
        clearPending(true);
        break;

      case MotionEvent.ACTION_UP:
        if (dragging) {
          updateFromEvent(event);
          stopDragging();
          setPressed(false);
        } else {
          // Touch up when we never crossed the touch slop threshold should be
          // interpreted as a tap-seek to that location.
          startDragging();
          updateFromEvent(event);
          stopDragging();
        }
        tracking = false;
        clearPending(false);
        invalidate();
        // On every UP, tracking or not, the listener gets one more onProgressChanged and then
        // onProgressCommitted with the same value.
        if (onSeekChangeListener != null) {
          float value = normalizedToValue(percentageProgress);
          onSeekChangeListener.onProgressChanged(this, value);
          onSeekChangeListener.onProgressCommitted(this, value);
        }
        break;

      case MotionEvent.ACTION_CANCEL:
        // Cancel keeps the current value and does not notify the listener.
        if (dragging) {
          stopDragging();
          // ensure we are in a good state
          setPressed(false);
        }
        clearPending(false);
        invalidate();
        break;
    }
    return true;
  }

  public void setMax(float max) {
    maxValue = max;
  }

  public void setMin(float min) {
    minValue = min;
  }

  public void setNeutralStartPoint(float neutral) {
    neutralStartPoint = neutral;
  }

  public void setOnSeekBarChangeListener(OnSeekChangeListener onSeekChangeListener) {
    this.onSeekChangeListener = onSeekChangeListener;
  }

  /**
   * Stores the fraction without clamping or redrawing. setValue, by contrast, clamps through
   * valueToNormalized and invalidates.
   */
  public void setPercentageProgress(float normalizedProgress) {
    this.percentageProgress = normalizedProgress;
  }

  /**
   * Takes effect on the next draw or touch; no redraw is requested here.
   */
  public void setSnapValue(Float snapValue) {
    this.snapValue = snapValue;
  }

  public void setSteps(int steps) {
    this.steps = steps;
  }

  public void setValue(float value) {
    percentageProgress = valueToNormalized(value);
    invalidate();
  }

  /**
   * A callback that notifies clients about value changes made by touch.
   */
  public interface OnSeekChangeListener {
    /**
     * Called while the value is changed by touch and once more when the touch ends.
     *
     * @param rangeSlider The slider.
     * @param value The current value of the slider.
     */
    void onProgressChanged(SeekSlider rangeSlider, float value);

    /**
     * Called when a touch ends, with the final value.
     *
     * @param rangeSlider The slider.
     * @param value The final value of the slider.
     */
    void onProgressCommitted(SeekSlider rangeSlider, float value);
  }
}
