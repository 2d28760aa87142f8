/*
 * Holds the state of a color pipette: the touch position, a sampled pixel block and the picked
 * color, which is eased toward its target over repeated steps. A producer calls setSample with
 * pixel data; the center pixel becomes the candidate, and smoothCenterColor passes it to
 * smoothColor, which blends currentColor toward it and schedules the timer whose tick listener is
 * this state. Readers take the bitmap with getBitmap and must return it with releaseBitmap.
 * Changes are announced through notifyChanged events for position, target color and smoothed
 * color.
 */
package ly.img.android.pesdk.backend.model.state;

import app.editor.PipetteLayer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.backend.layer.base.Layer;
import ly.img.android.pesdk.utils.SmoothTimer;

public class ColorPipetteState extends AbsUILayerState implements SmoothTimer.TickListener {

    public final static Parcelable.Creator<ColorPipetteState> CREATOR = new Parcelable.Creator<ColorPipetteState>() {
        public ColorPipetteState createFromParcel(Parcel in) {
            return new ColorPipetteState(in);
        }

        public ColorPipetteState[] newArray(int size) {
            return new ColorPipetteState[size];
        }
    };
    /**
     * Divisor for both the blend weight (1/10 per step) and the timer delay in smoothColor.
     */
    private static int smoothFactor = 10;
    /**
     * Starts true, so the first consumePendingSample call reports that a sample is due.
     */
    private final AtomicBoolean pendingSample = new AtomicBoolean(true);
    /**
     * -1 marks no position yet; hasPosition treats anything not above zero as unset.
     */
    private float posX = -1;
    private float posY = -1;
    private int targetColor = Color.TRANSPARENT;
    private int currentColor = Color.TRANSPARENT;
    private int medianColor = Color.TRANSPARENT;
    /**
     * sourceLock serializes whole setSample calls; bitmapLock guards the swap of bitmap and
     * previousBitmap and is held by readers between getBitmap and releaseBitmap.
     */
    private final Lock sourceLock = new ReentrantLock();
    private final Lock bitmapLock = new ReentrantLock();
    private Bitmap bitmap = null;
    /**
     * Spare buffer from the sample before last, reused by setSample when its size still matches,
     * so new bitmaps are only allocated when the dimensions change.
     */
    private Bitmap previousBitmap = null;

    private final SmoothTimer timer = new SmoothTimer(null).setTickListener(this);

    public ColorPipetteState() {

    }

    protected ColorPipetteState(Parcel in) {
        super(in);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @MainThread
    public void onTick(@NonNull Enum event) {
        // Ticks only finish the easing while this pipette is the current layer; otherwise
        // currentColor stays at its last blended value.
        if (isCurrentLayer()) {
            currentColor = targetColor;
            notifyChanged("ColorPipetteState.COLOR");
        }
    }

    @Override
    public boolean hasCustomRevert() {
        return false;
    }

    @Override
    protected Layer createLayer() {
        return new PipetteLayer(getStateHandler());
    }

    @Override
    public String getLayerName() {
        return null;
    }

    @Override
    public boolean isDisplayable() {
        return true;
    }

    @Override
    public Integer getCanvasMode() {
        return 2;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    @MainThread
    public int getCurrentColor() {
        return currentColor;
    }

    public boolean hasPosition() {
        // Because setPosition clamps to zero, a point on the top or left edge also reads as having
        // no position.
        return posX > 0 && posY > 0;
    }

    @MainThread
    public boolean consumePendingSample() {
        // Atomically clears the flag, so only one caller sees true per requestSample.
        return pendingSample.compareAndSet(true, false);
    }

    public Bitmap getBitmap() {
        // The lock stays held on return; each call must be paired with releaseBitmap on the same
        // thread, since a ReentrantLock can only be unlocked by its owner, and setSample waits at
        // its swap until then.
        bitmapLock.lock();
        return bitmap;
    }

    @MainThread
    public int getTargetColor() {
        return targetColor;
    }

    @MainThread
    protected void smoothColor(final int newColor) {
        // Forces full opacity, so the sample's own alpha never reaches the picked color.
        int color = 0xFF000000 | newColor;

        final int aCurrent = Color.alpha(currentColor);
        final int aTarget = Color.alpha(color);
        final int rCurrent = Color.red(currentColor);
        final int rTarget = Color.red(color);
        final int gCurrent = Color.green(currentColor);
        final int gTarget = Color.green(color);
        final int bCurrent = Color.blue(currentColor);
        final int bTarget = Color.blue(color);

        // Moves each channel a tenth of the way toward the target: current red 0 and target red
        // 200 give round(0.9 * 0 + 0.1 * 200) = 20, then 38 on the next step.
        final float alpha = 1f / smoothFactor;
        final float uAlpha = 1 - alpha;

        int a = Math.round(uAlpha * aCurrent + alpha * aTarget + 0.001f);
        int r = Math.round(uAlpha * rCurrent + alpha * rTarget);
        int g = Math.round(uAlpha * gCurrent + alpha * gTarget);
        int b = Math.round(uAlpha * bCurrent + alpha * bTarget);

        currentColor = Color.argb(a, r, g, b);

        // COLOR fires only when the target changes; SMOOTH_COLOR fires while the blended color has
        // not yet reached it.
        if (targetColor != color) {
            targetColor = color;
            notifyChanged("ColorPipetteState.COLOR");
        }

        if (color != currentColor) {
            notifyChanged("ColorPipetteState.SMOOTH_COLOR");
        }
        // The delay is 1000 * 10 / 60, which is 166 in integer arithmetic.
        timer.schedule(1000 * smoothFactor / 60);
    }

    @MainThread
    public void requestSample() {
        pendingSample.set(true);
    }

    @MainThread
    public void setPosition(float x, float y) {
        posX = Math.max(x, 0);
        posY = Math.max(y, 0);
        notifyChanged("ColorPipetteState.POSITION");
    }

    public void setSample(@NonNull int[] colorMap, int width, int height) {
        sourceLock.lock();
        // Reuses the spare buffer when the dimensions match, otherwise allocates a new ARGB_8888
        // bitmap.
        Bitmap bitmap = previousBitmap;
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // Takes the middle entry: for a 3 by 3 sample of 9 ints, index (9 - 1) / 2 = 4, the center
        // pixel.
        medianColor = colorMap[(colorMap.length - 1) / 2];
        bitmap.setPixels(colorMap, 0, width, 0, 0, width, height);

        bitmapLock.lock();
        // Swaps buffers: the bitmap readers saw becomes the spare for the next sample.
        previousBitmap = this.bitmap;
        this.bitmap = bitmap;
        bitmapLock.unlock();

        sourceLock.unlock();
    }

    public void smoothCenterColor() {
        smoothColor(medianColor);
    }

    public void releaseBitmap() {
        bitmapLock.unlock();
    }

    public void snapColor() {
        // Jumps straight to the target color, skipping the easing.
        currentColor = targetColor;
        notifyChanged("ColorPipetteState.SMOOTH_COLOR");
    }
}
