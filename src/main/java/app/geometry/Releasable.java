package app.geometry;

import java.io.Closeable;

/**
 * Interface for objects that can be released
 */
public interface Releasable extends Closeable
{
	/**
	 * Releases the inner state of the object.
	 */
	void release();

	/**
	 * Closing releases the object.
	 */
	@Override
	default void close()
	{
		release();
	}

	/**
	 * Helper for releasing Releasable objects
	 */
	abstract class ReleaseHelper
	{
		/**
		 * Releases the given object
		 *
		 * @param r the Releasable
		 */
		public static void release(Releasable r)
		{
			r.release();
		}
	}
}
