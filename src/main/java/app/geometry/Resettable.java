package app.geometry;

/**
 * Makes the object reset able
 */
public interface Resettable
{
	/**
	 * Resets the object
	 */
	void reset();
}
