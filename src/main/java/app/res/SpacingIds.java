/*
 * Abstract holder of three consecutive public int constants.
 */
package app.res;

public abstract class SpacingIds {
    public static final int spacingLarge =
        2131165342;

    public static final int spacingMedium =
        2131165343;

    public static final int spacingSmall =
        2131165344;
}
