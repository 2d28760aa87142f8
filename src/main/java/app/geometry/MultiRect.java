/*
 * A RectF that keeps optional constraints (a fixed aspect ratio, a minimum side length and
 * bounding limits) and re-applies them after most changes. Mutators call applyConstraints with a
 * handle, or null for the center. It computes a target width and height, then resizeAtEdge
 * rebuilds the box at that size around the handle's point, and placeAtEdge and offsetClamped shift
 * it back inside the limits. The Clamped setters, roundInPlace and transformBy skip this step.
 * Instances come from a shared pool through the obtain methods and go back through recycle, which
 * refuses permanent ones, and reset turns every constraint off.
 */
package app.geometry;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.media.CropHandle;
import ly.img.android.pesdk.utils.DebugInfo;
import ly.img.android.pesdk.utils.MathUtils;

public class MultiRect extends RectF implements Recyclable, Resettable {
    /**
     * Recreates a rectangle from a parcel using a MultiRect built directly, not taken from the
     * pool. Only the four edges travel, so aspect ratio, minimum size and limits start unset.
     */
    public static final Parcelable.Creator<MultiRect> CREATOR = new Parcelable.Creator() {
        @Override // android.os.Parcelable.Creator
        public MultiRect createFromParcel(Parcel parcel) {
            MultiRect multiRect = new MultiRect();
            multiRect.readFromParcel(parcel);
            return multiRect;
        }

        @Override // android.os.Parcelable.Creator
        public MultiRect[] newArray(int size) {
            return new MultiRect[size];
        }
    };
    /**
     * Shared pool of up to 2000 instances; obtain and recycle go through it, and finalize reports
     * instances that were never recycled.
     */
    private static final ObjectPool pool = new ObjectPool(2000, MultiRect::new);
    /**
     * Required width/height ratio, or null for none; applyConstraints tests it through
     * hasAspectRatio.
     */
    private Double aspectRatio;
    private boolean hasMinSize;
    private boolean limited;
    /**
     * Bounds the box must stay within, read only while limited is true. It is one reused RectF
     * whose values survive when limits are turned off.
     */
    private RectF limits;
    /**
     * Smallest allowed side length, ignored while hasMinSize is false.
     */
    private float minSize;
    private boolean permanent;
    private Recyclable parent;
    /**
     * Set by the first recycle call so that a second one is detected; reset clears it.
     */
    private volatile boolean recycled;

    /**
     * Starts with no constraints. minSize starts at Float.MIN_VALUE, the smallest positive float.
     */
    protected MultiRect() {
        this.permanent = false;
        this.parent = null;
        this.recycled = false;
        this.limits = new RectF();
        this.minSize = Float.MIN_VALUE;
        this.hasMinSize = false;
        this.limited = false;
        this.aspectRatio = null;
    }

    /**
     * Takes a pooled instance and fits a width x height box inside the area in fit mode, centered.
     */
    public static MultiRect obtainFitted(double width, double height, double areaWidth, double areaHeight) {
        return fitInto(obtain(), width, height, areaWidth, areaHeight);
    }

    // Enforces aspect ratio, minimum size and limits, keeping the given handle's point in place.
    private void applyConstraints(CropHandle cropHandle) {
        // Constraints run only when all four edges are finite, so a box with a NaN or infinite
        // edge is left as it is. d carries the target width and d2 the target height; d starts at
        // minSize because the min-size branches use it as the floor.
        if (isFiniteValue(this.top) && isFiniteValue(this.left) && isFiniteValue(this.right) && isFiniteValue(this.bottom)) {
            double d = this.minSize;
            double d2;
            // With an aspect ratio, the side that is too long for the ratio is shortened. Example:
            // 200x100 with ratio 1 gives d4 = 2, so the width becomes 1 x 100 = 100. A 100x100 box
            // with ratio 2 keeps width 100 and takes height 100 / 2 = 50.
            if (hasAspectRatio()) {
                double d3 = width();
                d2 = height();
                double d4 = d3 / d2;
                if (this.aspectRatio > d4) {
                    d2 = d3 / this.aspectRatio;
                } else if (this.aspectRatio < d4) {
                    d3 = this.aspectRatio * d2;
                }
                // The minimum is applied to the short side and the other side follows the ratio.
                // Example: ratio 2, min 50, height 30 gives height 50 and width 100; ratio 0.5,
                // min 50, width 30 gives width 50 and height 100. A ratio of exactly 1 takes the
                // first branch when the height is short.
                if (this.hasMinSize) {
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
                // Limits then cap the box while keeping the ratio, setting the side that would
                // overflow to the limit. Example: limits 400x200 (ratio 2), ratio 1, size 300x300:
                // the width test fails because 1 < 2, and the height test gives 200x200. Because
                // limits come after the minimum, they win when the two conflict.
                if (this.limited) {
                    double width2 = this.limits.width();
                    double height2 = this.limits.height();
                    double d8 = width2 / height2;
                    if (this.aspectRatio >= d8 && d > width2) {
                        d2 = width2 / this.aspectRatio;
                        d = width2;
                    } else if (this.aspectRatio <= d8 && d2 > height2) {
                        d = height2 * this.aspectRatio;
                        d2 = height2;
                    }
                }
            } else if (this.limited && this.hasMinSize) {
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
            // The computed size is applied around the handle's point, and placement clamps the box
            // into the limits when limited.
            resizeAtEdge(cropHandle, (float) d, (float) d2);
        }
    }

    /**
     * Moves the top-left corner to (x, y) without changing the size. When limited, the box is
     * pushed back inside the limits, and the left/top edge takes priority if the box is larger
     * than the limits.
     */
    private void offsetClamped(float x, float y) {
        if (this.limited) {
            if (x < this.limits.left) {
                x = this.limits.left;
            } else if (width() + x > this.limits.right) {
                x = this.limits.right - width();
            }
            if (y < this.limits.top) {
                y = this.limits.top;
            } else if (height() + y > this.limits.bottom) {
                y = this.limits.bottom - height();
            }
        }
        // Calls RectF's offsetTo, not this class's override. The override runs applyConstraints,
        // which would come back here through resizeAtEdge and placeAtEdge. Example: limits 0..100
        // across, width 30, x = 90 gives 90 + 30 > 100, so x becomes 70.
        super.offsetTo(x, y);
    }

    /**
     * Places the box so that the given handle lands on (x, y), and clamps the result to the
     * limits. A null handle centers the box on the point.
     */
    private void placeAtEdge(CropHandle cropHandle, float x, float y) {
        float width = width();
        float height = height();
        if (cropHandle == null) {
            centerAtClamped(x, y);
            return;
        }
        // Corner handles put that corner on the point, and side handles put the middle of that
        // side on it. Example: TOP with width 100 at x = 200 places left at 150.
        switch (cropHandle) {
            case TOP_LEFT:
                offsetClamped(x, y);
                return;
            case TOP_RIGHT:
                offsetClamped(x - width, y);
                return;
            case BOTTOM_RIGHT:
                offsetClamped(x - width, y - height);
                return;
            case BOTTOM_LEFT:
                offsetClamped(x, y - height);
                return;
            case TOP:
                offsetClamped(x - (width / 2.0f), y);
                return;
            case LEFT:
                offsetClamped(x, y - (height / 2.0f));
                return;
            case RIGHT:
                offsetClamped(x - width, y - (height / 2.0f));
                return;
            case BOTTOM:
                offsetClamped(x - (width / 2.0f), y - height);
                return;
            default:
                // Any handle value not listed above throws.
                throw new RuntimeException("Edge: " + cropHandle.name() + " not supported by iSetEdgeOffset()");
        }
    }

    /**
     * Resizes to width x height while keeping the handle's current point fixed, or the center for
     * a null handle. The anchor is read before the edges are rewritten, because afterwards it
     * would come from the temporary box.
     */
    private void resizeAtEdge(CropHandle cropHandle, float width, float height) {
        float anchorX = cropHandle != null ? cropHandle.getX(this) : centerX();
        float anchorY = cropHandle != null ? cropHandle.getY(this) : centerY();
        // Edges are written straight to the fields, not through set, so applyConstraints is not
        // re-entered from inside itself.
        this.left = 0.0f;
        this.right = width;
        this.top = 0.0f;
        this.bottom = height;
        placeAtEdge(cropHandle, anchorX, anchorY);
    }

    private static boolean isFiniteValue(float value) {
        // value == value is false only for NaN.
        return value == value && !Float.isInfinite(value);
    }

    public static MultiRect obtain() {
        return (MultiRect) pool.obtain();
    }

    public static MultiRect obtain(float left, float top, float right, float bottom) {
        MultiRect obtain = obtain();
        obtain.set(left, top, right, bottom);
        return obtain;
    }

    public static MultiRect obtain(int left, int top, int right, int bottom) {
        return obtain((float) left, (float) top, (float) right, (float) bottom);
    }

    public static MultiRect obtainCopy(MultiRect multiRect) {
        MultiRect obtain = obtain();
        obtain.copyFrom(multiRect);
        return obtain;
    }

    /**
     * Each half-size is multiplied around the current center. Example: a 100x60 box centered at
     * (50, 30) with scaleX 2 and scaleY 1 becomes left -50, top 0, right 150, bottom 60, and
     * constraints are then applied centered.
     */
    public MultiRect scaleAboutCenter(float scaleX, float scaleY) {
        float width = (width() / 2.0f) * scaleX;
        float height = (height() / 2.0f) * scaleY;
        float centerX = centerX();
        float centerY = centerY();
        this.top = centerY - height;
        this.left = centerX - width;
        this.right = centerX + width;
        this.bottom = centerY + height;
        applyConstraints(null);
        return this;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        set(left, top, right, bottom);
    }

    /**
     * Copies edges, limits, minimum size and aspect ratio; permanent, parent and recycled keep
     * this instance's values.
     */
    public void copyFrom(MultiRect multiRect) {
        // RectF's set is used so this instance's old constraints are not applied to the incoming
        // edges; the copied constraints are applied once at the end.
        super.set(multiRect);
        this.minSize = multiRect.minSize;
        this.limited = multiRect.limited;
        this.limits.set(multiRect.limits);
        this.hasMinSize = multiRect.hasMinSize;
        this.aspectRatio = multiRect.aspectRatio;
        applyConstraints(null);
    }

    public void setCenteredAspect(double aspect) {
        double min = Math.min(width(), height());
        double centerX = centerX();
        double centerY = centerY();
        // Builds a box around the same center whose shorter dimension equals the old shorter side.
        // Example: a 100x60 box with aspect = 2 becomes 120x60.
        double halfHeight = aspect > 1.0d ? min / 2.0d : (min / 2.0d) / aspect;
        double halfWidth = aspect > 1.0d ? aspect * (min / 2.0d) : min / 2.0d;
        set((float) (centerX - halfWidth), (float) (centerY - halfHeight), (float) (centerX + halfWidth), (float) (centerY + halfHeight));
    }

    /**
     * Width over height, or 0 when either side is zero, which avoids dividing by zero. Example:
     * 200x100 gives 2.0.
     */
    public double getAspectRatio() {
        float width = width();
        float height = height();
        if (width == 0.0f || height == 0.0f) {
            return 0.0d;
        }
        return (double) width / height;
    }

    /**
     * Moves only the bottom edge, clamped to the limits when limited. applyConstraints is not run,
     * so aspect ratio and minimum size are not re-enforced. The other Clamped setters follow the
     * same rule for their edge.
     */
    public MultiRect setBottomClamped(float bottom) {
        this.bottom = this.limited ? Math.min(bottom, this.limits.bottom) : bottom;
        return this;
    }

    /**
     * Passes the current edges through the overridden set so the constraints are applied again to
     * the box as it is.
     */
    public MultiRect reapply() {
        set(getLeft(), getTop(), getRight(), getBottom());
        return this;
    }

    public MultiRect centerAt(float x, float y) {
        centerAtClamped(x, y);
        applyConstraints(null);
        return this;
    }

    /**
     * Moves the box so the handle lands on the point, then applies constraints anchored at that
     * same handle, so its resulting point stays fixed while resizing.
     */
    public MultiRect setEdgeAt(CropHandle cropHandle, float x, float y) {
        placeAtEdge(cropHandle, x, y);
        applyConstraints(cropHandle);
        return this;
    }

    public MultiRect setEdgePosition(CropHandle cropHandle, float x, float y) {
        // Drags only the edges the handle owns, so the box changes size: corner handles move two
        // edges, side handles one. cropHandle must not be null, because a switch on a null enum
        // throws NullPointerException.
        switch (cropHandle) {
            case TOP_LEFT:
                this.left = x;
                this.top = y;
                break;
            case TOP_RIGHT:
                this.right = x;
                this.top = y;
                break;
            case BOTTOM_RIGHT:
                this.right = x;
                this.bottom = y;
                break;
            case BOTTOM_LEFT:
                this.left = x;
                this.bottom = y;
                break;
            case TOP:
                this.top = y;
                break;
            case LEFT:
                this.left = x;
                break;
            case RIGHT:
                this.right = x;
                break;
            case BOTTOM:
                this.bottom = y;
                break;
            default:
                break;
        }
        // Constraints are anchored at the opposite handle, so the side being dragged is the one
        // that absorbs any resize.
        applyConstraints(cropHandle.getOpposite());
        return this;
    }

    public MultiRect setEdgePosition(CropHandle cropHandle, float[] point) {
        setEdgePosition(cropHandle, point[0], point[1]);
        return this;
    }

    public MultiRect setAspectRatio(double aspectRatio) {
        // setCenteredAspect calls set, which still applies the old constraints. The new ratio is
        // stored only afterwards, and the final applyConstraints enforces it.
        setCenteredAspect(aspectRatio);
        this.aspectRatio = Double.valueOf(aspectRatio);
        applyConstraints(null);
        return this;
    }

    /**
     * Changes only the bottom edge and anchors constraints at TOP_LEFT, so the top-left corner
     * stays where it was.
     */
    public void setHeight(float height) {
        this.bottom = this.top + height;
        applyConstraints(CropHandle.TOP_LEFT);
    }

    public float getBottom() {
        return this.bottom;
    }

    public MultiRect setLeftClamped(float left) {
        this.left = this.limited ? Math.max(left, this.limits.left) : left;
        return this;
    }

    /**
     * A null rect turns limits off but leaves the stored limits values. A non-null rect copies its
     * values into the reused limits RectF before constraints run.
     */
    public MultiRect limitTo(Rect rect) {
        this.limited = rect != null;
        if (this.limited) {
            this.limits.set(rect);
        }
        applyConstraints(null);
        return this;
    }

    /**
     * Turns the minimum on; hasMinSize is cleared only by reset or by copyFrom from an instance
     * without a minimum.
     */
    public MultiRect setMinSize(float minSize) {
        this.minSize = minSize;
        this.hasMinSize = true;
        applyConstraints(null);
        return this;
    }

    public float[] getEdgeCoords(CropHandle cropHandle) {
        return cropHandle.getPosition(this);
    }

    public MultiRect setRightClamped(float right) {
        this.right = this.limited ? Math.min(right, this.limits.right) : right;
        return this;
    }

    public MultiRect fillPoints(float[] points) {
        return fillPoints(points, false);
    }

    public void setSizeAt(float height, float width, CropHandle cropHandle) {
        // The height comes first here, while resizeAtEdge takes the width first.
        resizeAtEdge(cropHandle, width, height);
        applyConstraints(cropHandle);
    }

    /**
     * Writes four corner points as x,y pairs. When flipVertically is true, the top and bottom values are
     * swapped in each pair, which flips the points vertically.
     */
    public MultiRect fillPoints(float[] points, boolean flipVertically) {
        // Pair order is left-top, left-bottom, right-top, right-bottom, which differs from the
        // clockwise order of fillCorners; points needs at least 8 slots.
        points[0] = this.left;
        points[1] = flipVertically ? this.bottom : this.top;
        points[2] = this.left;
        points[3] = flipVertically ? this.top : this.bottom;
        points[4] = this.right;
        points[5] = flipVertically ? this.bottom : this.top;
        points[6] = this.right;
        points[7] = flipVertically ? this.top : this.bottom;
        return this;
    }

    public MultiRect setTopClamped(float top) {
        this.top = this.limited ? Math.max(top, this.limits.top) : top;
        return this;
    }

    /**
     * Angles other than 0, 90, 180 and 270 leave points unchanged. The array needs at least 8 slots.
     */
    public MultiRect fillPointsRotated(float[] points, boolean flipVertically, int rotation) {
        if (rotation == 0) {
            return fillPoints(points, flipVertically);
        }
        if (rotation == 90) {
            // At 90 degrees without flip, the pairs are (right, bottom), (left, bottom), (right,
            // top), (left, top). Flipping swaps top and bottom in every pair.
            points[0] = this.right;
            points[1] = flipVertically ? this.top : this.bottom;
            points[2] = this.left;
            points[3] = flipVertically ? this.top : this.bottom;
            points[4] = this.right;
            points[5] = flipVertically ? this.bottom : this.top;
            points[6] = this.left;
            points[7] = flipVertically ? this.bottom : this.top;
        } else if (rotation == 180) {
            points[0] = this.right;
            points[1] = flipVertically ? this.top : this.bottom;
            points[2] = this.right;
            points[3] = flipVertically ? this.bottom : this.top;
            points[4] = this.left;
            points[5] = flipVertically ? this.top : this.bottom;
            points[6] = this.left;
            points[7] = flipVertically ? this.bottom : this.top;
        } else if (rotation == 270) {
            points[0] = this.left;
            points[1] = flipVertically ? this.top : this.bottom;
            points[2] = this.right;
            points[3] = flipVertically ? this.top : this.bottom;
            points[4] = this.left;
            points[5] = flipVertically ? this.bottom : this.top;
            points[6] = this.right;
            points[7] = flipVertically ? this.bottom : this.top;
        }
        return this;
    }

    /**
     * Writes the corners in screen order top-left, top-right, bottom-right, bottom-left; points
     * needs at least 8 slots.
     */
    public void fillCorners(float[] points) {
        points[0] = this.left;
        points[1] = this.top;
        points[2] = this.right;
        points[3] = this.top;
        points[4] = this.right;
        points[5] = this.bottom;
        points[6] = this.left;
        points[7] = this.bottom;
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

    /**
     * Centers the box on the point with limit clamping only; unlike centerAt, no aspect ratio or
     * minimum size is applied.
     */
    public MultiRect centerAtClamped(float x, float y) {
        offsetClamped(x - (width() / 2.0f), y - (height() / 2.0f));
        return this;
    }

    @Override // app.geometry.Recyclable
    public Recyclable getParent() {
        return this.parent;
    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        pool.onFinalized(this);
    }

    @Override // app.geometry.Recyclable
    public void onRecycled() {
    }

    /**
     * RectF.isEmpty is true when left >= right or top >= bottom, so this is true only for a box
     * with positive width and height.
     */
    public boolean isNotEmpty() {
        return !super.isEmpty();
    }

    /**
     * Uses strict comparisons, so boxes that only share an edge do not overlap. Example:
     * horizontal ranges 0..10 and 10..20 give false.
     */
    public boolean overlaps(MultiRect multiRect) {
        return multiRect.getLeft() < this.right && this.left < multiRect.getRight() && multiRect.getTop() < this.bottom && this.top < multiRect.getBottom();
    }

    /**
     * Hands this box to pooledMatrix.mapRect; applyConstraints is not called afterwards.
     */
    public MultiRect transformBy(PooledMatrix pooledMatrix) {
        pooledMatrix.mapRect(this);
        return this;
    }

    @Override // android.graphics.RectF
    public boolean intersect(RectF rectF) {
        // The returned flag comes from RectF before constraints run, so it reflects the plain
        // intersection even if applyConstraints then resizes the box.
        boolean intersect = super.intersect(rectF);
        applyConstraints(null);
        return intersect;
    }

    @Override // app.geometry.Recyclable
    public void setParent(Recyclable recyclable) {
        this.parent = recyclable;
    }

    @Override // android.graphics.RectF
    public void inset(float dx, float dy) {
        super.inset(dx, dy);
        applyConstraints(null);
    }

    @Override // android.graphics.RectF
    public void offset(float dx, float dy) {
        // When limited, an offset that would cross a limit is replaced by the distance to that
        // limit.
        if (this.limited) {
            // Example: limits right 100, box right 90, dx 20 gives dx = 10, so the box stops at
            // the limit.
            if (this.right + dx > this.limits.right) {
                dx = this.limits.right - this.right;
            } else if (this.left + dx < this.limits.left) {
                dx = this.limits.left - this.left;
            }
            if (this.bottom + dy > this.limits.bottom) {
                dy = this.limits.bottom - this.bottom;
            } else if (this.top + dy < this.limits.top) {
                dy = this.limits.top - this.top;
            }
        }
        super.offset(dx, dy);
        applyConstraints(null);
    }

    @Override // android.graphics.RectF
    public void offsetTo(float newLeft, float newTop) {
        // Routed through offsetClamped so the new position respects the limits before constraints
        // are re-applied.
        offsetClamped(newLeft, newTop);
        applyConstraints(null);
    }

    @Override // android.graphics.RectF
    public void readFromParcel(Parcel parcel) {
        // Only the four edges come from the parcel; constraints already set on this instance are
        // re-applied to them.
        super.readFromParcel(parcel);
        applyConstraints(null);
    }

    @Override // android.graphics.RectF
    public void set(float left, float top, float right, float bottom) {
        // Every set overload reapplies the constraints, so a value written here may come back
        // resized or moved.
        super.set(left, top, right, bottom);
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
    public void union(float left, float top, float right, float bottom) {
        super.union(left, top, right, bottom);
        applyConstraints(null);
    }

    @Override // app.geometry.Resettable
    public void reset() {
        // Restores the constructor's state. parent and the stored limits values are not touched,
        // and the limits stay unused because limited becomes false.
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
        // Returns a Rect taken from RectPool, with left and top floored and right and bottom
        // ceiled.
        Rect obtain = RectPool.obtain();
        super.roundOut(obtain);
        return obtain;
    }

    /**
     * Multiplies every edge, so position scales about the origin as well as size. Example: (10,
     * 10, 20, 20) with factor 2 becomes (20, 20, 40, 40).
     */
    public void scale(float factor) {
        this.top *= factor;
        this.left *= factor;
        this.right *= factor;
        this.bottom *= factor;
        applyConstraints(null);
    }

    @Override // android.graphics.RectF
    public boolean intersect(float left, float top, float right, float bottom) {
        boolean intersect = super.intersect(left, top, right, bottom);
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
            // The instance is marked before it is handed to the pool, and reset clears the mark
            // again.
            this.recycled = true;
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

    public static MultiRect fitInto(MultiRect multiRect, int width, int height, int areaWidth, int areaHeight, boolean fit) {
        return fitInto(multiRect, (double) width, (double) height, (double) areaWidth, (double) areaHeight, fit);
    }

    @Override // android.graphics.RectF
    public void union(float x, float y) {
        super.union(x, y);
        applyConstraints(null);
    }

    public static MultiRect fitInto(MultiRect multiRect, double width, double height, double areaWidth, double areaHeight) {
        return fitInto(multiRect, width, height, areaWidth, areaHeight, true);
    }

    /**
     * A permanent instance refuses recycle.
     */
    public static MultiRect obtainPermanent() {
        // Marks the pooled instance permanent right after obtaining it. The float overload sets
        // the edges first, through set and its constraints.
        MultiRect obtain = (MultiRect) pool.obtain();
        obtain.permanent = true;
        return obtain;
    }

    public static MultiRect obtainPermanent(float left, float top, float right, float bottom) {
        MultiRect obtain = obtain(left, top, right, bottom);
        obtain.permanent = true;
        return obtain;
    }

    /**
     * Divides every edge. A divisor of 0 turns edges into infinities or NaN, and applyConstraints
     * then leaves them because they are not finite.
     */
    public MultiRect scaleDown(float divisor) {
        this.top /= divisor;
        this.left /= divisor;
        this.right /= divisor;
        this.bottom /= divisor;
        applyConstraints(null);
        return this;
    }

    public static MultiRect obtain(RectF rectF) {
        MultiRect obtain = obtain();
        obtain.set(rectF);
        return obtain;
    }

    // Scales a width x height box to fit (fit true) or fill (fit false) an areaWidth x areaHeight area and centers it there.
    public static MultiRect fitInto(MultiRect multiRect, double width, double height, double areaWidth, double areaHeight, boolean fit) {
        // scaleX and scaleY are the factors that would make each side match the area.
        double scaleX = areaWidth / width;
        double scaleY = areaHeight / height;
        // Both factors are infinite only when width and height are 0 and the area is positive. The
        // size then stays as given, and the zero-size box lands at the area's center.
        if (scaleX != Double.POSITIVE_INFINITY || scaleY != Double.POSITIVE_INFINITY) {
            // fit true picks the smaller factor so the box fits inside, and false picks the larger
            // so it fills. Example: 200x100 into 100x100 gives 100x50 when fitting and 200x100
            // when filling.
            if (fit == (scaleX <= scaleY)) {
                height = (height * areaWidth) / width;
                width = areaWidth;
            } else {
                width = (width * areaHeight) / height;
                height = areaHeight;
            }
        }
        // The side that matches the area gets offset 0 and the other is centered. Example: fitting
        // above gives top 25, so (0, 25, 100, 75); filling gives left -50, so (-50, 0, 150, 100).
        double left = 0.0d;
        double top;
        if (width == areaWidth) {
            top = (areaHeight - height) / 2.0d;
        } else if (height == areaHeight) {
            top = 0.0d;
            left = (areaWidth - width) / 2.0d;
        } else {
            left = (areaWidth - width) / 2.0d;
            top = (areaHeight - height) / 2.0d;
        }
        // set applies multiRect's own constraints, so a constrained instance may end up differing
        // from the fitted box.
        multiRect.set((float) left, (float) top, (float) (left + width), (float) (top + height));
        return multiRect;
    }

    public static MultiRect obtain(RecyclableHolder poolSource) {
        return (MultiRect) pool.obtain(poolSource);
    }

    public static MultiRect obtain(RecyclableHolder poolSource, int left, int top, int right, int bottom) {
        return obtain(poolSource, (float) left, (float) top, (float) right, (float) bottom);
    }

    public static MultiRect obtain(RecyclableHolder poolSource, float left, float top, float right, float bottom) {
        MultiRect obtain = obtain(poolSource);
        obtain.set(left, top, right, bottom);
        return obtain;
    }

    public static MultiRect obtainCopy(RecyclableHolder poolSource, MultiRect multiRect) {
        MultiRect obtain = obtain(poolSource);
        obtain.copyFrom(multiRect);
        return obtain;
    }

    /**
     * Pushes every edge outward by amount, so each side grows by twice amount, and a negative
     * amount shrinks it. Example: (10, 10, 20, 20) with 5 becomes (5, 5, 25, 25).
     */
    public MultiRect expandBy(float amount) {
        this.top -= amount;
        this.left -= amount;
        this.right += amount;
        this.bottom += amount;
        applyConstraints(null);
        return this;
    }

    public Rect toRounded() {
        Rect obtain = RectPool.obtain();
        super.round(obtain);
        return obtain;
    }

    /**
     * Floors left and top and ceils right and bottom, then goes through setBounds and set so
     * constraints are re-applied.
     */
    public void roundOutInPlace() {
        setBounds((int) Math.floor(this.left), (int) Math.floor(this.top), (int) Math.ceil(this.right), (int) Math.ceil(this.bottom));
    }

    /**
     * Rounds each edge by writing the fields directly, so unlike roundOutInPlace no constraints
     * are re-applied.
     */
    public void roundInPlace() {
        this.left = Math.round(this.left);
        this.top = Math.round(this.top);
        this.right = Math.round(this.right);
        this.bottom = Math.round(this.bottom);
    }

    public MultiRect expandBy(float dx, float dy) {
        this.top -= dy;
        this.left -= dx;
        this.right += dx;
        this.bottom += dy;
        applyConstraints(null);
        return this;
    }

    /**
     * Scales both axes by the same factor about the center.
     */
    public MultiRect scaleUniformly(float scale) {
        scaleAboutCenter(scale, scale);
        applyConstraints(null);
        return this;
    }

    /**
     * Same as the Rect overload, for a RectF.
     */
    public MultiRect limitTo(RectF rectF) {
        this.limited = rectF != null;
        if (this.limited) {
            this.limits.set(rectF);
        }
        applyConstraints(null);
        return this;
    }
}
