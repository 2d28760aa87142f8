package app.geometry;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.media.CropHandle;
import ly.img.android.pesdk.utils.DebugInfo;
import ly.img.android.pesdk.utils.MathUtils;

/**
 * Pooled float rectangle that can hold an aspect ratio, a minimum size and a limit rectangle.
 * Almost every mutator re-applies these after changing the edges, so callers see a constrained
 * rectangle.
 */
public class MultiRect extends RectF implements Recyclable, Resettable {
    public static final Parcelable.Creator<MultiRect> CREATOR = new Parcelable.Creator() {
        @Override // android.os.Parcelable.Creator
        public MultiRect createFromParcel(Parcel parcel) {
            MultiRect multiRect = new MultiRect();
            multiRect.readFromParcel(parcel);
            return multiRect;
        }

        @Override // android.os.Parcelable.Creator
        public MultiRect[] newArray(int i) {
            return new MultiRect[i];
        }
    };
    /**
     * Shared pool of up to 2000 instances; obtain and recycle go through it, and finalize reports
     * instances that were never recycled.
     */
    private static final ObjectPool pool = new ObjectPool(2000, MultiRect::new);
    private Double aspectRatio;
    private boolean hasMinSize;
    private boolean limited;
    private RectF limits;
    private float minSize;
    private boolean permanent;
    private Recyclable parent;
    private volatile boolean recycled;

    protected MultiRect() {
        this.permanent = false;
        this.parent = null;
        this.recycled = false;
        this.limits = new RectF();
        // Float.MIN_VALUE is the smallest positive float, not a negative value, so an unset
        // minimum is close to zero. It is only applied when hasMinSize is true.
        this.minSize = Float.MIN_VALUE;
        this.hasMinSize = false;
        this.limited = false;
        this.aspectRatio = null;
    }

    public static MultiRect obtainFitted(double d, double d2, double d3, double d4) {
        return fitInto(obtain(), d, d2, d3, d4);
    }

    // Enforces aspect ratio, minimum size and limits, keeping the given handle's point in place.
    private void applyConstraints(CropHandle cropHandle) {
        // A NaN or infinite edge cannot be resized in a meaningful way, so the rectangle is left
        // as it is.
        if (isFiniteValue(this.top) && isFiniteValue(this.left) && isFiniteValue(this.right) && isFiniteValue(this.bottom)) {
            double d = this.minSize;
            double d2;
            if (hasAspectRatio()) {
                double d3 = width();
                d2 = height();
                // Compares the current width/height with the target ratio and shrinks the
                // dimension that is too large. Example: a 200x100 box at ratio 1.0 becomes
                // 100x100.
                double d4 = d3 / d2;
                if (this.aspectRatio > d4) {
                    d2 = d3 / this.aspectRatio;
                } else if (this.aspectRatio < d4) {
                    d3 = this.aspectRatio * d2;
                }
                if (this.hasMinSize) {
                    // Wide or square ratio: the height is the short side, so the minimum is
                    // applied to the height and the width follows. With ratio 2 and minimum 50,
                    // the size becomes 100x50.
                    if (this.aspectRatio >= 1.0d && d2 < d) {
                        double d5 = this.aspectRatio * d;
                        d2 = d;
                        d = d5;
                    } else if (this.aspectRatio <= 1.0d && d3 < d) {
                        d2 = d / this.aspectRatio;
                    } else {
                        d = d3;
                    }
                } else {
                    d = d3;
                }
                if (this.limited) {
                    double width2 = this.limits.width();
                    double height2 = this.limits.height();
                    double d8 = width2 / height2;
                    // If the box is wider than the limits, it is fitted to the limit width.
                    // Otherwise it is fitted to the limit height, and the ratio is kept either
                    // way.
                    if (this.aspectRatio >= d8 && d > width2) {
                        d2 = width2 / this.aspectRatio;
                        d = width2;
                    } else if (this.aspectRatio <= d8 && d2 > height2) {
                        d = height2 * this.aspectRatio;
                        d2 = height2;
                    }
                }
            } else if (this.limited && this.hasMinSize) {
                // Without a ratio, each side is clamped between the minimum size and the limit
                // size, one side at a time.
                double d3 = MathUtils.clamp(width(), d, this.limits.width());
                d2 = MathUtils.clamp(height(), d, this.limits.height());
                d = d3;
            } else if (this.hasMinSize) {
                double max = Math.max(width(), d);
                d2 = Math.max(height(), d);
                d = max;
            } else if (!this.limited) {
                return;
            } else {
                d = Math.min(width(), this.limits.width());
                d2 = Math.min(height(), this.limits.height());
            }
            // Rebuilds the box at the computed size so that the anchor point of cropHandle stays
            // where it was. A null handle keeps the center fixed.
            resizeAtEdge(cropHandle, (float) d, (float) d2);
        }
    }

    /**
     * Moves the top-left corner to (f, f2) without changing the size. When limited, the box is
     * pushed back inside the limits, and the left/top edge takes priority if the box is larger
     * than the limits.
     */
    private void offsetClamped(float f, float f2) {
        if (this.limited) {
            if (f < this.limits.left) {
                f = this.limits.left;
            } else if (width() + f > this.limits.right) {
                f = this.limits.right - width();
            }
            if (f2 < this.limits.top) {
                f2 = this.limits.top;
            } else if (height() + f2 > this.limits.bottom) {
                f2 = this.limits.bottom - height();
            }
        }
        super.offsetTo(f, f2);
    }

    /**
     * Places the box so that the given handle lands on (f, f2), and clamps the result to the
     * limits. A null handle centers the box on the point.
     */
    private void placeAtEdge(CropHandle cropHandle, float f, float f2) {
        float width = width();
        float height = height();
        if (cropHandle == null) {
            centerAt2(f, f2);
            return;
        }
        switch (cropHandle) {
            case TOP_LEFT:
                offsetClamped(f, f2);
                return;
            case TOP_RIGHT:
                offsetClamped(f - width, f2);
                return;
            case BOTTOM_RIGHT:
                offsetClamped(f - width, f2 - height);
                return;
            case BOTTOM_LEFT:
                offsetClamped(f, f2 - height);
                return;
            case TOP:
                offsetClamped(f - (width / 2.0f), f2);
                return;
            case LEFT:
                offsetClamped(f, f2 - (height / 2.0f));
                return;
            case RIGHT:
                offsetClamped(f - width, f2 - (height / 2.0f));
                return;
            case BOTTOM:
                offsetClamped(f - (width / 2.0f), f2 - height);
                return;
            default:
                throw new RuntimeException("Edge: " + cropHandle.name() + " not supported by iSetEdgeOffset()");
        }
    }

    private void resizeAtEdge(CropHandle cropHandle, float f, float f2) {
        // The anchor is read before the edges are zeroed below, because after that the old
        // position would be lost.
        float g = cropHandle != null ? cropHandle.getX(this) : centerX();
        float h = cropHandle != null ? cropHandle.getY(this) : centerY();
        this.left = 0.0f;
        this.right = f;
        this.top = 0.0f;
        this.bottom = f2;
        placeAtEdge(cropHandle, g, h);
    }

    private static boolean isFiniteValue(float f) {
        // f == f is false only for NaN.
        return f == f && !Float.isInfinite(f);
    }

    public static MultiRect obtain() {
        return (MultiRect) pool.obtain();
    }

    public static MultiRect obtain(float f, float f2, float f3, float f4) {
        MultiRect obtain = obtain();
        obtain.set(f, f2, f3, f4);
        return obtain;
    }

    public static MultiRect obtain(int i, int i2, int i3, int i4) {
        return obtain((float) i, (float) i2, (float) i3, (float) i4);
    }

    public static MultiRect obtainCopy(MultiRect multiRect) {
        MultiRect obtain = obtain();
        obtain.copyFrom(multiRect);
        return obtain;
    }

    public MultiRect scaleAboutCenter(float f, float f2) {
        float width = (width() / 2.0f) * f;
        float height = (height() / 2.0f) * f2;
        float centerX = centerX();
        float centerY = centerY();
        this.top = centerY - height;
        this.left = centerX - width;
        this.right = centerX + width;
        this.bottom = centerY + height;
        applyConstraints(null);
        return this;
    }

    public void setBounds(int i, int i2, int i3, int i4) {
        set(i, i2, i3, i4);
    }

    public void copyFrom(MultiRect multiRect) {
        super.set(multiRect);
        this.minSize = multiRect.minSize;
        this.limited = multiRect.limited;
        this.limits.set(multiRect.limits);
        this.hasMinSize = multiRect.hasMinSize;
        this.aspectRatio = multiRect.aspectRatio;
        applyConstraints(null);
    }

    public void setCenteredAspect(double d) {
        double min = Math.min(width(), height());
        double centerX = centerX();
        double centerY = centerY();
        // Builds a box around the same center whose shorter dimension equals the old shorter side.
        // Example: a 100x60 box with d = 2 becomes 120x60.
        double d2 = d > 1.0d ? min / 2.0d : (min / 2.0d) / d;
        double d3 = d > 1.0d ? d * (min / 2.0d) : min / 2.0d;
        set((float) (centerX - d3), (float) (centerY - d2), (float) (centerX + d3), (float) (centerY + d2));
    }

    public double getAspectRatio() {
        float width = width();
        float height = height();
        // A zero width or height gives 0 here instead of infinity or NaN.
        if (width == 0.0f || height == 0.0f) {
            return 0.0d;
        }
        return (double) width / height;
    }

    /**
     * The Clamped setters move one edge, clamped to the limits, and do not re-apply the ratio or
     * minimum size.
     */
    public MultiRect setBottomClamped(float f) {
        this.bottom = this.limited ? Math.min(f, this.limits.bottom) : f;
        return this;
    }

    public MultiRect reapply() {
        set(getLeft(), getTop(), getRight(), getBottom());
        return this;
    }

    public MultiRect centerAt(float f, float f2) {
        centerAt2(f, f2);
        applyConstraints(null);
        return this;
    }

    public MultiRect setEdgeAt(CropHandle cropHandle, float f, float f2) {
        placeAtEdge(cropHandle, f, f2);
        applyConstraints(cropHandle);
        return this;
    }

    public MultiRect setEdgePosition(CropHandle cropHandle, float f, float f2) {
        switch (cropHandle) {
            case TOP_LEFT:
                this.left = f;
                this.top = f2;
                break;
            case TOP_RIGHT:
                this.right = f;
                this.top = f2;
                break;
            case BOTTOM_RIGHT:
                this.right = f;
                this.bottom = f2;
                break;
            case BOTTOM_LEFT:
                this.left = f;
                this.bottom = f2;
                break;
            case TOP:
                this.top = f2;
                break;
            case LEFT:
                this.left = f;
                break;
            case RIGHT:
                this.right = f;
                break;
            case BOTTOM:
                this.bottom = f2;
                break;
            default:
                break;
        }
        // The handle being dragged moves freely, and its opposite handle is the anchor kept fixed
        // while constraints are applied.
        applyConstraints(cropHandle.getOpposite());
        return this;
    }

    public MultiRect setEdgePosition(CropHandle cropHandle, float[] fArr) {
        setEdgePosition(cropHandle, fArr[0], fArr[1]);
        return this;
    }

    public MultiRect setAspectRatio(double d) {
        // The box is first reshaped around its center, and only then is the ratio stored and
        // enforced.
        setCenteredAspect(d);
        this.aspectRatio = Double.valueOf(d);
        applyConstraints(null);
        return this;
    }

    public void setHeight(float f) {
        this.bottom = this.top + f;
        applyConstraints(CropHandle.TOP_LEFT);
    }

    public float getBottom() {
        return this.bottom;
    }

    public MultiRect setLeftClamped(float f) {
        this.left = this.limited ? Math.max(f, this.limits.left) : f;
        return this;
    }

    /**
     * Passing null removes the limits. The old limits rectangle is kept but is ignored while
     * limited is false.
     */
    public MultiRect limitTo(Rect rect) {
        this.limited = rect != null;
        if (this.limited) {
            this.limits.set(rect);
        }
        applyConstraints(null);
        return this;
    }

    public MultiRect setMinSize(float f) {
        this.minSize = f;
        this.hasMinSize = true;
        applyConstraints(null);
        return this;
    }

    public float[] getEdgeCoords(CropHandle cropHandle) {
        return cropHandle.getPosition(this);
    }

    public MultiRect setRightClamped(float f) {
        this.right = this.limited ? Math.min(f, this.limits.right) : f;
        return this;
    }

    public MultiRect fillPoints(float[] fArr) {
        return fillPoints(fArr, false);
    }

    public void setSizeAt(float f, float f2, CropHandle cropHandle) {
        // Arguments are swapped on purpose: f is the height and f2 is the width in the call to
        // resizeAtEdge.
        resizeAtEdge(cropHandle, f2, f);
        applyConstraints(cropHandle);
    }

    /**
     * Writes four corner points as x,y pairs. When z is true, the top and bottom values are
     * swapped in each pair, which flips the points vertically.
     */
    public MultiRect fillPoints(float[] fArr, boolean z) {
        fArr[0] = this.left;
        fArr[1] = z ? this.bottom : this.top;
        fArr[2] = this.left;
        fArr[3] = z ? this.top : this.bottom;
        fArr[4] = this.right;
        fArr[5] = z ? this.bottom : this.top;
        fArr[6] = this.right;
        fArr[7] = z ? this.top : this.bottom;
        return this;
    }

    public MultiRect setTopClamped(float f) {
        this.top = this.limited ? Math.max(f, this.limits.top) : f;
        return this;
    }

    /**
     * Angles other than 0, 90, 180 and 270 leave fArr unchanged. The array needs at least 8 slots.
     */
    public MultiRect fillPointsRotated(float[] fArr, boolean z, int i) {
        if (i == 0) {
            return fillPoints(fArr, z);
        }
        if (i == 90) {
            fArr[0] = this.right;
            fArr[1] = z ? this.top : this.bottom;
            fArr[2] = this.left;
            fArr[3] = z ? this.top : this.bottom;
            fArr[4] = this.right;
            fArr[5] = z ? this.bottom : this.top;
            fArr[6] = this.left;
            fArr[7] = z ? this.bottom : this.top;
        } else if (i == 180) {
            fArr[0] = this.right;
            fArr[1] = z ? this.top : this.bottom;
            fArr[2] = this.right;
            fArr[3] = z ? this.bottom : this.top;
            fArr[4] = this.left;
            fArr[5] = z ? this.top : this.bottom;
            fArr[6] = this.left;
            fArr[7] = z ? this.bottom : this.top;
        } else if (i == 270) {
            fArr[0] = this.left;
            fArr[1] = z ? this.top : this.bottom;
            fArr[2] = this.right;
            fArr[3] = z ? this.top : this.bottom;
            fArr[4] = this.left;
            fArr[5] = z ? this.bottom : this.top;
            fArr[6] = this.right;
            fArr[7] = z ? this.bottom : this.top;
        }
        return this;
    }

    public void fillCorners(float[] fArr) {
        fArr[0] = this.left;
        fArr[1] = this.top;
        fArr[2] = this.right;
        fArr[3] = this.top;
        fArr[4] = this.right;
        fArr[5] = this.bottom;
        fArr[6] = this.left;
        fArr[7] = this.bottom;
    }

    public float getHeight() {
        return height();
    }

    public float getLeft() {
        return this.left;
    }

    public float getRight() {
        return this.right;
    }

    public float getTop() {
        return this.top;
    }

    public float getWidth() {
        return width();
    }

    public boolean hasAspectRatio() {
        return this.aspectRatio != null;
    }

    public MultiRect centerAt2(float f, float f2) {
        offsetClamped(f - (width() / 2.0f), f2 - (height() / 2.0f));
        return this;
    }

    @Override // app.geometry.Recyclable
    public Recyclable getParent() {
        return this.parent;
    }

    /**
     * Lets the pool count instances that were collected without being recycled.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        pool.onFinalized(this);
    }

    @Override // app.geometry.Recyclable
    public void onRecycled() {
    }

    public boolean isNotEmpty() {
        return !super.isEmpty();
    }

    public boolean overlaps(MultiRect multiRect) {
        return multiRect.getLeft() < this.right && this.left < multiRect.getRight() && multiRect.getTop() < this.bottom && this.top < multiRect.getBottom();
    }

    public MultiRect transformBy(PooledMatrix pooledMatrix) {
        pooledMatrix.mapRect(this);
        return this;
    }

    @Override // android.graphics.RectF
    public boolean intersect(RectF rectF) {
        boolean intersect = super.intersect(rectF);
        applyConstraints(null);
        return intersect;
    }

    @Override // app.geometry.Recyclable
    public void setParent(Recyclable recyclable) {
        this.parent = recyclable;
    }

    @Override // android.graphics.RectF
    public void inset(float f, float f2) {
        super.inset(f, f2);
        applyConstraints(null);
    }

    @Override // android.graphics.RectF
    public void offset(float f, float f2) {
        // When limited, an offset that would cross a limit is replaced by the distance to that
        // limit.
        if (this.limited) {
            if (this.right + f > this.limits.right) {
                f = this.limits.right - this.right;
            } else if (this.left + f < this.limits.left) {
                f = this.limits.left - this.left;
            }
            if (this.bottom + f2 > this.limits.bottom) {
                f2 = this.limits.bottom - this.bottom;
            } else if (this.top + f2 < this.limits.top) {
                f2 = this.limits.top - this.top;
            }
        }
        super.offset(f, f2);
        applyConstraints(null);
    }

    @Override // android.graphics.RectF
    public void offsetTo(float f, float f2) {
        offsetClamped(f, f2);
        applyConstraints(null);
    }

    @Override // android.graphics.RectF
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        applyConstraints(null);
    }

    @Override // android.graphics.RectF
    public void set(float f, float f2, float f3, float f4) {
        super.set(f, f2, f3, f4);
        applyConstraints(null);
    }

    @Override // android.graphics.RectF
    public void setEmpty() {
        super.setEmpty();
        applyConstraints(null);
    }

    @Override // android.graphics.RectF
    public boolean setIntersect(RectF rectF, RectF rectF2) {
        boolean intersect = super.setIntersect(rectF, rectF2);
        applyConstraints(null);
        return intersect;
    }

    @Override // android.graphics.RectF
    public void sort() {
        super.sort();
        applyConstraints(null);
    }

    @Override // android.graphics.RectF
    public void union(float f, float f2, float f3, float f4) {
        super.union(f, f2, f3, f4);
        applyConstraints(null);
    }

    @Override // app.geometry.Resettable
    public void reset() {
        this.top = 0.0f;
        this.left = 0.0f;
        this.right = 0.0f;
        this.bottom = 0.0f;
        this.recycled = false;
        this.minSize = Float.MIN_VALUE;
        this.limited = false;
        this.hasMinSize = false;
        this.aspectRatio = null;
        this.permanent = false;
    }

    public Rect toRoundedOut() {
        // The returned Rect comes from RectPool, and the caller owns it.
        Rect obtain = RectPool.obtain();
        super.roundOut(obtain);
        return obtain;
    }

    public void scale(float f) {
        this.top *= f;
        this.left *= f;
        this.right *= f;
        this.bottom *= f;
        applyConstraints(null);
    }

    @Override // android.graphics.RectF
    public boolean intersect(float f, float f2, float f3, float f4) {
        boolean intersect = super.intersect(f, f2, f3, f4);
        applyConstraints(null);
        return intersect;
    }

    @Override // android.graphics.RectF
    public void set(RectF rectF) {
        super.set(rectF);
        applyConstraints(null);
    }

    @Override // android.graphics.RectF
    public void set(Rect rect) {
        super.set(rect);
        applyConstraints(null);
    }

    @Override // app.geometry.Recyclable
    public void recycle() {
        // Permanent instances are never returned to the pool by recycle, and a second recycle
        // only logs an error. Both cases are reported without throwing.
        if (this.permanent) {
            Log.e("IllegalState", "recycle of a permanent MultiRect is not allowed with recycle() use forcedRecycle() instead, " + DebugInfo.getStackTraceString());
            return;
        }
        if (!this.recycled) {
            this.recycled = true;
            // recycled is set before release so that a repeated call is caught even while release
            // is still running.
            pool.recycle(this);
            return;
        }
        Log.e("IllegalState", "MultiRect already recycled, " + DebugInfo.getStackTraceString());
    }

    @Override // android.graphics.RectF
    public void union(RectF rectF) {
        super.union(rectF);
        applyConstraints(null);
    }

    public static MultiRect fitInto(MultiRect multiRect, int i, int i2, int i3, int i4, boolean z) {
        return fitInto(multiRect, (double) i, (double) i2, (double) i3, (double) i4, z);
    }

    @Override // android.graphics.RectF
    public void union(float f, float f2) {
        super.union(f, f2);
        applyConstraints(null);
    }

    public static MultiRect fitInto(MultiRect multiRect, double d, double d2, double d3, double d4) {
        return fitInto(multiRect, d, d2, d3, d4, true);
    }

    /**
     * A permanent instance refuses recycle.
     */
    public static MultiRect obtainPermanent() {
        MultiRect obtain = (MultiRect) pool.obtain();
        obtain.permanent = true;
        return obtain;
    }

    public static MultiRect obtainPermanent(float f, float f2, float f3, float f4) {
        MultiRect obtain = obtain(f, f2, f3, f4);
        obtain.permanent = true;
        return obtain;
    }

    public MultiRect scaleDown(float f) {
        this.top /= f;
        this.left /= f;
        this.right /= f;
        this.bottom /= f;
        applyConstraints(null);
        return this;
    }

    public static MultiRect obtain(RectF rectF) {
        MultiRect obtain = obtain();
        obtain.set(rectF);
        return obtain;
    }

    // Scales a d x d2 box to fit (z true) or fill (z false) a d3 x d4 area and centers it there.
    public static MultiRect fitInto(MultiRect multiRect, double d, double d2, double d3, double d4, boolean z) {
        double d5 = d3 / d;
        double d6 = d4 / d2;
        // When both scales are infinite because the source size is zero, the size is kept
        // unscaled.
        if (d5 != Double.POSITIVE_INFINITY || d6 != Double.POSITIVE_INFINITY) {
            // Fit uses the smaller of the two scales and fill uses the larger. Example: fitting a
            // 200x100 box into 100x100 gives 100x50 at top 25.
            if (z == (d5 <= d6)) {
                d2 = (d2 * d3) / d;
                d = d3;
            } else {
                d = (d * d4) / d2;
                d2 = d4;
            }
        }
        double d7 = 0.0d;
        double d8;
        // Only the axis that was not matched to the area gets a centering offset.
        if (d == d3) {
            d8 = (d4 - d2) / 2.0d;
        } else if (d2 == d4) {
            d8 = 0.0d;
            d7 = (d3 - d) / 2.0d;
        } else {
            d7 = (d3 - d) / 2.0d;
            d8 = (d4 - d2) / 2.0d;
        }
        multiRect.set((float) d7, (float) d8, (float) (d7 + d), (float) (d8 + d2));
        return multiRect;
    }

    public static MultiRect obtain(RecyclableHolder poolSource) {
        return (MultiRect) pool.obtain(poolSource);
    }

    public static MultiRect obtain(RecyclableHolder poolSource, int i, int i2, int i3, int i4) {
        return obtain(poolSource, (float) i, (float) i2, (float) i3, (float) i4);
    }

    public static MultiRect obtain(RecyclableHolder poolSource, float f, float f2, float f3, float f4) {
        MultiRect obtain = obtain(poolSource);
        obtain.set(f, f2, f3, f4);
        return obtain;
    }

    public static MultiRect obtainCopy(RecyclableHolder poolSource, MultiRect multiRect) {
        MultiRect obtain = obtain(poolSource);
        obtain.copyFrom(multiRect);
        return obtain;
    }

    public MultiRect expandBy(float f) {
        this.top -= f;
        this.left -= f;
        this.right += f;
        this.bottom += f;
        applyConstraints(null);
        return this;
    }

    public Rect toRounded() {
        Rect obtain = RectPool.obtain();
        super.round(obtain);
        return obtain;
    }

    public void roundOutInPlace() {
        // Rounds outward so the integer box fully covers the float box. The constraints then run
        // again through set.
        setBounds((int) Math.floor(this.left), (int) Math.floor(this.top), (int) Math.ceil(this.right), (int) Math.ceil(this.bottom));
    }

    public void roundInPlace() {
        // Unlike the other mutators, rounding skips the constraint pass.
        this.left = Math.round(this.left);
        this.top = Math.round(this.top);
        this.right = Math.round(this.right);
        this.bottom = Math.round(this.bottom);
    }

    public MultiRect expandBy(float f, float f2) {
        this.top -= f2;
        this.left -= f;
        this.right += f;
        this.bottom += f2;
        applyConstraints(null);
        return this;
    }

    /**
     * scaleAboutCenter already applies the constraints, so the second pass here only repeats it.
     */
    public MultiRect scaleUniformly(float f) {
        scaleAboutCenter(f, f);
        applyConstraints(null);
        return this;
    }

    public MultiRect limitTo(RectF rectF) {
        this.limited = rectF != null;
        if (this.limited) {
            this.limits.set(rectF);
        }
        applyConstraints(null);
        return this;
    }
}
