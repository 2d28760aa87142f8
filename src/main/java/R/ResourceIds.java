/*
 * Holds one integer resource identifier as a public compile-time constant.
 */
package R;

public abstract class ResourceIds
{

    public static final int resId = 0x7f130033;
}
