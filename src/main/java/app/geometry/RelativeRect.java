/*
 * Stores a rectangle's edges as doubles relative to a bounds rectangle (origin plus width and
 * height), so a rect inside the bounds has edges in 0..1. setFromRect and setFromRectF unmap
 * absolute coordinates against bounds, and mapToRect and toRectF map them back. The bounds mapping
 * and aspect stay as set by the last apply or setBounds call, and are written to the Parcel along
 * with the edges. equals and hashCode look only at the four edges, while approxEquals and isNear
 * allow a 0.001 difference per edge.
 */
package app.geometry;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class RelativeRect implements Parcelable
{

	/**
	 * Edges are measured from the bounds' top-left, in units of its width (left/right) or height
	 * (top/bottom).
	 */
	protected double left = 0.0f;
	protected double top = 0.0f;
	protected double right = 0.0f;
	protected double bottom = 0.0f;
	/**
	 * Width/height of the last bounds applied. The default constructor sets it to 1.
	 */
	protected double aspect;
	protected double originX = 0;
	protected double originY = 0;
	protected double scaleX = 1;
	protected double scaleY = 1;

	public RelativeRect()
	{
		aspect = 1;
	}

	public RelativeRect(double left, double top, double right, double bottom, double aspect)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.aspect = aspect;
	}

	/**
	 * The read order must match writeToParcel exactly: edges, origin, scale, then aspect. Each
	 * value is a boxed Double.
	 */
	protected RelativeRect(Parcel in)
	{
		left = (double) in.readSerializable();
		top = (double) in.readSerializable();
		right = (double) in.readSerializable();
		bottom = (double) in.readSerializable();
		originX = (double) in.readSerializable();
		originY = (double) in.readSerializable();
		scaleX = (double) in.readSerializable();
		scaleY = (double) in.readSerializable();
		aspect = (double) in.readSerializable();
	}

	/**
	 * With bounds left 100 and width 200, x = 200 unmaps to (200-100)/200 = 0.5.
	 */
	private double unmapX(float x)
	{
		return (x - originX) / scaleX;
	}

	private float mapX(double x)
	{
		return (float) (x * scaleX + originX);
	}

	private double unmapY(float y)
	{
		return (y - originY) / scaleY;
	}

	private float mapY(double y)
	{
		return (float) (y * scaleY + originY);
	}

	/**
	 * Mirrors a value about on. With on = 0.5, 0.2 becomes 0.8.
	 */
	private double reflect(double toReflect, double on)
	{
		return (on * 2) - toReflect;
	}

	/**
	 * A null or empty rect leaves the previous mapping untouched.
	 */
	protected void applyRect(Rect rect)
	{
		if (rect != null && rect.width() > 0 && rect.height() > 0)
		{
			originX = rect.left;
			originY = rect.top;
			scaleX = rect.width() == 0 ? 1 : (double) rect.width();
			scaleY = rect.height() == 0 ? 1 : (double) rect.height();
			// Assigning the int width to the double first keeps the division below in floating
			// point.
			aspect = rect.width();
			aspect /= rect.height();
		}
	}

	/**
	 * Unlike applyRect, this accepts zero-size rects. A zero dimension falls back to a scale of 1,
	 * and a zero height gives an aspect of 1.
	 */
	protected void applyRectF(RectF rect)
	{
		if (rect != null)
		{
			originX = rect.left;
			originY = rect.top;
			scaleX = rect.width() == 0 ? 1 : rect.width();
			scaleY = rect.height() == 0 ? 1 : rect.height();
			aspect = rect.height() == 0 ? 1 : (double) rect.width() / rect.height();
		}
	}

	/**
	 * Compares only the edges, each within 0.001, and ignores the bounds and aspect.
	 */
	public boolean approxEquals(Object o)
	{
		if (this == o) return true;
		//noinspection SimplifiableIfStatement
		if (o == null || getClass() != o.getClass()) return false;

		RelativeRect that = (RelativeRect) o;

		return Math.abs(that.left - left) <= 0.001f &&
			Math.abs(that.top - top) <= 0.001f &&
			Math.abs(that.right - right) <= 0.001f &&
			Math.abs(that.bottom - bottom) <= 0.001f;
	}

	public boolean isNear(double left, double top, double right, double bottom)
	{
		return Math.abs(left - this.left) <= 0.001f &&
			Math.abs(top - this.top) <= 0.001f &&
			Math.abs(right - this.right) <= 0.001f &&
			Math.abs(bottom - this.bottom) <= 0.001f;
	}

	public static final Creator<RelativeRect> CREATOR = new Creator<RelativeRect>()
	{
		@Override
		public RelativeRect createFromParcel(Parcel in)
		{
			return new RelativeRect(in);
		}

		@Override
		public RelativeRect[] newArray(int size)
		{
			return new RelativeRect[size];
		}
	};

	public double getTop()
	{
		return top;
	}

	public final double getWidth()
	{
		return (right - left);
	}

	public double getBottom()
	{
		return bottom;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		//noinspection SimplifiableIfStatement
		if (o == null || getClass() != o.getClass()) return false;

		RelativeRect that = (RelativeRect) o;

		// Double.compare treats NaN as equal to itself and -0.0 as different from 0.0, which
		// matches the bit-based hashCode.
		if (Double.compare(that.left, left) != 0) return false;
		if (Double.compare(that.top, top) != 0) return false;
		if (Double.compare(that.right, right) != 0) return false;
		return Double.compare(that.bottom, bottom) == 0;
	}

	public final double getCenterX()
	{
		return 0.5f * (left + right);
	}

	public final double getCenterY()
	{
		return 0.5f * (top + bottom);
	}

	/**
	 * Hashes the same four edges that equals compares, using each one's bit pattern.
	 */
	@Override
	public int hashCode()
	{
		long temp;
		temp = Double.doubleToLongBits(left);
		int result = (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(top);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(right);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(bottom);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * Reflects about 0.5 and swaps the edges so top stays above bottom. Top 0.1 and bottom 0.3
	 * become 0.7 and 0.9.
	 */
	public void mirrorVertical()
	{
		double temp = reflect(top, 0.5);
		top = reflect(bottom, 0.5);
		bottom = temp;
	}

	/**
	 * Sets the mapping from bounds, then writes the absolute edges into the given MultiRect. Null
	 * or empty bounds reuse the previous mapping.
	 */
	public MultiRect mapToRect(MultiRect rect, Rect bounds)
	{
		applyRect(bounds);
		rect.set(mapX(left), mapY(top), mapX(right), mapY(bottom));
		return rect;
	}

	public final double getHeight()
	{
		return (bottom - top);
	}

	public double getLeft()
	{
		return left;
	}

	/**
	 * Maps against bounds at origin (0,0) with size vW by vH, and returns a MultiRect from
	 * MultiRect.obtain.
	 */
	public MultiRect toRectF(int vX, int vY, int vW, int vH)
	{
		setBounds(0, 0, vW, vH);
		return MultiRect.obtain(mapX(left), mapY(top), mapX(right), mapY(bottom));
	}

	public double getRight()
	{
		return right;
	}

	/**
	 * Changes only the edges, and the stored mapping stays as it was.
	 */
	public void set(double left, double top, double right, double bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * With bounds (100,0,300,100), the absolute left 150 becomes 0.25 and the top 50 becomes 0.5.
	 */
	public void setFromRect(Rect bounds, float left, float top, float right, float bottom)
	{
		applyRect(bounds);
		this.left = unmapX(left);
		this.top = unmapY(top);
		this.right = unmapX(right);
		this.bottom = unmapY(bottom);
	}

	public void setFromRect(Rect bounds, RectF rect)
	{
		setFromRect(bounds, rect.left, rect.top, rect.right, rect.bottom);
	}

	public void setFromRectF(RectF bounds, float left, float top, float right, float bottom)
	{
		applyRectF(bounds);
		this.left = unmapX(left);
		this.top = unmapY(top);
		this.right = unmapX(right);
		this.bottom = unmapY(bottom);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order is mirrored by the Parcel constructor.
		dest.writeSerializable(left);
		dest.writeSerializable(top);
		dest.writeSerializable(right);
		dest.writeSerializable(bottom);
		dest.writeSerializable(originX);
		dest.writeSerializable(originY);
		dest.writeSerializable(scaleX);
		dest.writeSerializable(scaleY);
		dest.writeSerializable(aspect);
	}

	public void setFromRectF(RectF bounds, RectF rect)
	{
		setFromRectF(bounds, rect.left, rect.top, rect.right, rect.bottom);
	}

	/**
	 * Non-positive sizes are ignored, so the previous mapping stays.
	 */
	protected void setBounds(double offsetX, double offsetY, double width, double height)
	{
		if (width > 0 && height > 0)
		{
			originX = offsetX;
			originY = offsetY;
			scaleX = width == 0 ? 1 : width;
			scaleY = height == 0 ? 1 : height;
			aspect = width / height;
		}
	}

	@Override
	public String toString()
	{
		// Prints only the relative edges.
		return "RelativeRect(" + left + ", " + top + ", " + right + ", " + bottom + ")";
	}
}
