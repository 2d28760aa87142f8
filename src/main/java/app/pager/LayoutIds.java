/*
 * One public int constant, pagerLayoutId, fixed once in a static initializer.
 */
package app.pager;

public abstract class LayoutIds {
    public static final int pagerLayoutId;

    static {
        pagerLayoutId = 2130968839;
    }
}
