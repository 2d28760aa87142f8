/*
 * Extends Android's Matrix with an object pool: instances come from the obtain variants and go
 * back through recycle, which sets a flag so that a second recycle only logs an error. reset
 * clears that flag again. The geometry helpers map two axis segments through the matrix to get its
 * rotation and whether it is flipped, and build on that to fit rects, map angles and interpolate.
 * Each instance reuses its own scratch arrays and temp Matrix, so readValues returns a buffer that
 * the next call overwrites. The nested Interpolator writes every animation frame into one
 * permanent instance.
 */
package app.geometry;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import ly.img.android.pesdk.utils.DebugInfo;

/**
 * Pooled Matrix; instances come from obtain methods and go back to the pool via recycle, not
 * construction.
 */
public class PooledMatrix extends Matrix implements Recyclable, Resettable
{
	/**
	 * Pool created with a limit of 1000 and the private constructor. obtain, recycle and finalize
	 * all go through it.
	 */
	private static final ObjectPool<PooledMatrix> POOL = new ObjectPool<>(1000, PooledMatrix::new);

	/**
	 * Two segments from the origin, one along x to (1000,0) and one along y to (0,1000). Once
	 * mapped, their directions give the angles of the matrix's two axes.
	 */
	private static final float[] UNIT_POINTS = new float[]{
		0f, 0f,
		1000f, 0f,
		0f, 0f,
		0f, 1000f
	};

	/**
	 * Marks an instance that should not be recycled. recycle still returns it to the pool, but
	 * logs an error first.
	 */
	public boolean permanent = false;

	/**
	 * Set by recycle and cleared by reset. A second recycle without a reset in between is logged
	 * and not pooled again.
	 */
	private volatile boolean recycled = false;
	private Matrix tempMatrix = null;
	private float[] valuesBuffer = new float[9];
	private final float[] mappedPoints = new float[8];
	private float[] tempPoint = new float[2];
	private Recyclable parent = null;

	private PooledMatrix()
	{
	}

	/**
	 * Obtain new PooledMatrix instance
	 *
	 * @return new PooledMatrix instance
	 */
	public static PooledMatrix obtain()
	{
		return POOL.obtain();
	}

	/**
	 * Obtain new PooledMatrix instance
	 *
	 * @return new PooledMatrix instance
	 */
	public static PooledMatrix obtainCopy(Matrix copy)
	{
		PooledMatrix result = obtain();
		result.set(copy);
		return result;
	}

	public static PooledMatrix obtain(RecyclableHolder pool)
	{
		return POOL.obtain(pool);
	}

	public static PooledMatrix obtainPermanent()
	{
		PooledMatrix obtain = obtain();
		obtain.permanent = true;
		return obtain;
	}

	/**
	 * Pure 30° rotation: the x axis maps to 30°, and the y axis to 120° minus 90, which is also
	 * 30°, so the result is 30. Mirror scale(-1,1): rw is 180 and rh is 0, which differ by more
	 * than 45, so it is flipped and returns (360-180)%360 = 180.
	 */
	private synchronized float computeRotation(boolean includeScale)
	{
		System.arraycopy(UNIT_POINTS, 0, mappedPoints, 0, UNIT_POINTS.length);
		mapPoints(mappedPoints);

		float f1x = mappedPoints[2] - mappedPoints[0];
		float f1y = mappedPoints[3] - mappedPoints[1];
		float f2x = mappedPoints[6] - mappedPoints[4];
		float f2y = mappedPoints[7] - mappedPoints[5];

		// atan2 returns values in -180..180. The two ifs below fold both angles into 0..360.
		float rw = (float) Math.toDegrees(Math.atan2(f1y, f1x));
		float rh = (float) Math.toDegrees(Math.atan2(f2y, f2x)) - 90;

		if (rw < 0)
		{
			rw += 360;
		}
		if (rh < 0)
		{
			rh += 360;
		}

		/*
		 * The matrix is flipped if the angles of both axes differ by more than 45 degrees.
		 */
		boolean flipped = false;

		if (Math.abs(rh - rw) > 45)
		{
			flipped = true;
		}

		if (includeScale)
		{
			float tempRot;
			if (flipped)
			{
				// Flipped with rw 180 gives (540-180)%360 = 0.
				tempRot = (540 - rw) % 360;
			}
			else
			{
				tempRot = rw;
			}
			return tempRot;
		}
		return flipped ? (360 - rw) % 360 : rw;
	}

	/**
	 * Overwrites orig. It keeps orig's proportions, multiplies them by this matrix's scale and a
	 * viewport ratio, and centres the result on the viewport centre mapped through this matrix.
	 * Example: orig 100x50, scale 1, no rotation, viewport 200x200, fill true: min(2,4) = 2,
	 * giving a 200x100 rect.
	 */
	public synchronized void mapRectToFit(RectF orig, Rect viewPort, boolean fill)
	{
		float scale = getScale();
		float rotation = getRotation();

		// Half-sizes are taken before orig is rotated, so the output keeps the unrotated width and
		// height.
		float hw = orig.width() / 2f;
		float hh = orig.height() / 2f;

		Matrix tempMtrx = tempMatrix;
		if (tempMtrx == null)
		{
			tempMtrx = new Matrix();
			tempMatrix = tempMtrx;
		}
		else
		{
			tempMtrx.reset();
		}

		tempMtrx.setRotate(rotation);
		// orig becomes the axis-aligned bounds of the rotated rect, and its size drives the ratio
		// below.
		tempMtrx.mapRect(orig);

		if (fill)
		{
			// fill picks the smaller ratio, which keeps the rotated bounds inside the viewport.
			// Otherwise the larger ratio makes it cover the viewport.
			scale *= Math.min(viewPort.width() / orig.width(), viewPort.height() / orig.height());
		}
		else
		{
			scale *= Math.max(viewPort.width() / orig.width(), viewPort.height() / orig.height());
		}

		hw = hw * scale;
		hh = hh * scale;

		tempPoint[0] = viewPort.exactCenterX();
		tempPoint[1] = viewPort.exactCenterY();
		mapPoints(tempPoint);

		float resX = tempPoint[0];
		float resY = tempPoint[1];

		orig.left = resX - hw;
		orig.top = resY - hh;
		orig.right = resX + hw;
		orig.bottom = resY + hh;
	}

	/**
	 * Maps the rect's centre through the matrix and sizes each side by mapRadius, the mean scale.
	 * inverse swaps which input dimension becomes the new width.
	 */
	public void transformRect(RectF rect, boolean inverse)
	{
		final float[] center = new float[]{rect.centerX(), rect.centerY()};
		final float r1 = (mapRadius(inverse ? rect.height() : rect.width()) / 2f);
		final float r2 = (mapRadius(inverse ? rect.width() : rect.height()) / 2f);

		mapPoints(center);

		final float cX = center[0];
		final float cY = center[1];

		rect.set(cX - r1, cY - r2, cX + r1, cY + r2);
	}

	/**
	 * When isRotated reports a flip, the angle is mirrored and the rotation is subtracted.
	 * Otherwise the rotation is added.
	 */
	public synchronized float mapAngle(float degrees)
	{
		if (isRotated())
		{
			return (360 - degrees) - getRotation();
		}

		return degrees + getRotation();
	}

	/**
	 * The caller owns the returned instance. If the pool hands back this very object, then this
	 * instance was already in the pool while still being used, so it throws.
	 */
	public PooledMatrix inverted()
	{
		PooledMatrix inverted = obtain();
		if (inverted == this)
		{
			throw new RuntimeException("Transformation recycle error here: " + DebugInfo.getStackTraceString());
		}

		invert(inverted);
		return inverted;
	}

	public PooledMatrix invertInto(RecyclableHolder pool)
	{
		PooledMatrix inverted = obtain(pool);
		invert(inverted);
		return inverted;
	}

	/**
	 * readValues gives each matrix's own buffer. endValue's buffer is blended in place and then
	 * applied to this matrix. For a fraction of 0.25, start 0 and end 4 give 1.
	 */
	public void interpolate(PooledMatrix startValue, PooledMatrix endValue, float fraction)
	{
		float[] startArr = startValue.readValues();
		float[] endArr = endValue.readValues();

		for (int i = 0, endArrLength = endArr.length; i < endArrLength; i++)
		{
			endArr[i] = endArr[i] * fraction + startArr[i] * (1 - fraction);
		}
		setValues(endArr);
	}

	/**
	 * Replaces this matrix with a one-point polyToPoly (a translation from pFrom to pTo). It then
	 * scales about pTo, with x negated when mirrored, and rotates about pTo by 360-degrees when
	 * mirrored.
	 */
	public void setRotateScale(float scale, float degrees, boolean isMirrored, float[] pFrom, float[] pTo)
	{
		Matrix temp = tempMatrix;
		if (temp == null)
		{
			temp = new Matrix();
			tempMatrix = temp;
		}
		else
		{
			temp.reset();
		}
		temp.setPolyToPoly(pFrom, 0, pTo, 0, 1);
		temp.postScale(isMirrored ? -scale : scale, scale, pTo[0], pTo[1]);
		float tempRotate = isMirrored ? 360 - degrees : degrees;
		temp.postRotate(tempRotate, pTo[0], pTo[1]);
		set(temp);
	}

	public void setPointMapping(float[] src, float[] dst)
	{
		// dst.length/2 is the number of point pairs, and Matrix.setPolyToPoly accepts 0 to 4 of
		// them.
		setPolyToPoly(src, 0, dst, 0, dst.length / 2);
	}

	@Override
	public Recyclable getParent()
	{
		return parent;
	}

	/**
	 * Tells the pool that an instance was collected.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		POOL.onFinalized(this);
	}

	@Override
	public void onRecycled()
	{

	}

	/**
	 * Returns an angle in 0..360, mirrored when the matrix is flipped.
	 */
	public synchronized float getRotation()
	{
		return computeRotation(false);
	}

	@Override
	public void setParent(Recyclable parent)
	{
		this.parent = parent;
	}

	@Override
	public void reset()
	{
		recycled = false;
		super.reset();
	}

	/**
	 * mapRadius(1) is the mean radius of a unit circle after mapping, so non-uniform scales are
	 * averaged.
	 */
	public float getScale()
	{
		return mapRadius(1f);
	}

	public float[] readValues()
	{
		getValues(valuesBuffer);
		return valuesBuffer;
	}

	/**
	 * Reports the flip test, not whether any rotation exists. A pure 90° rotation maps x to 90°
	 * and y to 180-90 = 90°, so it returns false.
	 */
	public boolean isRotated()
	{
		System.arraycopy(UNIT_POINTS, 0, mappedPoints, 0, UNIT_POINTS.length);
		mapPoints(mappedPoints);

		float f1x = mappedPoints[2] - mappedPoints[0];
		float f1y = mappedPoints[3] - mappedPoints[1];
		float f2x = mappedPoints[6] - mappedPoints[4];
		float f2y = mappedPoints[7] - mappedPoints[5];

		float rw = (float) Math.toDegrees(Math.atan2(f1y, f1x));
		float rh = (float) Math.toDegrees(Math.atan2(f2y, f2x)) - 90;

		if (rw < 0)
		{
			rw += 360;
		}
		if (rh < 0)
		{
			rh += 360;
		}

		/*
		 * Flipped if the angles of both axes differ by more than 45 degrees.
		 */

		return Math.abs(rh - rw) > 45;
	}

	@Override
	public void recycle()
	{
		if (permanent)
		{
			Log.e("IllegalState", "recycle of a permanent Transformation is not allowed" +
				" with recycle() use forcedRecycle() instead, " + DebugInfo.getStackTraceString());
		}

		if (!recycled)
		{
			recycled = true;
			POOL.recycle(this);
		}
		else
		{
			Log.e("IllegalState", "recycle twice " + DebugInfo.getStackTraceString());
		}
	}

	/**
	 * A TypeEvaluator that returns the same permanent matrix on every call. Callers must copy the
	 * value if they keep it past the next frame.
	 */
	public static class Interpolator implements TypeEvaluator
	{
		private PooledMatrix result = obtainPermanent();

		public PooledMatrix interpolate(float fraction, PooledMatrix startValue, PooledMatrix endValue)
		{
			result.interpolate(startValue, endValue, fraction);
			return result;
		}

		@Override
		public Object evaluate(float fraction, Object startValue, Object endValue)
		{
			return interpolate(fraction, (PooledMatrix) startValue, (PooledMatrix) endValue);
		}
	}

	//FOR GLOBAL ACCESS
	public final static Interpolator EVALUATOR = new Interpolator();
}
