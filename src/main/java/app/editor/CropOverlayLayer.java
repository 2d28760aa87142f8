/*
 * Draws the crop frame and drives it by touch. It draws a dimmed surround, corner handles, a
 * rule-of-thirds grid, edge lines and an optional circular mask, all placed by mapping the stored
 * crop rect through the render matrix. Touch handling picks one of two modes at touch down: a
 * single finger near a corner drags that corner, clamped against cropBounds in unmapped space,
 * while any other gesture moves and scales the rect from a snapshot taken at touch down. Results
 * go into TransformSettings and are committed to the EditorShowState, with animation on release.
 * Frame and selection changes go through updateTransform, which does nothing until onRectChanged
 * has supplied non-empty bounds.
 */
package app.editor;

import app.geometry.MultiRect;
import app.geometry.PooledMatrix;
import app.media.CropHandle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import ly.img.android.pesdk.backend.layer.base.UILayer;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.StateModel;
import ly.img.android.pesdk.utils.TransformedMotionEvent;
import ly.img.android.pesdk.utils.MathUtils;

public class CropOverlayLayer extends UILayer {
    /**
     * Set by onRectChanged and stored by reference. It is null until then, and updateTransform
     * skips all work while it is null or has zero width or height.
     */
    private Rect cropBounds;
    /**
     * Render matrix captured at touch down. Move events keep using this snapshot, so the drag math
     * stays in the frame the gesture started in.
     */
    private PooledMatrix tempMatrix = PooledMatrix.obtainPermanent();
    final private TransformSettings transformSettings = getStateHandler().getStateModel(TransformSettings.class);
    /**
     * Canvas scale captured when a corner drag starts; it is passed to applyTransformation on
     * every move of that drag.
     */
    private float initialScale = 1f;
    private float currentScale = 1f;
    private float[] pointBuffer = new float[]{0.0f, 0.0f};
    /**
     * Crop rect as it was at touch down. Each move event rebuilds from it, so scaling does not
     * compound across events.
     */
    private MultiRect startRect = MultiRect.obtainPermanent();
    /**
     * The corner picked at touch down, or null when the gesture moves or pinches the whole rect.
     */
    private CropHandle activeEdge = null;
    /**
     * For a corner drag, the corner's screen position at touch down; for a move, the center of the
     * unmapped crop rect.
     */
    private float touchY, touchX;
    /**
     * Cleared by the first onFrameChanged call, which always takes the non-animated branch.
     */
    private boolean firstDraw = true;
    /**
     * Scratch copy that applyDrag edits before writing the resulting corner back into its source
     * rect.
     */
    private MultiRect tempRect = MultiRect.obtainPermanent();
    private Path framePath = new Path();
    /**
     * Shared by all the draw helpers. Each helper sets colour and style before drawing, so no
     * setting carries over from the previous helper.
     */
    private Paint strokePaint = new Paint();
    /**
     * Outlines cropBounds for alpha images, with a stroke one density unit wide.
     */
    private Paint framePaint;
    /**
     * Uses the CLEAR transfer mode, so shapes drawn with it erase pixels instead of painting them.
     */
    private Paint clearPaint;
    /**
     * ARGB colours read by the draw helpers. Because they are public static fields, a change
     * affects every instance at its next draw.
     */
    public static int frameColor = 0x99ffffff;
    public static int dimColor = 0xaa000000;
    public static int borderColor = 0x66ffffff;

    public static int edgeColor = Color.WHITE;

    /**
     * These factors are multiplied by getDensity(). For example, at density 3 the default
     * touchRadius of 40 gives a 120-pixel hit radius.
     */
    public static float edgeStrokeScale = 2f;
    public static float cornerStrokeScale =2f;
    public static float gridStrokeScale = 1f;
    public static float handleHeight = 14f;
    public static float handleLength = 14.0f;
    public static float touchRadius = 40f;
    public static float minSizeScale = 8.0f;

    /**
     * Computed once, when the class is initialised. Changing handleHeight or handleLength later
     * does not update these.
     */
    public static float cornerHeightFactor = handleHeight + 2.0f;
    public static float cornerWidthFactor = handleLength + 2.0f;

    public CropOverlayLayer(StateHandler stateHandler) {
        super(stateHandler);

        strokePaint.setAntiAlias(true);

        framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setColor(borderColor);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(getDensity());

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Dims the canvas outside rect with four non-overlapping bands. The top and bottom bands span
     * the full width, while the left and right bands span only the height of rect, so no area is
     * dimmed twice. For a 1000x800 canvas and a rect from (200,100) to (800,700), the bands are y
     * 0–100, x 0–200, x 800–1000 and y 700–800.
     */
    private void drawDimOutside(Canvas canvas, RectF rect) {

        strokePaint.setColor(dimColor);
        strokePaint.setStyle(Paint.Style.FILL);

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        canvas.drawRect(0f, 0f, width, rect.top, strokePaint); // Top
        canvas.drawRect(0f, rect.top, rect.left, rect.bottom, strokePaint); // Left
        canvas.drawRect(rect.right, rect.top, width, rect.bottom, strokePaint); // Right
        canvas.drawRect(0f, rect.bottom, width, height, strokePaint); // Bottom
    }

    /**
     * Builds an L shape at the origin with both arms pointing into the rect, then shifts it to the
     * corner position given by getEdgeCoords.
     */
    private void drawHandles(Canvas canvas, MultiRect rect, CropHandle edge) {
        strokePaint.setColor(edgeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getDensity() * edgeStrokeScale);

        framePath.reset();
        // Each arm is capped at half the rect's side so that opposite handles cannot cross. At
        // density 3 an arm is 42 pixels, but on a 60-pixel-wide rect it is cut to 30.
        float localHandleLen = Math.min(getDensity() * handleLength, rect.getWidth() / 2f);
        float localHandleHeight = Math.min(getDensity() * handleHeight, rect.getHeight() / 2f);

        switch (edge) {
            case TOP_LEFT: {
                framePath.moveTo(0, localHandleHeight);
                framePath.lineTo(0, 0);
                framePath.lineTo(localHandleLen, 0);
            }
            break;
            case TOP_RIGHT: {
                framePath.moveTo(0, localHandleHeight);
                framePath.lineTo(0, 0);
                framePath.lineTo(-localHandleLen, 0);
            }
            break;
            case BOTTOM_RIGHT: {
                framePath.moveTo(0, -localHandleHeight);
                framePath.lineTo(0, 0);
                framePath.lineTo(-localHandleLen, 0);
            }
            break;
            case BOTTOM_LEFT: {
                framePath.moveTo(0, -localHandleHeight);
                framePath.lineTo(0, 0);
                framePath.lineTo(localHandleLen, 0);
            }
            break;
            // Only the four corners have a shape; any other CropHandle value throws.
            default:
                throw new RuntimeException("EDGE unknown");
        }
        float[] coords = rect.getEdgeCoords(edge);
        framePath.offset(coords[0], coords[1]);
        canvas.drawPath(framePath, strokePaint);
    }

    /**
     * Passes rect to the show state together with the current layer scale. If the show state is
     * detached, the DetachedStateException is caught and nothing is committed.
     */
    private void commitRect(MultiRect rect, boolean active, boolean animate) {
        try {
            getShowState().applyCropRect(rect, getShowState().getLayerScale(), animate);
        } catch (StateModel.DetachedStateException e) {
        }
    }

    /**
     * Returns false for NaN and for both infinities, because the absolute value of an infinity
     * exceeds Float.MAX_VALUE. It is used to discard clamp results that cannot serve as
     * coordinates.
     */
    public static boolean isFinite(float v) {
        return !Float.isNaN(v) && Math.abs(v) <= Float.MAX_VALUE;
    }

    /**
     * Maps the stored crop rect through matrix into screen space. It forces the fixed aspect ratio
     * when one is set and enforces a minimum size of minSizeScale density units, for example 24
     * pixels at density 3. The rect comes from MultiRect.obtain(), and every caller recycles it.
     */
    private MultiRect computeRect(PooledMatrix matrix) {
        MultiRect rect = transformSettings.transformCropRect(MultiRect.obtain(), matrix);
        if (transformSettings.hasFixedAspect()) {
            rect.setCenteredAspect(transformSettings.getAspectRatioValue());
            rect.setAspectRatio(transformSettings.getAspectRatioValue());
        }
        rect.setMinSize(minSizeScale * getDensity());
        return rect;
    }

    /**
     * Moves the active corner of src toward point and reports whether a bounds clamp was applied.
     * With a fixed aspect, the corner is kept on the line to the opposite corner, which preserves
     * the ratio. Without one, the corner is placed freely and corner pairs are clamped afterwards.
     * If the resulting corner is not finite, src is left unchanged and false is returned.
     */
    private boolean applyDrag(PooledMatrix matrix, MultiRect src, float[] point, boolean fixedAspect) {
        tempRect.copyFrom(src);
        boolean changed = false;
        if (fixedAspect) { // keep the dragged corner inside the bounds
            // Bounds tests run in unmapped space: points go through the inverse matrix, are
            // clamped against cropBounds, and are then mapped back with matrix.
            PooledMatrix invMatrix = matrix.inverted();
            float[] temp = new float[4];
            boolean blocked = false;
            for (Edge edge : Edge.values()) {
                temp[0] = point[0];
                temp[1] = point[1];
                invMatrix.mapPoints(temp);
                // Only the dragged point is tested against this side. If it lies beyond the side,
                // the active corner is slid along the line toward the opposite corner until it
                // meets the side.
                if (edge.isOutside(temp, cropBounds)) {
                    float[] coord0 = tempRect.getEdgeCoords(activeEdge);
                    float[] coord1 = tempRect.getEdgeCoords(activeEdge.getOpposite());
                    temp[0] = coord0[0];
                    temp[1] = coord0[1];
                    temp[2] = coord1[0];
                    temp[3] = coord1[1];
                    invMatrix.mapPoints(temp);
                    edge.clampTo(temp, cropBounds);
                    // A non-finite clamp result is ignored for this side, leaving the earlier
                    // position in place.
                    if (!isFinite(temp[0]) || !isFinite(temp[1])) {
                        continue;
                    }
                    matrix.mapPoints(temp);
                    tempRect.setEdgePosition(activeEdge, temp[0], temp[1]);
                    blocked = true;
                }
            }
            // No side blocked the drag, so the corner follows the finger exactly.
            if (!blocked) {
                tempRect.setEdgePosition(activeEdge, point);
            }
            invMatrix.recycle();
            changed = blocked;
        } else {
            tempRect.setEdgePosition(activeEdge, point);
            // The three clamps run in this order, the two neighbours first and the active corner
            // last. Each one slides the first corner of its pair along the line through both
            // corners.
            changed |= clampEdgePair(matrix, activeEdge.getHorizontalNeighbor(), activeEdge.getHorizontalNeighbor().getVerticalNeighbor(), tempRect);
            changed |= clampEdgePair(matrix, activeEdge.getVerticalNeighbor(), activeEdge.getVerticalNeighbor().getHorizontalNeighbor(), tempRect);
            changed |= clampEdgePair(matrix, activeEdge, activeEdge.getOpposite(), tempRect);
        }
        float[] coords = tempRect.getEdgeCoords(activeEdge);
        if (!isFinite(coords[0]) || !isFinite(coords[1])) {
            return false;
        }
        src.setEdgePosition(activeEdge, coords);
        return changed;
    }

    /**
     * Commits the current crop rect and only then resets it in TransformSettings, so the committed
     * value is the one read before the reset.
     */
    private void updateTransform(boolean active, boolean animate) {

        // Nothing happens before onRectChanged delivers non-empty bounds, or while the stage has
        // no area.
        if (cropBounds == null || cropBounds.width() <= 0 || cropBounds.height() <= 0 || stage.width() <= 0 || stage.height() <= 0) {
            return;
        }
        currentScale = 1f;
        pointBuffer[0] = 0.0f;
        pointBuffer[1] = 0.0f;
        MultiRect rect = transformSettings.getCropRect();
        commitRect(rect, active, animate);
        rect.recycle();
        transformSettings.resetCropRect();
    }

    /**
     * Euclidean distance between two points; for example, (0,0) and (3,4) give 5.
     */
    private float distance(float[] a, float[] b) {
        float dx = a[0] - b[0];
        float dy = a[1] - b[1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Draws a straight segment along each side, inset from both ends by the corner size so that it
     * sits between the handles.
     */
    private void drawCorners(Canvas canvas, RectF cropRect) {
        strokePaint.setColor(frameColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getDensity() * cornerStrokeScale);

        float cornerWidth = getDensity() * cornerWidthFactor;
        float cornerHeight = getDensity() * cornerHeightFactor;

        float left = cropRect.left;
        float top = cropRect.top;
        float right = cropRect.right;
        float bottom = cropRect.bottom;

        // Math.max stops a segment from running backwards on a small rect. At density 3 the inset
        // is 48 pixels, so a 40-pixel-wide rect gets a zero-length top line at left + 48.
        float[] cornerLines = new float[]{
                left + cornerWidth, top, Math.max(right - cornerWidth, left + cornerWidth), top, // Top edge
                left, top + cornerHeight, left, Math.max(bottom - cornerHeight, top + cornerHeight), // Left edge
                right, top + cornerHeight, right, Math.max(bottom - cornerHeight, top + cornerHeight), // Right edge
                left + cornerWidth, bottom, Math.max(right - cornerWidth, left + cornerWidth), bottom // Bottom edge
        };

        canvas.drawLines(cornerLines, strokePaint);
    }

    /**
     * Draws rule-of-thirds guides, two horizontal and two vertical. For a 300-pixel-tall rect, the
     * horizontal lines sit at top + 100 and top + 200.
     */
    private void drawGrid(Canvas canvas, RectF cropRect) {
        strokePaint.setColor(frameColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getDensity() * gridStrokeScale);

        float oneThirdHeight = cropRect.height() / 3f;
        float oneThirdWidth = cropRect.width() / 3f;

        float[] gridLines = new float[]{
                cropRect.left, cropRect.top + oneThirdHeight, cropRect.right, cropRect.top + oneThirdHeight,
                cropRect.left, cropRect.top + 2 * oneThirdHeight, cropRect.right, cropRect.top + 2 * oneThirdHeight,
                cropRect.left + oneThirdWidth, cropRect.top, cropRect.left + oneThirdWidth, cropRect.bottom,
                cropRect.left + 2 * oneThirdWidth, cropRect.top, cropRect.left + 2 * oneThirdWidth, cropRect.bottom
        };

        canvas.drawLines(gridLines, strokePaint);
    }

    /**
     * Dims the whole canvas and then erases a circle centered on the rect. The radius depends only
     * on the width, so the circle fits the rect only when the rect is square.
     */
    private void drawCircleMask(Canvas canvas, RectF cropRect) {
        // Example: at density 3 with a width of 300, the radius is floor((300 - 6) / 2) = 147.
        float radius = (float) Math.floor((cropRect.width() - getDensity() * cornerStrokeScale) / 2);
        canvas.drawColor(Color.parseColor("#99000000")); // dim everything, then clear the circle
        canvas.drawCircle(cropRect.centerX(), cropRect.centerY(), radius, clearPaint);
    }

    /**
     * Only corners within touchRadius times the density count; a null result means the touch is a
     * move, not a resize.
     */
    public CropHandle nearestEdge(MultiRect rect, float[] point) {
        // At density 3 the search starts at 120 pixels, so farther corners are never picked.
        float closestDistance = touchRadius * getDensity();
        CropHandle closestEdge = null;
        for (CropHandle corner : CropHandle.corners) {
            float dist = distance(point, rect.getEdgeCoords(corner));
            // The comparison is strict, so a corner exactly at the limit is ignored. On equal
            // distances, the corner that comes earlier in CropHandle.corners is kept.
            if (dist < closestDistance) {
                closestDistance = dist;
                closestEdge = corner;
            }
        }
        return closestEdge;
    }

    /**
     * The first frame change commits without animation; later ones animate while the layer is
     * active.
     */
    protected void onFrameChanged() {
        // Any call while the layer is inactive also commits without animation, not only the first
        // call.
        if (!firstDraw && isActive()) {
            updateTransform(isActive(), true);
        } else {
            firstDraw = false;
            updateTransform(isActive(), false);
        }
        requestUpdate();
    }

    /**
     * Only schedules a redraw; onDraw recomputes the frame from TransformSettings.
     */
    protected void refreshLayer() {
        requestUpdate();
    }

    /**
     * The move branch of onTouch stores the rect here and then reads it back before committing it.
     */
    protected void setCropRect(MultiRect rect) {
        transformSettings.setCurrentRelativeCropRect(rect);
    }

    /**
     * For each side of cropBounds, maps both corners into unmapped space. If the first corner lies
     * beyond that side, it is slid along the line through both corners onto the side and written
     * back in screen space. The corners are re-read on every pass, so a clamp from one side is
     * seen by the next. Returns true if any side moved edge1.
     */
    public boolean clampEdgePair(PooledMatrix matrix, CropHandle edge1, CropHandle edge2, MultiRect rect) {
        PooledMatrix invMatrix = matrix.inverted();
        boolean changed = false;
        for (Edge edge : Edge.values()) {
            float[] coord1 = rect.getEdgeCoords(edge1);
            float[] coord2 = rect.getEdgeCoords(edge2);
            float[] temp = new float[]{
                    coord1[0], coord1[1],
                    coord2[0], coord2[1]
            };

            invMatrix.mapPoints(temp);
            if (edge.isOutside(temp, cropBounds)) {
                edge.clampTo(temp, cropBounds);
                if (!isFinite(temp[0]) || !isFinite(temp[1])) {
                    continue;
                }
                matrix.mapPoints(temp);
                rect.setEdgePosition(edge1, temp[0], temp[1]);
                changed = true;
            }
        }
        invMatrix.recycle();
        return changed;
    }

    /**
     * Hands the screen-space rect, together with the matrix it was computed with, to
     * TransformSettings.
     */
    protected void applyMatrix(PooledMatrix matrix, MultiRect rect) {
        transformSettings.setCurrentRelativeCropRect(matrix, rect);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!isActive()) {
            return;
        }
        // For alpha images, cropBounds is outlined in the render state's coordinate space. save
        // and restore keep that matrix away from the screen-space drawing that follows.
        if (getShowState().isAlphaImage()) {
            canvas.save();
            canvas.concat(getRenderState());
            canvas.drawRect(cropBounds, framePaint);
            canvas.restore();
        }

        // Screen-space crop rect, recycled at the end of this method.
        MultiRect cropRect = computeRect(getRenderState());

        if (transformSettings.getCurrentAspect().isCropMaskEnabled()) {
            drawCircleMask(canvas, cropRect);
        }

        // Later draws cover earlier ones, so the handles, grid and edge lines sit on top of the
        // dim and the circle mask.
        drawDimOutside(canvas, cropRect);
        drawHandles(canvas, cropRect, CropHandle.TOP_LEFT);
        drawHandles(canvas, cropRect, CropHandle.TOP_RIGHT);
        drawHandles(canvas, cropRect, CropHandle.BOTTOM_RIGHT);
        drawHandles(canvas, cropRect, CropHandle.BOTTOM_LEFT);
        drawGrid(canvas, cropRect);
        drawCorners(canvas, cropRect);
        cropRect.recycle();
    }

    /**
     * Any two instances of exactly this class are equal, whatever their state. null, other classes
     * and subclasses are not equal.
     */
    @Override
    public boolean equals(Object obj) {
        return !(obj == null || getClass() != obj.getClass());
    }

    @Override
    public void bindShowState(EditorShowState editorShowState) {
        super.bindShowState(editorShowState);
    }

    /**
     * super.onTouch always runs, even when the layer is inactive. The crop rect is read fresh on
     * every event and recycled at the end.
     */
    @Override
    public void onTouch(final TransformedMotionEvent event) {
        super.onTouch(event);
        final TransformedMotionEvent touchPoint = event.getScreenEvent();

        if (!isActive()) {
            return;
        }

        MultiRect rect = transformSettings.getCropRect();

        if (event.isActionUp()) { // Release
            MultiRect finalRect = transformSettings.getCropRect();
            // On release, the stored crop rect is committed with animation and no drag math runs.
            commitRect(finalRect, true, true);
            finalRect.recycle();
        } else {
            if (event.isActionDown()) { // Down
                tempMatrix.set(getRenderState());
                MultiRect screenCropRect = computeRect(tempMatrix);
                // Only a single-pointer touch can pick a corner. Two or more pointers always start
                // a move or a pinch.
                this.activeEdge = event.pointerCount() == 1
                        ? nearestEdge(screenCropRect, touchPoint.getPosition(0))
                        : null;
                if (this.activeEdge != null) {
                    float[] coord = screenCropRect.getEdgeCoords(this.activeEdge);
                    this.touchX = coord[0];
                    this.touchY = coord[1];
                    this.initialScale = getShowState().getCanvasScale();
                    tempMatrix.set(getRenderState());
                    startRect.copyFrom(rect);
                } else {
                    // In a move, the anchor is the center of the unmapped crop rect, not its
                    // screen position.
                    this.touchX = rect.centerX();
                    this.touchY = rect.centerY();
                    startRect.copyFrom(rect);
                }
                screenCropRect.recycle();
            } else {
                // Move events reuse tempMatrix from touch down instead of the current render
                // state.
                MultiRect screenCropRect = computeRect(tempMatrix);
                if (this.activeEdge != null) {
                    final TransformedMotionEvent.TransformDiff diff = touchPoint.obtainTransformDifference();
                    // The target is the corner's start position plus the reported offset. For
                    // example, a corner at (100, 200) with an offset of (15, -5) aims at (115,
                    // 195).
                    float[] point = new float[]{this.touchX + diff.dx, this.touchY + diff.dy};
                    diff.recycle();
                    boolean constraints = applyDrag(tempMatrix, screenCropRect, point, transformSettings.hasFixedAspect());
                    applyMatrix(tempMatrix, screenCropRect);
                    // With a fixed aspect, the view is adjusted only when applyDrag had to clamp;
                    // otherwise it is adjusted on every move. The corner is mapped back through
                    // the inverse snapshot and then through the current transformation before
                    // applyTransformation receives it along with the start scale and the target
                    // point.
                    if (!transformSettings.hasFixedAspect() || constraints) {
                        float[] coord = screenCropRect.getEdgeCoords(this.activeEdge);
                        PooledMatrix invMatrix = tempMatrix.inverted();
                        invMatrix.mapPoints(coord);
                        PooledMatrix matrix = transformSettings.getTransformation();
                        matrix.mapPoints(coord);
                        matrix.recycle();
                        invMatrix.recycle();
                        getShowState().applyTransformation(this.initialScale, coord, point);
                    }
                } else {
                    final TransformedMotionEvent.TransformDiff diff = event.obtainTransformDifference();
                    // Each move starts again from startRect, scaling it by 1 / diff.scale and
                    // centering it at the start center minus the offset. A pinch of scale 2 halves
                    // the rect, and an offset of (30, -10) moves a center at (500, 400) to (470,
                    // 410).
                    rect.copyFrom(startRect);
                    rect.scaleUniformly(1f / diff.scale);
                    rect.centerAt(this.touchX - diff.dx, this.touchY - diff.dy);
                    diff.recycle();
                    // The rect is stored first and then read back, so the commit, made without
                    // animation, uses exactly what TransformSettings keeps.
                    setCropRect(rect);
                    MultiRect updatedRect = transformSettings.getCropRect();
                    commitRect(updatedRect, true, false);
                    updatedRect.recycle();
                }
                screenCropRect.recycle();
            }
        }
        rect.recycle();
        requestUpdate();
    }

    @Override
    public boolean isDoubleTapEnabled() {
        return false;
    }

    @Override
    public boolean onTouchMove(final TransformedMotionEvent event) {
        return false;
    }

    @Override
    protected void onAttachedToUI(final StateHandler editorStateHandler) {
        super.onAttachedToUI(editorStateHandler);
    }

    @Override
    protected void onDetachedFromUI(final StateHandler stateHandler) {
        super.onDetachedFromUI(stateHandler);
    }

    @Override
    public void onRectChanged(Rect newBounds) {
        // Keeps the Rect object itself, not a copy. The clamps and the guard in updateTransform
        // all read it.
        this.cropBounds = newBounds;
    }


    @Override
    public void onSelected() {
        super.onSelected();
        // The reset comes before updateTransform reads the crop rect, so selecting the layer
        // commits the reset rect with animation.
        transformSettings.resetCropRect();
        updateTransform(false, true);
        requestUpdate();
    }

    @Override
    public void onDeselected() {
        super.onDeselected();
        updateTransform(true, true);
        requestUpdate();
    }

    /**
     * Sides of cropBounds. Each method takes a point array whose first pair is the point under
     * test and whose second pair, together with the first, defines the line that clampTo slides
     * along. isOutside looks only at the first point.
     */
    private enum Edge {
        TOP {
            @Override
            boolean isOutside(float[] rectPts, Rect cropRect) {
                return rectPts[1] < cropRect.top;
            }

            @Override
            void clampTo(float[] rectPts, Rect cropRect) {
                // The line is evaluated while the array still holds the original point; the side
                // coordinate is written last.
                rectPts[0] = MathUtils.lineXAtY(rectPts, cropRect.top);
                rectPts[1] = cropRect.top;
            }
        },
        BOTTOM {
            @Override
            boolean isOutside(float[] rectPts, Rect cropRect) {
                return rectPts[1] > cropRect.bottom;
            }

            @Override
            void clampTo(float[] rectPts, Rect cropRect) {
                rectPts[0] = MathUtils.lineXAtY(rectPts, cropRect.bottom);
                rectPts[1] = cropRect.bottom;
            }
        },
        LEFT {
            @Override
            boolean isOutside(float[] rectPts, Rect cropRect) {
                return rectPts[0] < cropRect.left;
            }

            @Override
            void clampTo(float[] rectPts, Rect cropRect) {
                // As in TOP, the line is evaluated before either coordinate of the first point
                // changes.
                rectPts[1] = MathUtils.lineYAtX(rectPts, cropRect.left);
                rectPts[0] = cropRect.left;
            }
        },
        RIGHT {
            @Override
            boolean isOutside(float[] rectPts, Rect cropRect) {
                return rectPts[0] > cropRect.right;
            }

            @Override
            void clampTo(float[] rectPts, Rect cropRect) {
                rectPts[1] = MathUtils.lineYAtX(rectPts, cropRect.right);
                rectPts[0] = cropRect.right;
            }
        };

        abstract boolean isOutside(float[] rectPts, Rect cropRect);

        abstract void clampTo(float[] rectPts, Rect cropRect);
    }
}
