/*
 * Computes snap targets for moving and rotating a sprite within a visible area, and draws the
 * matching guide lines. Horizontal and vertical targets come from optional centres and from start,
 * end, top and bottom margins; a margin counts only when its percentage is finite. Rotation
 * targets come from a sorted copy of the given angles, wrapped past 360. The calculate methods
 * snap a value through SnapUtils and record in flags whether a snap happened; draw reads those
 * flags, so they must run before draw. The get variants return the snapped value without touching
 * the flags, and reset clears them.
 */
package app.snap

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import context.AppContext
import app.geometry.MultiRect
import app.geometry.PooledMatrix
import kotlin.math.abs
import kotlin.math.min
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.SnapUtils
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.getColor

class AlignmentGuides(
    snapThresholdDp: Float,
    private val startMarginPercentage: Float,
    private val topMarginPercentage: Float,
    private val endMarginPercentage: Float,
    private val bottomMarginPercentage: Float,
    private val horizontalCenterEnabled: Boolean,
    private val verticalCenterEnabled: Boolean,
    rotationSnapPoints: FloatArray,
    stateHandler: StateHandler
) {
    private val density = AppContext.resources
        .displayMetrics.density

    /**
     * Converts the threshold to pixels: 8 dp at density 2.5 gives 20 px.
     */
    private val snapThreshold = snapThresholdDp * density

    // Sorted copy of the snap points, closed with the first point plus 360 degrees unless the last point already covers it
    private val rotationSnaps = run {
        // With no points, min and max fall back to 0 and 360, so the gap is 0 and the empty copy
        // turns rotation snapping off. Points 0, 90, 180 and 270 leave a gap of 90, so 360 is
        // added and an angle near 355 can snap to 360. Points 0 and 360 leave a gap of 0 and are
        // kept unchanged.
        val min: Float = rotationSnapPoints.minOrNull() ?: 0f
        val max: Float = rotationSnapPoints.maxOrNull() ?: 360f
        if (min + 360f - max < 0.1) {
            rotationSnapPoints.copyOf()
        } else {
            rotationSnapPoints.copyOf(rotationSnapPoints.size + 1).apply {
                set(lastIndex, min + 360f)
            }
        }.also { it.sort() }

    }

    /**
     * A margin given as NaN or infinity switches that margin off.
     */
    private val useTopMargin = topMarginPercentage.isFinite()
    private val useStartMargin = startMarginPercentage.isFinite()
    private val useEndMargin = endMarginPercentage.isFinite()
    private val useBottomMargin = bottomMarginPercentage.isFinite()

    /**
     * True when at least one horizontal target exists; otherwise the X methods return the input
     * unchanged.
     */
    private val useHorizontalSnaps = listOf(
        horizontalCenterEnabled,
        useStartMargin,
        useEndMargin,
    ).count { it } > 0

    private val useVerticalSnaps = listOf(
        verticalCenterEnabled,
        useTopMargin,
        useBottomMargin,
    ).count { it } > 0

    private val guidePaint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
        style = Paint.Style.STROKE
        color = stateHandler.getColor(GuideColors.GUIDE_COLOR, null)
        // The stroke is one dp wide.
        strokeWidth = density
    }

    private val rotationPaint: Paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
        style = Paint.Style.STROKE
        color = stateHandler.getColor(GuideColors.ROTATION_COLOR, null)
        strokeWidth = density
        strokeCap = Paint.Cap.ROUND
        // Dashes and gaps are 3 dp each.
        pathEffect = DashPathEffect(floatArrayOf(density * 3, density * 3), 0f)
    }

    private val boundsPaint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
        style = Paint.Style.STROKE
        color = stateHandler.getColor(GuideColors.BOUNDS_COLOR, null)
        strokeWidth = density
        strokeCap = Paint.Cap.ROUND
        pathEffect = DashPathEffect(floatArrayOf(density * 3, density * 3), 0f)
    }

    fun draw(
        canvas: Canvas,
        spriteVector: TransformedVector,
        spriteRect: MultiRect,
        spriteRectBounds: MultiRect,
        visibleArea: MultiRect
    ) {
        // Set when a guide marks a sprite edge rather than its centre; the rotated sprite outline
        // is drawn only in that case.
        var boundsVisible = false
        canvas.save()

        // Keeps every guide, including the very long rotation line, inside the visible area.
        canvas.clipRect(visibleArea)

        if (horizontalSnapActive) {
            val visibleCenterX = visibleArea.centerX()
            val actualCenterX = spriteRectBounds.centerX()
            // True when the sprite's bounding box is narrower than the visible area; it decides
            // which edge gets the line.
            val rotated = spriteRectBounds.width - visibleArea.width < 0f

            // Within 1 px of the area centre, the line marks the sprite centre. Otherwise, a box
            // narrower than the area and left of centre marks its left edge, while a wider box
            // left of centre marks its right edge; right of centre the choices swap.
            val marker = when {
                abs(actualCenterX - visibleCenterX) <= 1f -> {
                    actualCenterX
                }

                actualCenterX < visibleCenterX == rotated -> {
                    boundsVisible = true
                    spriteRectBounds.left
                }

                actualCenterX > visibleCenterX == rotated -> {
                    boundsVisible = true
                    spriteRectBounds.right
                }

                else -> {
                    0f
                }
            }

            canvas.drawLine(
                marker,
                visibleArea.top,
                marker,
                visibleArea.bottom,
                guidePaint
            )
        }

        if (verticalSnapActive) {
            val visibleCenterY = visibleArea.centerY()
            val actualCenterY = spriteRectBounds.centerY()
            val rotated = spriteRectBounds.height - visibleArea.height < 0f

            // Same choice along y: the top or bottom edge, or the centre when within 1 px.
            val marker = when {
                abs(actualCenterY - visibleCenterY) <= 1f -> {
                    actualCenterY
                }

                actualCenterY < visibleCenterY == rotated -> {
                    boundsVisible = true
                    spriteRectBounds.top
                }

                actualCenterY > visibleCenterY == rotated -> {
                    boundsVisible = true
                    spriteRectBounds.bottom
                }

                else -> {
                    0f
                }
            }

            canvas.drawLine(
                visibleArea.left,
                marker,
                visibleArea.right,
                marker,
                guidePaint
            )
        }

        if (boundsVisible) {
            // A nested save applies the rotation only to the outline and keeps the outer clip.
            canvas.save()
            canvas.rotate(
                spriteVector.getDestinationRotation(),
                spriteRect.centerX(),
                spriteRect.centerY()
            )
            canvas.drawRect(spriteRect, boundsPaint)
            canvas.restore()
        }

        if (rotationSnapActive) {
            val rotMatrix = PooledMatrix.obtain()
            // A 20,000 px segment along the x axis through the origin; once mapped, it becomes a
            // line through the sprite position at the sprite's angle.
            val pointList = floatArrayOf(-10000f, 0f, 10000f, 0f)

            // The rotation comes first, so the line turns about its own middle before being moved;
            // the reverse order would swing the moved line around the canvas origin.
            rotMatrix.postRotate(spriteVector.getDestinationRotation())
            rotMatrix.postTranslate(
                spriteVector.getDestinationX(),
                spriteVector.getDestinationY()
            )
            rotMatrix.mapPoints(pointList)
            // The matrix goes back to its pool right after mapping, since the mapped points are
            // already in pointList.
            rotMatrix.recycle()

            canvas.drawLine(
                pointList[0], pointList[1],
                pointList[2], pointList[3],
                rotationPaint
            )
        }
        // Undoes the first save, removing the clip for later drawing.
        canvas.restore()
    }

    var snapX = 0f
        private set
    var snapY = 0f
        private set

    /**
     * Sized once to the number of enabled horizontal targets and refilled by each getHorizontal
     * call. The returned array is this buffer, so its contents change on the next call.
     */
    private val horizontal = FloatArray(
        listOf(
            horizontalCenterEnabled,
            useStartMargin,
            useEndMargin
        ).count { it }
    )


    private val vertical = FloatArray(
        listOf(
            verticalCenterEnabled,
            useTopMargin,
            useBottomMargin
        ).count { it }
    )

    fun getHorizontal(area: MultiRect, spriteRect: MultiRect): FloatArray {
        // Margins scale with the shorter side, so all four margins use the same pixel unit. For a
        // 1000 x 600 area at left 0, a start margin of 0.1 and a sprite 200 wide, the target is 0
        // + 60 + 100 = 160. That is the sprite centre at which its left edge sits 60 px inside.
        val visibleSize = min(area.width, area.height)
        val drawWidth = spriteRect.width

        var pointsIndex = 0
        if (useStartMargin) {
            horizontal[pointsIndex++] = area.left +
                    visibleSize * startMarginPercentage +
                    drawWidth / 2f
        }
        if (horizontalCenterEnabled) {
            horizontal[pointsIndex++] = area.centerX()
        }
        // With the same numbers and an end margin of 0.1, the target is 0 + 1000 - 60 - 100 = 840.
        if (useEndMargin) {
            horizontal[pointsIndex++] = area.left +
                    area.width() -
                    visibleSize * endMarginPercentage -
                    drawWidth / 2f
        }

        // Sorting keeps the targets ascending when a wide sprite pushes the start target past the
        // centre. For a sprite 900 wide, the start target is 60 + 450 = 510, beyond the centre at
        // 500.
        horizontal.sort()
        return horizontal
    }

    /**
     * Mirrors getHorizontal along y, using the area's top and height; the margins still scale with
     * the shorter side.
     */
    fun getVertical(area: MultiRect, spriteRect: MultiRect): FloatArray {
        val visibleSize = min(area.width, area.height)
        val drawHeight = spriteRect.height

        var pointsIndex = 0
        if (useTopMargin) {
            vertical[pointsIndex++] = area.top +
                    visibleSize * topMarginPercentage +
                    drawHeight / 2f
        }
        if (verticalCenterEnabled) {
            vertical[pointsIndex++] = area.centerY()
        }
        if (useBottomMargin) {
            vertical[pointsIndex++] = area.top +
                    area.height() -
                    visibleSize * bottomMarginPercentage -
                    drawHeight / 2f
        }

        vertical.sort()
        return vertical
    }

    fun hasSnapOffset(): Boolean {
        return snapX != 0f || snapY != 0f
    }


    private val useRotationSnaps: Boolean = rotationSnaps.isNotEmpty()

    private var rotationSnapActive = false

    /**
     * The angle is normalized before snapping, and the threshold is scaled by the view scale and
     * capped at 20. The flag is set only when the result lands exactly on a snap point and visible
     * is true; with no points, the list is empty and the flag stays false.
     */
    fun calculateRotationSnapResult(curDegree: Float, viewScale: Float, visible: Boolean): Float {
        return if (useRotationSnaps) {
            SnapUtils.snapValue(
                MathUtils.normalizeAngle(curDegree),
                rotationSnaps,
                SnapUtils.thresholdFor(viewScale, snapThreshold)
                    .coerceAtMost(20f),
                false
            )
        } else {
            curDegree
        }.also {
            rotationSnapActive =
                visible && rotationSnaps.asList().contains(it)
        }
    }

    /**
     * Same snapping as calculateRotationSnapResult, but the guide flag is left unchanged.
     */
    fun getRotationSnapResult(curDegree: Float, viewScale: Float): Float {
        return if (useRotationSnaps) {
            SnapUtils.getSnappedValue(
                MathUtils.normalizeAngle(curDegree),
                rotationSnaps,
                SnapUtils.thresholdFor(viewScale, snapThreshold)
                    .coerceAtMost(20f),
                false
            )
        } else {
            curDegree
        }
    }

    fun calculatePositionSnapResultX(
        curX: Float,
        area: MultiRect,
        spriteRect: MultiRect
    ): Float {
        // SnapUtils writes into snapResult whether a snap happened, and that value is copied into
        // the flag read by draw.
        return if (useHorizontalSnaps) {
            SnapUtils.snapValue(
                curX,
                getHorizontal(area, spriteRect),
                snapThreshold,
                true,
                buf = snapResult
            ).also {
                horizontalSnapActive = snapResult[0]
            }
        } else {
            curX
        }
    }

    fun getSnappedPositionX(
        curX: Float,
        area: MultiRect,
        spriteRect: MultiRect
    ): Float {
        // Same targets and threshold as calculatePositionSnapResultX, but no flag is written, so
        // drawn guides are not affected.
        return if (useHorizontalSnaps) {
            SnapUtils.getSnappedValue(
                curX,
                getHorizontal(area, spriteRect),
                snapThreshold,
                true
            )
        } else {
            curX
        }
    }

    private var horizontalSnapActive = false
    private var verticalSnapActive = false

    // Output buffer shared by the horizontal and vertical snap calls
    private val snapResult = booleanArrayOf(false)

    fun calculatePositionSnapResultY(
        curY: Float,
        area: MultiRect,
        spriteRect: MultiRect
    ): Float {
        // Vertical counterpart of calculatePositionSnapResultX; the flag it writes controls the
        // horizontal guide line in draw.
        return if (useVerticalSnaps) {
            SnapUtils.snapValue(
                curY,
                getVertical(area, spriteRect),
                snapThreshold,
                true,
            buf = snapResult
            ).also {
                verticalSnapActive = snapResult[0]
            }
        } else {
            curY
        }
    }

    fun getSnappedPositionY(
        curY: Float,
        area: MultiRect,
        spriteRect: MultiRect
    ): Float {
        // Vertical counterpart of getSnappedPositionX, leaving verticalSnapActive unchanged.
        return if (useVerticalSnaps) {
            SnapUtils.getSnappedValue(
                curY,
                getVertical(area, spriteRect),
                snapThreshold,
                true
            )
        } else {
            curY
        }
    }

    /**
     * After this, draw shows no guides until the calculate methods run again.
     */
    fun reset() {
        horizontalSnapActive = false
        verticalSnapActive = false
        rotationSnapActive = false
        snapX = 0f
        snapY = 0f
    }
}
