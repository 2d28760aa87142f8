/*
 * Two public int constants, colorStart and colorEnd, fixed once in a static initializer.
 */
package app.pager;

public abstract class ColorIds {
    public static final int colorEnd;
    public static final int colorStart;

    static {
        colorStart = 2131558563;
        colorEnd = 2131558569;
    }
}
